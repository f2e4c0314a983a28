/*
 * Holds one sale as JSON: a price and charge amounts with a currency code, post and post-user ids
 * as quoted strings, a list of action strings, the current SaleState and a history list of
 * SaleState entries. Getters cover most fields. The created and hashToSign fields are read with
 * get by key name.
 */
package la.swapit.model;

public final class Sale extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private java.util.List<String> actions;
  /**
   * The amounts are boxed Doubles, so a missing amount is null rather than zero.
   */
  @com.google.api.client.util.Key private Double chargeFromAmount;
  @com.google.api.client.util.Key private Double chargeToAmount;
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime created;
  @com.google.api.client.util.Key private String currencyCode;
  /**
   * Parsed into its own SaleState object, separate from the stateHistory list.
   */
  @com.google.api.client.util.Key private SaleState currentState;
  @com.google.api.client.util.Key private String hashToSign;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long id;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long postId;
  /**
   * Nested PostSale object; postUserId below is a separate quoted-string key.
   */
  @com.google.api.client.util.Key private PostSale postUser;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long postUserId;
  @com.google.api.client.util.Key private Double price;
  @com.google.api.client.util.Key private java.util.List<SaleState> stateHistory;
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime updated;

  // Hands the list element type to the client library on class load
  static {
    com.google.api.client.util.Data.nullOf(SaleState.class);
  }
  
  public java.util.List<String> getActions() {
    return this.actions;
  }

  public Double getChargeFromAmount() {
    return this.chargeFromAmount;
  }

  public Double getChargeToAmount() {
    return this.chargeToAmount;
  }

  public String getCurrencyCode() {
    return this.currencyCode;
  }

  public SaleState getCurrentState() {
    return this.currentState;
  }

  public Long getId() {
    return this.id;
  }

  public Long getPostId() {
    return this.postId;
  }

  public PostSale getPostUser() {
    return this.postUser;
  }

  public Long getPostUserId() {
    return this.postUserId;
  }

  public Double getPrice() {
    return this.price;
  }

  /**
   * Returns the list held in this Sale, not a copy, so changes made through it show up in the
   * object.
   */
  public java.util.List<SaleState> getStateHistory() {
    return this.stateHistory;
  }

  public com.google.api.client.util.DateTime getUpdated() {
    return this.updated;
  }

  @Override
  public Sale set(String name, Object value) {
    return (Sale) super.set(name, value);
  }

  @Override
  public Sale clone() {
    return (Sale) super.clone();
  }
}
