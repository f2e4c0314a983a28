/*
 * Holds a page of PostSale items plus a next-page token. The token has no getter and is read with
 * get("nextPageToken").
 */
package la.swapit.model;

import java.util.List;

public final class UserPage extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private List<PostSale> items;
  @com.google.api.client.util.Key private String nextPageToken;
  
  /**
   * Null when the JSON lacks an items key.
   */
  public List<PostSale> getItems() {
    return this.items;
  }
  @Override
  public UserPage set(String name, Object value) {
    return (UserPage) super.set(name, value);
  }

  @Override
  public UserPage clone() {
    return (UserPage) super.clone();
  }

}
