package la.swapit.model;

/**
 * Model definition for ChatMessage.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class ChatMessage extends com.google.api.client.b.b_2 {

  @com.google.api.client.c.o
  private com.google.api.client.c.k created;

  @com.google.api.client.b.h
  @com.google.api.client.c.o
  private Long id;

  @com.google.api.client.c.o
  private String message;

  @com.google.api.client.c.o
  private String messageData;

  @com.google.api.client.c.o
  private PostSale postUser;

  @com.google.api.client.b.h
  @com.google.api.client.c.o
  private Long prevMessageId;

  @com.google.api.client.c.o
  private String sender;

  @com.google.api.client.b.h
  @com.google.api.client.c.o
  private Long senderId;

  @com.google.api.client.c.o
  private Empty translations;

  @com.google.api.client.c.o
  private String type;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public com.google.api.client.b.b_2 b(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public com.google.api.client.c.m c(String name, Object value) {
    // c gives the same result as b.
    return setCustomField(name, value);
  }

  @Override
  public Object clone() {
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
  public Long getId() {
    // Compare ids with equals, not ==. Two Long values of 1000 can be different objects, so == may
    // give false. The same holds for senderId and prevMessageId.
    return id;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getMessage() {
    return message;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getMessageData() {
    return messageData;
  }

  /**
   * @return value or {@code null} for none
   */
  public PostSale getPostUser() {
    return postUser;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getPrevMessageId() {
    return prevMessageId;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSender() {
    return sender;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getSenderId() {
    return senderId;
  }

  /**
   * @return value or {@code null} for none
   */
  public Empty getTranslations() {
    return translations;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getType() {
    return type;
  }

  public ChatMessage setCustomField(String name, Object value) {
    // Calls the base b rather than this class's b, which routes back here and would recurse
    // forever. The result is cast to ChatMessage.
    return (ChatMessage) super.b(name, value);
  }

  public ChatMessage copyModel() {
    // The same rule holds for d: calling the override instead of super.d would loop. The cast
    // throws ClassCastException if the base returns another type.
    return (ChatMessage) super.d();
  }

}
