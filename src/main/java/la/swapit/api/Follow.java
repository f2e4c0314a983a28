package la.swapit.api;

/**
 * Represents a following relationship between two users.
 */
@SuppressWarnings("javadoc")
public final class Follow extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime created;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private User followedUser;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long followedUserId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private User user;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long userId;

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getCreated() {
    return created;
  }

  /**
   * @return value or {@code null} for none
   */
  public User getFollowedUser() {
    // Nothing here keeps followedUser consistent with followedUserId; either may be null while the
    // other is set.
    return followedUser;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getFollowedUserId() {
    // Like the other ids, this is serialized as a JSON string through @JsonString, so large values
    // survive as exact longs.
    return followedUserId;
  }

  /**
   * @return value or {@code null} for none
   */
  public User getUser() {
    return user;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getUserId() {
    return userId;
  }

  /**
   * Returns this instance typed as Follow, so set calls can be chained.
   */
  @Override
  public Follow set(String name, Object value) {
    return (Follow) super.set(name, value);
  }

  @Override
  public Follow clone() {
    return (Follow) super.clone();
  }

}
