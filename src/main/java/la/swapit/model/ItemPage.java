/*
 * Holds a page of ChatThread items plus a next-page token. The token has no getter and is read
 * with get("nextPageToken").
 */
package la.swapit.model;

import java.util.List;

public final class ItemPage extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private List<ChatThread> items;
  @com.google.api.client.util.Key private String nextPageToken;
  
  /**
   * Null when the JSON lacks an items key.
   */
  public List<ChatThread> getItems() {
    return this.items;
  }
  @Override
  public ItemPage set(String name, Object value) {
    return (ItemPage) super.set(name, value);
  }

  @Override
  public ItemPage clone() {
    return (ItemPage) super.clone();
  }

}
