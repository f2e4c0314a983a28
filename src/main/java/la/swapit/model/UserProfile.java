package la.swapit.model;

import java.util.List;

/**
 * Model definition for UserProfile.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class UserProfile extends com.google.api.client.b.b_2 {

  @com.google.api.client.c.o
  private Integer countFollowers;

  @com.google.api.client.c.o
  private Integer countFollowing;

  @com.google.api.client.c.o
  private String countryCode;

  @com.google.api.client.c.o
  private com.google.api.client.c.k created;

  @com.google.api.client.c.o
  private String email;

  @com.google.api.client.c.o
  private String facebookId;

  @com.google.api.client.c.o
  private List<String> features;

  @com.google.api.client.c.o
  private Boolean following;

  @com.google.api.client.b.h
  @com.google.api.client.c.o
  private Long id;

  @com.google.api.client.c.o
  private List<String> languages;

  @com.google.api.client.c.o
  private String name;

  @com.google.api.client.c.o
  private String originalImageUrl;

  @com.google.api.client.c.o
  private String state;

  @com.google.api.client.c.o
  private String thumbImageUrl;

  @com.google.api.client.c.o
  private String uploadUrl;

  @com.google.api.client.c.o
  private Account2 userAccount;

  @com.google.api.client.c.o
  private Boolean verified;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public com.google.api.client.b.b_2 b(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public com.google.api.client.c.m c(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public Object clone() {
    return copyModel();
  }

  @Override
  public com.google.api.client.b.b_2 d() {
    return copyModel();
  }

  @Override
  public com.google.api.client.c.m e() {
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
    // Calls super.b, not b: the override of b calls this method, so calling b would recurse.
    return (UserProfile) super.b(name, value);
  }

  public UserProfile copyModel() {
    return (UserProfile) super.d();
  }

}
