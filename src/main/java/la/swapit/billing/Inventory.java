/*
 * Holds product details and purchases in maps keyed by SKU, with lookups by SKU and a filter of
 * purchases by item type.
 */
package la.swapit.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String,Product> detailsBySku;
    Map<String,BillingPurchase> purchasesBySku;

    Inventory() {
        detailsBySku = new HashMap<String,Product>();
        purchasesBySku = new HashMap<String,BillingPurchase>();
    }

    public Product getDetails(String sku) {
        return detailsBySku.get(sku);
    }

    /**
     * Scans every purchase; the result is empty when none match, and its order follows HashMap
     * iteration.
     */
    List<String> getSkusOfType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (BillingPurchase p : purchasesBySku.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    void addDetails(Product details) {
        detailsBySku.put(details.getSku(), details);
    }
}
