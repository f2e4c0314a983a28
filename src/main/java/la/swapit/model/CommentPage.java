/*
 * Holds one page of comments as JSON: the items list plus a token for the next page. The token has
 * no getter here and is read with get("nextPageToken").
 */
package la.swapit.model;

import java.util.List;

public final class CommentPage extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private List<Comment> items;
  @com.google.api.client.util.Key private String nextPageToken;

  // Hands the list element type to the client library on class load
  static {
    com.google.api.client.util.Data.nullOf(Comment.class);
  }
  
  /**
   * Null when the JSON has no items key, so check it before iterating.
   */
  public List<Comment> getItems() {
    return this.items;
  }
  
  @Override
  public CommentPage set(String name, Object value) {
    return (CommentPage) super.set(name, value);
  }

  @Override
  public CommentPage clone() {
    return (CommentPage) super.clone();
  }

}
