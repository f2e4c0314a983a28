package la.swapit.billing;

/**
 * Products ServerBillingManager lists in place of the store's details, for development builds
 * that skip Google Play.
 */
public final class DevProducts {
    public static final Product FIRST = new Product("premium_month", "Premium (1 month)",
            "All Premium features for one month", 1990000, "USD");
    public static final Product SECOND = new Product("premium_six_months", "Premium (6 months)",
            "All Premium features for six months", 9990000, "USD");
    public static final Product THIRD = new Product("premium_year", "Premium (1 year)",
            "All Premium features for one year", 17990000, "USD");

    private DevProducts() {
    }
}
