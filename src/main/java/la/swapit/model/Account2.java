package la.swapit.model;

import java.util.List;

/**
 * Model definition for a user account.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class Account2 extends com.google.api.client.b.b_2 {

  @com.google.api.client.c.o
  private Boolean admin;

  /**
   * Elements are typed only as Object, so each one needs a cast before use. inAppProducts works
   * the same way.
   */
  @com.google.api.client.c.o
  private List<Object> alerts;

  @com.google.api.client.c.o
  private String email;

  @com.google.api.client.c.o
  private List<String> features;

  @com.google.api.client.b.h
  @com.google.api.client.c.o
  private Long id;

  @com.google.api.client.c.o
  private List<Object> inAppProducts;

  /**
   * Integer, so null when unset. Unboxing it to int then throws NullPointerException.
   */
  @com.google.api.client.c.o
  private Integer locationProximity;

  @com.google.api.client.c.o
  private List<Location2> locations;

  @com.google.api.client.c.o
  private Boolean newPostNotificationEnabled;

  @com.google.api.client.c.o
  private Boolean newsletterEnabled;

  @com.google.api.client.c.o
  private String paymentIdentity;

  @com.google.api.client.c.o
  private Referral referral;

  @com.google.api.client.c.o
  private Boolean referred;

  @com.google.api.client.c.o
  private String tinyId;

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

  public Account2 setCustomField(String name, Object value) {
    // Calls super.b because b here routes back to this method, so calling b would recurse without
    // end.
    return (Account2) super.b(name, value);
  }

  public Account2 copyModel() {
    // The cast throws ClassCastException unless super.d returns an Account2.
    return (Account2) super.d();
  }

}
