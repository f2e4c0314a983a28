package la.swapit.api;

/**
 * Represents aggregate statistics for a user
 */
@SuppressWarnings("javadoc")
public final class UserStats extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Integer comments;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String email;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Integer posts;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private User user;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Integer getComments() {
    // The counts are Integer and null when absent, so handle null separately instead of unboxing
    // it to a number.
    return comments;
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
  public java.lang.Integer getPosts() {
    return posts;
  }

  /**
   * Only narrows the return type. The user field has no getter and is read through the inherited
   * get("user").
   */
  @Override
  public UserStats set(String name, Object value) {
    return (UserStats) super.set(name, value);
  }

  @Override
  public UserStats clone() {
    return (UserStats) super.clone();
  }
}
