package la.swapit.statistic.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for UserAccount.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP. </p>
 */
@SuppressWarnings("javadoc")
public final class UserAccount extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean admin;

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<Object> alerts;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String email;

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<String> features;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long id;

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<Object> inAppProducts;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer locationProximity;

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<Object> locations;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean newPostNotificationEnabled;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean newsletterEnabled;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String paymentIdentity;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Referral referral;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean referred;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String tinyId;

  @Override
  public UserAccount set(String name, Object value) {
    return (UserAccount) super.set(name, value);
  }

  /**
   * This only narrows the return type of GenericJson.clone.
   */
  @Override
  public UserAccount clone() {
    return (UserAccount) super.clone();
  }

}
