package la.swapit.model;

/**
 * Model definition for ChatMessage.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class ChatMessage extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime created;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  @com.google.api.client.util.Key
  private String message;

  @com.google.api.client.util.Key
  private String messageData;

  @com.google.api.client.util.Key
  private PostSale postUser;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long prevMessageId;

  @com.google.api.client.util.Key
  private String sender;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long senderId;

  @com.google.api.client.util.Key
  private Empty translations;

  @com.google.api.client.util.Key
  private String type;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public ChatMessage set(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public ChatMessage clone() {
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
    // Calls the base set rather than this class's set, which routes back here and would recurse
    // forever. The result is cast to ChatMessage.
    return (ChatMessage) super.set(name, value);
  }

  public ChatMessage copyModel() {
    // The same rule holds for clone: calling the override instead of super.clone would loop. The cast
    // throws ClassCastException if the base returns another type.
    return (ChatMessage) super.clone();
  }

}
