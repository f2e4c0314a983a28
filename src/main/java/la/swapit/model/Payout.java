/*
 * Holds a payout record as JSON: an amount, a currency code, a hash string, a paid-out flag, and
 * the user both as a nested profile and as a quoted-string id. No field has a getter or setter, so
 * every field is read and written through get and set by key name.
 */
package la.swapit.model;

public final class Payout extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private String address;
  @com.google.api.client.util.Key private Double amount;
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime created;
  @com.google.api.client.util.Key private String currencyCode;
  @com.google.api.client.util.Key private String hashToSign;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long id;
  @com.google.api.client.util.Key private String name;
  @com.google.api.client.util.Key private Boolean paidOut;
  @com.google.api.client.util.Key private UserProfile user;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long userId;
  
  @Override
  public Payout set(String name, Object value) {
    return (Payout) super.set(name, value);
  }
  @Override
  public Payout clone() {
    return (Payout) super.clone();
  }

}
