package la.swapit.model;

/**
 * Model definition for StringValue.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class StringValue extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private String value;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public StringValue set(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public StringValue clone() {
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
    // Calls super.set directly. This class's set calls setCustomField, so using set here would recurse
    // without end.
    return (StringValue) super.set(name, value);
  }

  public StringValue copyModel() {
    return (StringValue) super.clone();
  }

}
