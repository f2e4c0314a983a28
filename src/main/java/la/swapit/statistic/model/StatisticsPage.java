/*
 * Holds one page of Statistic records parsed from the statistics get response, plus the server's
 * continuation token; the JSON field names come from the @Key field names.
 */
package la.swapit.statistic.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

@SuppressWarnings("javadoc")
public final class StatisticsPage extends GenericJson {

  @Key
  private List<Statistic> items;

  @Key
  private String nextPageToken;

  @Override
  public StatisticsPage set(String name, Object value) {
    return (StatisticsPage) super.set(name, value);
  }

  @Override
  public StatisticsPage clone() {
    return (StatisticsPage) super.clone();
  }

  /**
   * Returns null, not an empty list, when the response had no items field.
   */
  public List<Statistic> getItems() {
    return items;
  }


}
