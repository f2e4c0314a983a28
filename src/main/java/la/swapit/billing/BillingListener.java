package la.swapit.billing;

import java.util.List;

import la.swapit.api.Purchase;
import la.swapit.api.Subscription;

/**
 * Told by a BillingManager when its products are known and how a purchase ended.
 */
public interface BillingListener {

    /**
     * The product records come from the backend; the details (prices) from the store.
     */
    void onProductsLoaded(List<Subscription> records, List<Product> details);

    /**
     * The purchase the backend recorded, or null when it could not save it.
     */
    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseError();
}
