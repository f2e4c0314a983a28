/*
 * Holds a page of sales plus a next-page token, both with getters.
 */
package la.swapit.model;

import java.util.List;

public final class SalePage extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private List<Sale> items;
  @com.google.api.client.util.Key private String nextPageToken;
  
  /**
   * Null when the JSON has no items key, so iterating a page may need a null check first.
   */
  public List<Sale> getItems() {
    return this.items;
  }
  
  public String getNextPageToken() {
    return nextPageToken;
  }

  @Override
  public SalePage set(String name, Object value) {
    return (SalePage) super.set(name, value);
  }

  @Override
  public SalePage clone() {
    return (SalePage) super.clone();
  }

}
