package la.swapit.model;

/**
 * Model definition for VisitStats.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class VisitStats extends com.google.api.client.b.b_2 {

  /**
   * Integer, not int, so a count can be null; unboxing a null count throws NullPointerException.
   */
  @com.google.api.client.c.o
  private Integer countLikes;

  @com.google.api.client.c.o
  private Integer countUniqueVisits;

  @com.google.api.client.c.o
  private Integer countVisits;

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
    // Calls super.b, not b: b is overridden to come here, so calling it would recurse until the
    // stack overflows. The cast throws ClassCastException if the base returns another type.
    return (VisitStats) super.b(name, value);
  }

  public VisitStats copyModel() {
    return (VisitStats) super.d();
  }

}
