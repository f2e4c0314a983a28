package la.swapit.api;

/**
 * Represents a purchase.
 */
@SuppressWarnings("javadoc")
public final class Purchase extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime expiry;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long id;

  /**
   * Order ID
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String orderId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Subscription product;

  /**
   * Purchase receipt data
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String receipt;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime start;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String state;

  /**
   * Purchase token
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String token;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean valid;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getId() {
    return id;
  }

  /**
   * Order ID
   * @return value or {@code null} for none
   */
  public java.lang.String getOrderId() {
    return orderId;
  }

  /**
   * @return value or {@code null} for none
   */
  public Subscription getProduct() {
    return product;
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getStart() {
    // DateTime keeps both the instant and the time zone offset as parsed. Expiry has no getter and
    // is read through get("expiry").
    return start;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getState() {
    return state;
  }

  /**
   * Purchase token
   * @return value or {@code null} for none
   */
  public java.lang.String getToken() {
    // The token is stored exactly as given; this class does not check it.
    return token;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getValid() {
    // Null is distinct from false here. Code that unboxes it directly throws when the server
    // omitted the flag.
    return valid;
  }

  @Override
  public Purchase set(String name, Object value) {
    return (Purchase) super.set(name, value);
  }

  /**
   * The cast holds because clone keeps the runtime class of this object.
   */
  @Override
  public Purchase clone() {
    return (Purchase) super.clone();
  }

}
