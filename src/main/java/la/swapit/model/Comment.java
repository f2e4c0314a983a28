/*
 * Holds one comment as JSON mapped field by field by the client library, with the id and post id
 * carried as quoted strings.
 */
package la.swapit.model;

public final class Comment extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime created;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long id;
  /**
   * Has no getter, so read it with get("postId") from the library's map view.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long postId;
  @com.google.api.client.util.Key private String text;
  @com.google.api.client.util.Key private UserProfile user;
  
  public com.google.api.client.util.DateTime getCreated() {
    return this.created;
  }
  
  public Long getId() {
    return this.id;
  }
  
  public String getText() {
    return this.text;
  }
  
  public UserProfile getUser() {
    return this.user;
  }
  
  @Override
  public Comment set(String name, Object value) {
    return (Comment) super.set(name, value);
  }

  @Override
  public Comment clone() {
    return (Comment) super.clone();
  }

}
