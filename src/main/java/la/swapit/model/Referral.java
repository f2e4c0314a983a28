/*
 * Holds a referral record as JSON: an invitation id, a type string, an update time, and both user
 * and referredUser as nested profiles and as quoted-string ids. It has no getters or setters, so
 * every field is reached through get and set by key name.
 */
package la.swapit.model;

public final class Referral extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private String invitationId;
  @com.google.api.client.util.Key private UserProfile referredUser;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long referredUserId;
  @com.google.api.client.util.Key private String type;
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime updated;
  @com.google.api.client.util.Key private UserProfile user;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long userId;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long id;
  
  @Override
  public Referral set(String name, Object value) {
    return (Referral) super.set(name, value);
  }

  @Override
  public Referral clone() {
    return (Referral) super.clone();
  }

}
