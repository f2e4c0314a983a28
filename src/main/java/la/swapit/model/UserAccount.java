package la.swapit.model;

import java.util.List;

/**
 * Model definition for a user account.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class UserAccount extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private Boolean admin;

  /**
   * Elements are typed only as Object, so each one needs a cast before use. inAppProducts works
   * the same way.
   */
  @com.google.api.client.util.Key
  private List<Object> alerts;

  @com.google.api.client.util.Key
  private String email;

  @com.google.api.client.util.Key
  private List<String> features;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  @com.google.api.client.util.Key
  private List<Object> inAppProducts;

  /**
   * Integer, so null when unset. Unboxing it to int then throws NullPointerException.
   */
  @com.google.api.client.util.Key
  private Integer locationProximity;

  @com.google.api.client.util.Key
  private List<Location2> locations;

  @com.google.api.client.util.Key
  private Boolean newPostNotificationEnabled;

  @com.google.api.client.util.Key
  private Boolean newsletterEnabled;

  @com.google.api.client.util.Key
  private String paymentIdentity;

  @com.google.api.client.util.Key
  private Referral referral;

  @com.google.api.client.util.Key
  private Boolean referred;

  @com.google.api.client.util.Key
  private String tinyId;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public UserAccount set(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public UserAccount clone() {
    return copyModel();
  }

  public UserAccount setCustomField(String name, Object value) {
    // Calls super.set because set here routes back to this method, so calling set would recurse without
    // end.
    return (UserAccount) super.set(name, value);
  }

  public UserAccount copyModel() {
    // The cast throws ClassCastException unless super.clone returns a UserAccount.
    return (UserAccount) super.clone();
  }

}
