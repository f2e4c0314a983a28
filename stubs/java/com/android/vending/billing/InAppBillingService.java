// Stand-in for Google Play's in-app billing service (API version 3), which apps reach by binding
// the action "com.android.vending.billing.InAppBillingService.BIND" of the Play Store. Play can't
// be had here. This one is always there and supports "inapp" and "subs"; it lists only the
// products given to addProduct (the store listing), owns nothing, and its purchase screen ends
// cancelled, unpaid. Only a test's call to payNextPurchase makes the next purchase end paid. Play
// signs a paid purchase with the app's key, which this stand-in doesn't have: its answers come
// unsigned.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {
    private static final InAppBillingService service = new InAppBillingService();

    // sku -> {type, details JSON}
    private static final Map<String, String[]> listing = new LinkedHashMap<String, String[]>();
    // sku -> {type, purchase JSON, token}
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static boolean payNext;
    private static int orders;

    private InAppBillingService() {
    }

    /** The service a bind of the BIND action connects to. */
    public static InAppBillingService bind(Context context) {
        return service;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        synchronized (InAppBillingService.class) {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = listing.get(sku);
                if (product != null && product[0].equals(type)) details.add(product[1]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (InAppBillingService.class) {
            for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                if (purchase.getValue()[0].equals(type)) {
                    skus.add(purchase.getKey());
                    data.add(purchase.getValue()[1]);
                    signatures.add("");
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /**
     * Play's purchase screen, shown over the activity: returns the result data it ends with
     * (RESPONSE_CODE and, when paid, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE).
     */
    public Intent purchase(Activity activity, int apiVersion, String packageName, String sku, String type,
                           String developerPayload) {
        Intent answer = new Intent();
        synchronized (InAppBillingService.class) {
            String[] product = listing.get(sku);
            if (product == null || !product[0].equals(type)) {
                answer.putExtra("RESPONSE_CODE", 4);
            } else if (owned.containsKey(sku)) {
                answer.putExtra("RESPONSE_CODE", 7);
            } else if (!payNext) {
                answer.putExtra("RESPONSE_CODE", 1);
            } else {
                payNext = false;
                String token = UUID.randomUUID().toString();
                String data;
                try {
                    data = new JSONObject().put("orderId", "GPA.0000-" + (++orders))
                            .put("packageName", packageName).put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                            .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                owned.put(sku, new String[]{type, data, token});
                answer.putExtra("RESPONSE_CODE", 0);
                answer.putExtra("INAPP_PURCHASE_DATA", data);
                answer.putExtra("INAPP_DATA_SIGNATURE", "");
            }
        }
        return answer;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (InAppBillingService.class) {
            for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                if ("inapp".equals(purchase.getValue()[0]) && purchase.getValue()[2].equals(purchaseToken)) {
                    owned.remove(purchase.getKey());
                    return 0;
                }
            }
        }
        return 8;
    }

    /** Lists a product, as the app's store listing on Play would. */
    public static synchronized void addProduct(String sku, String type, String title, String description,
                                               long priceMicros, String currencyCode) {
        try {
            listing.put(sku, new String[]{type, new JSONObject().put("productId", sku).put("type", type)
                    .put("title", title).put("description", description)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode).toString()});
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For a test: the next purchase ends paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }
}
