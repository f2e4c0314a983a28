package la.swapit.api;

import java.util.List;

/**
 * Represents a single user.
 */
@SuppressWarnings("javadoc")
public final class User extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer countFollowers;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Integer countFollowing;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String countryCode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime created;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String email;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String facebookId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<java.lang.String> features;

  /**
   * Indicates if the current user is following this user.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
   private Boolean following;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<java.lang.String> languages;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String name;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String originalImageUrl;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String state;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String thumbImageUrl;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String uploadUrl;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private UserAccount userAccount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean verified;

  /**
   * @return value or {@code null} for none
   */
  public Integer getCountFollowers() {
    // Integer, not int: an absent count comes back as null, and any arithmetic on it unboxes and
    // throws.
    return countFollowers;
  }

  /**
   * @param countFollowers count of followers or {@code null} for none
   */
  public User setCountFollowers(Integer countFollowers) {
    // Only this local copy changes; nothing in this class sends the value to the server. Returning
    // this allows setters to be chained.
    this.countFollowers = countFollowers;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Integer getCountFollowing() {
    return countFollowing;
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
  public java.lang.String getFacebookId() {
    return facebookId;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<java.lang.String> getFeatures() {
    return features;
  }

  /**
   * Indicates if the current user is following this user.
   * @return value or {@code null} for none
   */
  public Boolean getFollowing() {
    // Null means the server did not say, and callers must not read it as false. Unboxing null
    // throws.
    return following;
  }

  /**
   * Indicates if the current user is following this user.
   * @param following value or {@code null} for none
   */
  public User setFollowing(Boolean following) {
    // Only this object changes; no request is made here. Returns this for chaining.
    this.following = following;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    // Parsed from a JSON string through @JsonString, so ids above 2^53 stay exact.
    return id;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<java.lang.String> getLanguages() {
    return languages;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getName() {
    return name;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getOriginalImageUrl() {
    return originalImageUrl;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getState() {
    return state;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getThumbImageUrl() {
    return thumbImageUrl;
  }

  /**
   * @return value or {@code null} for none
   */
  public UserAccount getUserAccount() {
    // This is the nested account object. It is null when the response omitted it, so reading any
    // account field needs a null check first.
    return userAccount;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getVerified() {
    return verified;
  }

  /**
   * Narrows the return type so set chains stay typed as User. Unknown keys are kept, not dropped.
   */
  @Override
  public User set(String name, Object value) {
    return (User) super.set(name, value);
  }

  /**
   * The cast holds because clone keeps the runtime class.
   */
  @Override
  public User clone() {
    return (User) super.clone();
  }

}
