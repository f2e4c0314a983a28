package la.swapit.api;

/**
 * Represents a search alert with a radius and a search term.
 */
@SuppressWarnings("javadoc")
public final class SearchAlert extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime created;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer radius;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String searchTerm;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long userId;

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getCreated() {
    return created;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getId() {
    // The id travels as a JSON string because of @JsonString, so 64-bit values keep full precision
    // in readers that parse numbers as doubles.
    return id;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getRadius() {
    return radius;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getSearchTerm() {
    return searchTerm;
  }

  /**
   * Narrows the return type so chained set calls stay typed as SearchAlert. Names that match no
   * field are kept as unknown keys, not dropped.
   */
  @Override
  public SearchAlert set(String name, Object value) {
    return (SearchAlert) super.set(name, value);
  }

  @Override
  public SearchAlert clone() {
    return (SearchAlert) super.clone();
  }

}
