package la.swapit.model;

/**
 * Model definition for Topic.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class Topic extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private String description;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  @com.google.api.client.util.Key
  private String title;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public Topic set(String name, Object value) {
    // GenericJson.set and GenericData.set both lead here, so either entry point returns a Topic.
    return setCustomField(name, value);
  }

  @Override
  public Topic clone() {
    return copyModel();
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getTitle() {
    return title;
  }

  public Topic setCustomField(String name, Object value) {
    // Goes to super.set directly, because the overridden set calls back here and would loop without
    // end.
    return (Topic) super.set(name, value);
  }

  public Topic copyModel() {
    // The cast holds only while super.clone returns a Topic.
    return (Topic) super.clone();
  }

}
