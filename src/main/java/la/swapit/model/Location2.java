/*
 * Holds a location record mapped to JSON by the client library, with a getter and a chaining
 * setter for each of its ten keyed fields. The setters return this, so calls can be strung
 * together before the object is serialized. Fields that were never set or parsed stay null.
 */
package la.swapit.model;

public final class Location2 extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private String context;
  @com.google.api.client.util.Key private String countryCode;
  @com.google.api.client.util.Key private String description;
  /**
   * Written and read as a quoted string, so an id of 42 appears in the JSON as "42" rather than
   * 42.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long id;
  /**
   * Parsed from and written as an RFC 3339 date-time string.
   */
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime lastUpdated;
  /**
   * Boxed, so a missing coordinate is null, and unboxing it to double throws a
   * NullPointerException.
   */
  @com.google.api.client.util.Key private Double latitude;
  @com.google.api.client.util.Key private Double longitude;
  @com.google.api.client.util.Key private String name;
  @com.google.api.client.util.Key private String neighborhood;
  @com.google.api.client.util.Key private String type;
  public String getContext() {
    return context;
  }
  public Location2 setContext(String context) {
    this.context = context;
    return this;
  }
  public String getCountryCode() {
    return countryCode;
  }
  public Location2 setCountryCode(String countryCode) {
    this.countryCode = countryCode;
    return this;
  }
  public String getDescription() {
    return description;
  }
  public Location2 setDescription(String description) {
    this.description = description;
    return this;
  }
  public Long getId() {
    return id;
  }
  public Location2 setId(Long id) {
    this.id = id;
    return this;
  }
  public com.google.api.client.util.DateTime getLastUpdated() {
    return lastUpdated;
  }
  public Location2 setLastUpdated(com.google.api.client.util.DateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }
  public Double getLatitude() {
    return latitude;
  }
  public Location2 setLatitude(Double latitude) {
    this.latitude = latitude;
    return this;
  }
  public Double getLongitude() {
    return longitude;
  }
  public Location2 setLongitude(Double longitude) {
    this.longitude = longitude;
    return this;
  }
  public String getName() {
    return name;
  }
  public Location2 setName(String name) {
    this.name = name;
    return this;
  }
  public String getNeighborhood() {
    return neighborhood;
  }
  public Location2 setNeighborhood(String neighborhood) {
    this.neighborhood = neighborhood;
    return this;
  }
  public String getType() {
    return type;
  }
  public Location2 setType(String type) {
    this.type = type;
    return this;
  }
  /**
   * Reaches the same keys as the setters above by name, so set("latitude", 1.5) fills the latitude
   * field. A name that matches no field is kept in the unknown-key map.
   */
  @Override
  public Location2 set(String name, Object value) {
    return (Location2) super.set(name, value);
  }
  /**
   * Returns a copy made by the library's clone, cast back to Location2.
   */
  @Override
  public Location2 clone() {
    return (Location2) super.clone();
  }
}
