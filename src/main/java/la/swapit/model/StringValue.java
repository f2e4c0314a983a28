package la.swapit.model;

/**
 * Model definition for StringValue.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class StringValue extends com.google.api.client.b.b_2 {

  @com.google.api.client.c.o
  private String value;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public com.google.api.client.b.b_2 b(String name, Object value) {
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
  public String getValue() {
    // Null when no value was set, so check it before calling String methods.
    return value;
  }

  public StringValue setCustomField(String name, Object value) {
    // Calls super.b directly. This class's b calls setCustomField, so using b here would recurse
    // without end.
    return (StringValue) super.b(name, value);
  }

  public StringValue copyModel() {
    return (StringValue) super.d();
  }

}
