package la.swapit.model;

import java.util.List;

/**
 * Model definition for LocationList.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class LocationList extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private List<Location2> locations;

  static {
    // references the list's element type so that it is kept for the JSON parser
    com.google.api.client.util.Data.nullOf(Location2.class);
  }

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public LocationList set(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public LocationList clone() {
    return copyModel();
  }

  /**
   * @param locations locations or {@code null} for none
   */
  public LocationList setLocations(List<Location2> locations) {
    // Keeps the caller's list, not a copy, so later edits to that list change this object. Passing
    // null leaves no locations set.
    this.locations = locations;
    return this;
  }

  public LocationList setCustomField(String name, Object value) {
    // Calls super.set, since set is overridden to come here and would recurse. The cast assumes the
    // base returns this class.
    return (LocationList) super.set(name, value);
  }

  public LocationList copyModel() {
    return (LocationList) super.clone();
  }

}
