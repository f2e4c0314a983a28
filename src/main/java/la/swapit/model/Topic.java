package la.swapit.model;

/**
 * Model definition for Topic.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class Topic extends com.google.api.client.b.b_2 {

  @com.google.api.client.c.o
  private String description;

  @com.google.api.client.b.h
  @com.google.api.client.c.o
  private Long id;

  @com.google.api.client.c.o
  private String title;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public com.google.api.client.b.b_2 b(String name, Object value) {
    // b and c both lead here, so either entry point returns a Topic.
    return setCustomField(name, value);
  }

  @Override
  public com.google.api.client.c.m c(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public Object clone() {
    return copyModel();
  }

  @Override
  public com.google.api.client.b.b_2 d() {
    return copyModel();
  }

  @Override
  public com.google.api.client.c.m e() {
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
    // Goes to super.b directly, because the overridden b calls back here and would loop without
    // end.
    return (Topic) super.b(name, value);
  }

  public Topic copyModel() {
    // The cast holds only while super.d returns a Topic.
    return (Topic) super.d();
  }

}
