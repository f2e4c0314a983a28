package la.swapit.statistic.model;

import com.google.api.client.json.GenericJson;

/**
 * Model definition for Ranking.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP. </p>
 */
@SuppressWarnings("javadoc")
public final class Ranking extends GenericJson {

  /**
   * Ranking declares no fields, so every key in its JSON is kept in the generic map and read with
   * get(name).
   */
  @Override
  public Ranking set(String name, Object value) {
    return (Ranking) super.set(name, value);
  }

  @Override
  public Ranking clone() {
    return (Ranking) super.clone();
  }

}
