/*
 * Parses Play's purchase data JSON once, in the constructor, into order id, product id, payload
 * and token, and keeps the raw text for toString. Through optString a missing field becomes an
 * empty string rather than null, so only malformed JSON throws.
 */
package la.swapit.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the item type ("inapp" or "subs") and Play's purchase
 * data JSON.
 */
public class BillingPurchase {
    private String itemType;
    private String orderId;
    private String sku;
    private String developerPayload;
    private String token;
    private String originalJson;

    public BillingPurchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        // Play names the sku "productId" in the purchase data.
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
