package la.swapit.api;

import java.util.List;

/**
 * Represents a user account.
 */
@SuppressWarnings("javadoc")
public final class UserAccount extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean admin;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<SearchAlert> alerts;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String email;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<java.lang.String> features;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<Purchase> inAppProducts;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer locationProximity;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<Place> locations;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean newPostNotificationEnabled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean newsletterEnabled;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String paymentIdentity;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Invitation referral;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean referred;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String tinyId;

  /**
   * @return value or {@code null} for none
   */
  public Boolean getAdmin() {
    // Boolean rather than boolean, so null means the field was absent. Unboxing null in a
    // condition throws a NullPointerException.
    return admin;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<SearchAlert> getAlerts() {
    // This is null when the response carried no alerts, not an empty list, so callers must check
    // before iterating.
    return alerts;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getEmail() {
    return email;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<java.lang.String> getFeatures() {
    return features;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<Purchase> getInAppProducts() {
    return inAppProducts;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getLocationProximity() {
    return locationProximity;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<Place> getLocations() {
    // Like alerts, this is null rather than empty when locations was absent from the JSON.
    return locations;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getNewPostNotificationEnabled() {
    return newPostNotificationEnabled;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getNewsletterEnabled() {
    return newsletterEnabled;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getReferred() {
    return referred;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getTinyId() {
    return tinyId;
  }

  /**
   * Fields with no getter here, such as id, paymentIdentity and referral, can still be read
   * through the inherited get by their key name.
   */
  @Override
  public UserAccount set(String name, Object value) {
    return (UserAccount) super.set(name, value);
  }

  /**
   * Copies the declared fields and the unknown keys. The cast holds because clone keeps the
   * runtime class.
   */
  @Override
  public UserAccount clone() {
    return (UserAccount) super.clone();
  }

}
