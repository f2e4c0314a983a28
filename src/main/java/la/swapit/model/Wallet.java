package la.swapit.model;

/**
 * Model definition for Wallet.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
public final class Wallet extends com.google.api.client.json.GenericJson {

  /**
   * A Double holds binary fractions, so sums can drift: 0.1 + 0.2 gives 0.30000000000000004. It is
   * null when absent.
   */
  @com.google.api.client.util.Key
  private Double balance;

  @com.google.api.client.util.Key
  private String currencyCode;

  // The base class methods below hand over to the typed versions of this class.
  @Override
  public Wallet set(String name, Object value) {
    return setCustomField(name, value);
  }

  @Override
  public Wallet clone() {
    return copyModel();
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getBalance() {
    return balance;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCurrencyCode() {
    return currencyCode;
  }

  public Wallet setCustomField(String name, Object value) {
    // super.set is the base method; calling the overridden set here would recurse forever.
    return (Wallet) super.set(name, value);
  }

  public Wallet copyModel() {
    // The same holds for super.clone.
    return (Wallet) super.clone();
  }

}
