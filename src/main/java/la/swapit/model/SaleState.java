/*
 * Holds one state entry of a sale as JSON: an action string, a state string, a creation time and
 * an id kept as a quoted string. The id has no getter and is read with get("id").
 */
package la.swapit.model;

public final class SaleState extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private String action;
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime created;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long id;
  @com.google.api.client.util.Key private String state;

  public String getAction() {
    return this.action;
  }
  
  public com.google.api.client.util.DateTime getCreated() {
    return this.created;
  }

  public String getState() {
    return this.state;
  }

  @Override
  public SaleState set(String name, Object value) {
    return (SaleState) super.set(name, value);
  }

  @Override
  public SaleState clone() {
    return (SaleState) super.clone();
  }
}
