/*
 * Wraps one binding to Play's billing service, and startSetup must succeed before the other calls,
 * which use the service it binds and the subscription support it records. queryInventoryAsync and
 * consumeAsync make their service calls on a new thread and post the result to the main thread
 * through mainHandler. A purchase is tracked by the request code, item type and listener that
 * launchPurchaseFlow stores and handleActivityResult clears, so only one purchase can be pending
 * at a time. Purchases from getPurchases that fail verifyPurchase are dropped, while a purchase
 * result that fails it is reported with IABHELPER_VERIFICATION_FAILED.
 */
package la.swapit.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import debug.log.Logger;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, the inventory (owned purchases
 * and product details), the purchase flow and consumption. Purchase data Play signs is checked
 * against the app's licence key.
 */
public class Hasher {

    /**
     * Play's response codes, zero and up; BillingResult.isSuccess accepts only 0.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * This class's own codes are negative, so they cannot be mistaken for a code Play returns.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;

    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);

        /**
         * Called instead of onIabSetupFinished when an earlier setup already succeeded.
         */
        void onSetupSkipped();
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(BillingPurchase purchase, BillingResult result);
    }

    private Context context;
    private String signatureBase64;
    private boolean debugLogging = false;

    private InAppBillingService service;
    /**
     * Set only once in-app billing is confirmed. subscriptionsSupported stays false until then, so
     * an inventory query before setup skips subscriptions.
     */
    private boolean setupDone = false;
    private boolean subscriptionsSupported = false;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // the purchase flow waiting for its activity result
    private int requestCode;
    /**
     * Kept because the purchase result is parsed from the intent's data alone, which is not read
     * for an item type.
     */
    private String purchasingItemType;
    private PurchaseFinishedListener purchaseListener;

    public Hasher(Context context, String base64PublicKey) {
        // The application context is held, so this object does not keep the caller's activity
        // alive.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Binds Play's billing service (action com.android.vending.billing.InAppBillingService.BIND)
     * and checks that it sells in-app products; subscriptions are checked too.
     */
    public void startSetup(SetupFinishedListener listener) {
        // A repeated setup does nothing and reports onSetupSkipped rather than binding again.
        if (setupDone) {
            listener.onSetupSkipped();
            return;
        }
        logDebug("Starting in-app billing setup.");
        // A null service means the bind failed; setupDone stays false and setup can be tried
        // again.
        service = InAppBillingService.bind(context);
        if (service == null) {
            listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        String packageName = context.getPackageName();
        int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
        // Without in-app support the setup fails with Play's code; nothing else is checked.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabSetupFinished(new BillingResult(response,
                    "Error checking for billing v3 support."));
            return;
        }
        // A failed subscription check does not fail setup; it only turns off the subscription
        // queries and subscription purchases.
        subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                == BILLING_RESPONSE_RESULT_OK;
        setupDone = true;
        listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Reads the owned purchases and the details of the given products off the main thread; the
     * listener hears on the main thread.
     */
    public void queryInventoryAsync(final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final BillingManager listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                BillingResult result;
                try {
                    // Each step runs only when the one before returned OK, so the first failing
                    // code becomes the result. For example, if getPurchases for "inapp" answers 3,
                    // no details or subscriptions are queried and the result carries 3.
                    int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
                    }
                    // Subscriptions are skipped entirely when setup found them unsupported, and
                    // the in-app result stands.
                    if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                        response = queryPurchases(inv, ITEM_TYPE_SUBS);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
                        }
                    }
                    result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK ?
                            "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (JSONException e) {
                    // A malformed purchase or product JSON ends the whole query with -1002,
                    // whatever was read so far.
                    result = new BillingResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final BillingResult finalResult = result;
                // The listener is called on the main thread in every case; after a failure inv may
                // hold only part of the data.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inv, String itemType) throws JSONException {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, null);
        int response = getResponseCode(owned.get("RESPONSE_CODE"));
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists are parallel, so the i-th signature checks the i-th
        // purchase.
        for (int i = 0; i < data.size(); i++) {
            if (verifyPurchase(data.get(i), signatures.get(i))) {
                BillingPurchase purchase = new BillingPurchase(itemType, data.get(i));
                // Keyed by sku, so a later purchase of the same sku replaces an earlier one.
                inv.purchasesBySku.put(purchase.getSku(), purchase);
            } else {
                Logger.warn("Purchase signature verification failed: " + data.get(i));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws JSONException {
        // With no skus asked for, the service is not called and the step counts as OK.
        if (skus == null || skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        if (!details.containsKey("DETAILS_LIST")) {
            int response = getResponseCode(details.get("RESPONSE_CODE"));
            // A reply without DETAILS_LIST is never OK: if Play's code is OK or absent (which
            // reads as 0), it becomes -1002.
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addDetails(new Product(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Opens Play's purchase screen over the activity. Its answer comes back as the activity's
     * result (handleActivityResult). Play answers "already owned" with no screen; the owned
     * purchase then goes to the listener with that response.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, PurchaseFinishedListener listener, String extraData) {
        // Checked before any pending state is stored, so a refused subscription leaves an earlier
        // pending purchase untouched.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            listener.onIabPurchaseFinished(new BillingResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        // Stored before calling the service, so handleActivityResult can recognise this purchase's
        // result.
        this.requestCode = requestCode;
        this.purchasingItemType = itemType;
        this.purchaseListener = listener;
        Intent answer = service.purchase(act, API_VERSION, context.getPackageName(), sku, itemType, extraData);
        int response = getResponseCode(answer.getExtras().get("RESPONSE_CODE"));
        if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            // Cleared so that a later result with this request code returns false and the listener
            // hears only once.
            this.purchaseListener = null;
            BillingPurchase owned = null;
            try {
                Inventory inv = new Inventory();
                queryPurchases(inv, itemType);
                // The owned purchase is looked up with a fresh getPurchases. It is null if it is
                // not found, fails verification, or its JSON cannot be read.
                owned = inv.purchasesBySku.get(sku);
            } catch (JSONException e) {
                Logger.warn(e, "Failed to read owned purchases.");
            }
            listener.onIabPurchaseFinished(new BillingResult(response, "Item already owned."), owned);
            return;
        }
        // The service's answer is handled here at once as the activity result. A user-canceled
        // code maps to RESULT_CANCELED and every other code to RESULT_OK; code 3, for example,
        // reaches the "Problem purchasing item" branch carrying 3.
        handleActivityResult(requestCode,
                response == BILLING_RESPONSE_RESULT_USER_CANCELED ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                answer);
    }

    /**
     * Takes the purchase screen's result. Returns false when it is not the pending purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving with no purchase pending, is left to
        // the caller.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so each pending purchase is reported at most once and the
        // listener may start a new purchase from its callback.
        purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new BillingResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // An intent without extras or without a code counts as OK through getResponseCode.
        int responseCode = getResponseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Purchase data: " + purchaseData);
            if (purchaseData == null) {
                listener.onIabPurchaseFinished(new BillingResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "IAB returned null purchaseData"), null);
                return true;
            }
            BillingPurchase purchase;
            try {
                // Parsed before verifying, so a verification failure can still name the sku and
                // pass the purchase on.
                purchase = new BillingPurchase(purchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new BillingResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new BillingResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // Play's own failure code is passed through unchanged.
            listener.onIabPurchaseFinished(new BillingResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled screen reports -1005 whatever code Play sent.
            listener.onIabPurchaseFinished(new BillingResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new BillingResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Consumes an in-app product off the main thread, so it can be bought again; the listener
     * hears on the main thread.
     */
    public void consumeAsync(final BillingPurchase purchase, final ConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BillingResult result;
                // Only in-app products are consumable; subscriptions and other types fail without
                // calling the service.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new BillingResult(IABHELPER_BAD_RESPONSE,
                            "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (TextUtils.isEmpty(purchase.getToken())) {
                    result = new BillingResult(IABHELPER_BAD_RESPONSE,
                            "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    // This blocking service call is why consumption runs on its own thread.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK ?
                            "Successful consume of sku " + purchase.getSku() :
                            "Error consuming sku " + purchase.getSku());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The same purchase object goes back with the result, so the listener
                        // knows which one it was.
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /** Play signs the purchase data it sends with the app's licence key (SHA1withRSA). */
    private boolean verifyPurchase(String signedData, String signature) {
        // A null or empty signature fails at once, before any key is built.
        if (TextUtils.isEmpty(signature)) {
            Logger.warn("Purchase data is unsigned.");
            return false;
        }
        try {
            // The licence key is decoded from base64 X.509 on every call rather than cached.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.warn(e, "Signature verification failed.");
            return false;
        }
    }

    // Play sends the response code as an Integer, some versions as a Long
    private int getResponseCode(Object o) {
        // An absent code counts as OK, so a reply without RESPONSE_CODE is treated as success.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        // Any other type is reported as a bad response.
        return IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String message) {
        // Messages are written only after enableDebugLogging(true).
        if (debugLogging) Logger.debug(message);
    }
}
