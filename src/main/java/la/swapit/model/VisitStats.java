package la.swapit.model;

/**
 * Model definition for VisitStats.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class VisitStats extends com.google.api.client.json.GenericJson {

  /**
   * Integer, not int, so a count can be null; unboxing a null count throws NullPointerException.
   */
  @com.google.api.client.util.Key
  private Integer countLikes;

  @com.google.api.client.util.Key
  private Integer countUniqueVisits;

  @com.google.api.client.util.Key
  private Integer countVisits;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public VisitStats set(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public VisitStats clone() {
    return copyModel();
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getCountLikes() {
    return countLikes;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getCountUniqueVisits() {
    return countUniqueVisits;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getCountVisits() {
    return countVisits;
  }

  public VisitStats setCustomField(String name, Object value) {
    // Calls super.set, not set: set is overridden to come here, so calling it would recurse until the
    // stack overflows. The cast throws ClassCastException if the base returns another type.
    return (VisitStats) super.set(name, value);
  }

  public VisitStats copyModel() {
    return (VisitStats) super.clone();
  }

}
