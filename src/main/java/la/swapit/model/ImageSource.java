/*
 * Holds two string keys, id and source, with no getters or setters, so both are reached through
 * get and set by key name.
 */
package la.swapit.model;

public final class ImageSource extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private String id;
  @com.google.api.client.util.Key private String source;
  
  @Override
  public ImageSource set(String name, Object value) {
    return (ImageSource) super.set(name, value);
  }

  @Override
  public ImageSource clone() {
    return (ImageSource) super.clone();
  }

}
