package la.swapit.model;

import java.util.List;

/**
 * Model definition for ChatThread.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class ChatThread extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime created;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  @com.google.api.client.util.Key
  private List<ChatMessage> messages;

  @com.google.api.client.util.Key
  private Post post;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long postOwnerId;

  @com.google.api.client.util.Key
  private UserProfile user;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public ChatThread set(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public ChatThread clone() {
    // clone and its bridges all lead to copyModel, so every copy path returns a ChatThread.
    return copyModel();
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getCreated() {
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
    return (ChatThread) super.set(name, value);
  }

  public ChatThread copyModel() {
    // Calls super.clone, not clone: clone is overridden to come here, so calling it would recurse.
    return (ChatThread) super.clone();
  }

}
