package la.swapit.model;

/**
 * Model definition for PostSale.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class PostSale extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private Boolean chatOpen;

  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime created;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  @com.google.api.client.util.Key
  private String markedState;

  @com.google.api.client.util.Key
  private Sale payment;

  @com.google.api.client.util.Key
  private Boolean paymentEnabled;

  @com.google.api.client.util.Key
  private Post post;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long postId;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long postOwnerId;

  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime queueDate;

  @com.google.api.client.util.Key
  private String state;

  @com.google.api.client.util.Key
  private UserProfile user;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public PostSale set(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public PostSale clone() {
    return copyModel();
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getChatOpen() {
    // May be null. Using it directly in an if unboxes it and throws NullPointerException.
    return chatOpen;
  }

  /**
   * @param chatOpen chatOpen or {@code null} for none
   */
  public PostSale setChatOpen(Boolean chatOpen) {
    // Setters return this, so calls chain, as in setChatOpen(true).setMarkedState(s). Passing null
    // stores null, which the getter then returns.
    this.chatOpen = chatOpen;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    return id;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getMarkedState() {
    return markedState;
  }

  /**
   * @param markedState markedState or {@code null} for none
   */
  public PostSale setMarkedState(String markedState) {
    this.markedState = markedState;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Sale getPayment() {
    return payment;
  }

  /**
   * @param payment payment or {@code null} for none
   */
  public PostSale setPayment(Sale payment) {
    // Stores the given Sale itself, so later changes to that object show through here.
    this.payment = payment;
    return this;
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
  public Long getPostId() {
    // postId and post are separate fields, and nothing in this class keeps them matching.
    return postId;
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
  public com.google.api.client.util.DateTime getQueueDate() {
    return queueDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getState() {
    return state;
  }

  /**
   * @return value or {@code null} for none
   */
  public UserProfile getUser() {
    return user;
  }

  public PostSale setCustomField(String name, Object value) {
    // Uses super.set because set is overridden to come here, so calling set would recurse without end.
    return (PostSale) super.set(name, value);
  }

  public PostSale copyModel() {
    // The cast to PostSale assumes super.clone returns an object of this class. Any other type throws
    // ClassCastException.
    return (PostSale) super.clone();
  }

}
