package la.swapit.model;

import java.util.List;

/**
 * Model definition for UserProfile.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class UserProfile extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private Integer countFollowers;

  @com.google.api.client.util.Key
  private Integer countFollowing;

  @com.google.api.client.util.Key
  private String countryCode;

  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime created;

  @com.google.api.client.util.Key
  private String email;

  @com.google.api.client.util.Key
  private String facebookId;

  @com.google.api.client.util.Key
  private List<String> features;

  @com.google.api.client.util.Key
  private Boolean following;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  @com.google.api.client.util.Key
  private List<String> languages;

  @com.google.api.client.util.Key
  private String name;

  @com.google.api.client.util.Key
  private String originalImageUrl;

  @com.google.api.client.util.Key
  private String state;

  @com.google.api.client.util.Key
  private String thumbImageUrl;

  @com.google.api.client.util.Key
  private String uploadUrl;

  @com.google.api.client.util.Key
  private UserAccount userAccount;

  @com.google.api.client.util.Key
  private Boolean verified;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public UserProfile set(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public UserProfile clone() {
    return copyModel();
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getFollowing() {
    return following;
  }

  /**
   * @param following following or {@code null} for none
   */
  public UserProfile setFollowing(Boolean following) {
    // Returns this so setters chain. Passing null stores null, which getFollowing then returns.
    this.following = following;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    // Compare ids with equals: two Long values of 1000 can be different objects, so == may give
    // false.
    return id;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<String> getLanguages() {
    // Returns the stored list itself, so changes by the caller alter this profile. Null means no
    // list was set.
    return languages;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getName() {
    return name;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getThumbImageUrl() {
    return thumbImageUrl;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getVerified() {
    // verified and following are Boolean. Unboxing a null one throws NullPointerException, so test
    // with Boolean.TRUE.equals(...).
    return verified;
  }

  public UserProfile setCustomField(String name, Object value) {
    // Calls super.set, not set: the override of set calls this method, so calling set would recurse.
    return (UserProfile) super.set(name, value);
  }

  public UserProfile copyModel() {
    return (UserProfile) super.clone();
  }

}
