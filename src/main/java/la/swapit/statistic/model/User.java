package la.swapit.statistic.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for User.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP. </p>
 */
@SuppressWarnings("javadoc")
public final class User extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer countFollowers;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer countFollowing;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String countryCode;

  /**
   * The value may be {@code null}.
   */
  @Key
  private DateTime created;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String email;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String facebookId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<String> features;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean following;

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
  private List<String> languages;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String originalImageUrl;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String state;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String thumbImageUrl;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String uploadUrl;

  /**
   * The value may be {@code null}.
   */
  @Key
  private UserAccount userAccount;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean verified;

  /**
   * This only narrows the return type so chained set calls return User.
   */
  @Override
  public User set(String name, Object value) {
    return (User) super.set(name, value);
  }

  @Override
  public User clone() {
    return (User) super.clone();
  }

  /**
   * The value may be null when the key is absent, and null is distinct from false.
   */
  public Boolean getFollowing() {
    return following;
  }

  /**
   * This changes only this local object and sends nothing to the server. It returns this so calls
   * can be chained.
   */
  public User setFollowing(Boolean following) {
    this.following = following;
    return this;
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * The URL string is returned exactly as received, or null.
   */
  public String getThumbImageUrl() {
    return thumbImageUrl;
  }
}
