package la.swapit.statistic.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

/**
 * Model definition for Referral.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP. </p>
 */
@SuppressWarnings("javadoc")
public final class Referral extends GenericJson {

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
  private String invitationId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private User referredUser;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long referredUserId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String type;

  /**
   * The value may be {@code null}.
   */
  @Key
  private DateTime updated;

  /**
   * The value may be {@code null}.
   */
  @Key
  private User user;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long userId;

  @Override
  public Referral set(String name, Object value) {
    return (Referral) super.set(name, value);
  }

  /**
   * This only narrows the return type of GenericJson.clone.
   */
  @Override
  public Referral clone() {
    return (Referral) super.clone();
  }

}
