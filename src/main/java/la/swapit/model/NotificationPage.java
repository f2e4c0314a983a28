/*
 * Holds a page of notifications plus a next-page token. The token has no getter and is read with
 * get("nextPageToken").
 */
package la.swapit.model;

import java.util.List;

public final class NotificationPage extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private List<Notification> items;
  @com.google.api.client.util.Key private String nextPageToken;

  // Hands the list element type to the client library on class load
  static {
    com.google.api.client.util.Data.nullOf(Notification.class);
  }
  
  /**
   * Null when the JSON has no items key, so callers iterating it need a null check first.
   */
  public List<Notification> getItems() {
    return this.items;
  }
  @Override
  public NotificationPage set(String name, Object value) {
    return (NotificationPage) super.set(name, value);
  }

  @Override
  public NotificationPage clone() {
    return (NotificationPage) super.clone();
  }

}
