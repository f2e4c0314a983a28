/*
 * Holds one notification as JSON: type strings, a creation time, a message id and the Post it
 * refers to. Only four fields have getters. The id, markedSold, post and typeName fields are
 * reached with get by key name.
 */
package la.swapit.model;

public final class Notification extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime created;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long id;
  /**
   * Boxed, so it is null rather than false when the key is absent.
   */
  @com.google.api.client.util.Key private Boolean markedSold;
  @com.google.api.client.util.Key private String messageId;
  @com.google.api.client.util.Key private Post post;
  @com.google.api.client.util.Key private String type;
  @com.google.api.client.util.Key private String typeId;
  @com.google.api.client.util.Key private String typeName;
  
  public com.google.api.client.util.DateTime getCreated() {
    return this.created;
  }

  public String getMessageId() {
    return this.messageId;
  }
  
  public String getType() {
    return this.type;
  }

  public String getTypeId() {
    return this.typeId;
  }
  
  @Override
  public Notification set(String name, Object value) {
    return (Notification) super.set(name, value);
  }

  @Override
  public Notification clone() {
    return (Notification) super.clone();
  }

}
