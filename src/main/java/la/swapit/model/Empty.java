/*
 * Maps a JSON object with no keyed fields, so any keys it receives land in the library's
 * unknown-key map.
 */
package la.swapit.model;

public final class Empty extends com.google.api.client.json.GenericJson {
  @Override
  public Empty set(String name, Object value) {
    return (Empty) super.set(name, value);
  }
  @Override
  public Empty clone() {
    return (Empty) super.clone();
  }
}
