package la.swapit.model;

import java.util.List;

/**
 * Model definition for ChatThread.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class ChatThread extends com.google.api.client.b.b_2 {

  @com.google.api.client.c.o
  private com.google.api.client.c.k created;

  @com.google.api.client.b.h
  @com.google.api.client.c.o
  private Long id;

  @com.google.api.client.c.o
  private List<ChatMessage> messages;

  @com.google.api.client.c.o
  private Post post;

  @com.google.api.client.b.h
  @com.google.api.client.c.o
  private Long postOwnerId;

  @com.google.api.client.c.o
  private UserProfile user;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public com.google.api.client.b.b_2 b(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public com.google.api.client.c.m c(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public Object clone() {
    // clone, d and e all lead to copyModel, so every copy path returns a ChatThread.
    return copyModel();
  }

  @Override
  public com.google.api.client.b.b_2 d() {
    return copyModel();
  }

  @Override
  public com.google.api.client.c.m e() {
    return copyModel();
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.c.k getCreated() {
    return created;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<ChatMessage> getMessages() {
    // Returns the held list itself, so a caller adding or removing items changes this thread. It
    // is null when no list was set.
    return messages;
  }

  /**
   * @return value or {@code null} for none
   */
  public Post getPost() {
    return post;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getPostOwnerId() {
    return postOwnerId;
  }

  /**
   * @return value or {@code null} for none
   */
  public UserProfile getUser() {
    return user;
  }

  public ChatThread setCustomField(String name, Object value) {
    return (ChatThread) super.b(name, value);
  }

  public ChatThread copyModel() {
    // Calls super.d, not d: d is overridden to come here, so calling it would recurse without end.
    return (ChatThread) super.d();
  }

}
