/*
 * Runs purchases through a Hasher helper: server product records supply SKUs, an inventory query
 * turns them into Product details, and listeners hear once both exist. addListener calls refresh,
 * which starts helper setup and the record load side by side, and whichever finishes second starts
 * the query. Static flags and caches keep an async step from starting twice while it is in flight.
 * A purchase goes through payload checks and, for inapp items, consumption before a server report
 * whose outcome reaches listeners and the tracker.
 */
package la.swapit.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import debug.log.Logger;
import la.swapit.App;
import la.swapit.api.Purchase;
import la.swapit.api.Subscription;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.HashUtils;

public class PurchaseManager extends BillingManager {

    /**
     * Built lazily by getInstance; the first Context passed in is the one kept.
     */
    private static PurchaseManager instance;
    private Context context;
    private SharedPreferences prefs;

    /**
     * Created in the constructor only while still null, so at most one helper exists for the
     * class.
     */
    private static Hasher iabHelper;
    /**
     * Both lists start null; productRecords is set by the server load and productDetails only by a
     * successful inventory query, and listeners get products only when both are set.
     */
    private static List<Subscription> productRecords;
    private static List<Product> productDetails;

    /**
     * Each flag is raised just before its async step starts and lowered in that step's callback,
     * so refresh and the callbacks can skip a step that is still running.
     */
    private static boolean helperInitializing = false;
    private static boolean recordsLoading = false;
    private static boolean inventoryQuerying = false;

    private List<BillingListener> listeners = new ArrayList<BillingListener>();

    /**
     * Chat id of the purchase under way: set on launch, sent with the server report, and cleared
     * once success or failure has been passed to listeners.
     */
    private String pendingPayload;

    private PurchaseManager(Context context) {
        Logger.log("init");
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (iabHelper == null) {
            iabHelper = new Hasher(context, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
            iabHelper.enableDebugLogging(false);
        }
        init(context);
    }

    public static PurchaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseManager(context);
        }
        return instance;
    }

    private void startSetup() {
        Logger.log("Starting setup.");

        // Raised before startSetup so refresh and the record callback do not launch setup a second
        // time.
        helperInitializing = true;
        iabHelper.startSetup(new Hasher.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(BillingResult result) {
                helperInitializing = false;
                Logger.log("isHelperInitializing = " + helperInitializing);

                if (!result.isSuccess()) {
                    Logger.log("Setup finished unsuccessfully: " + result.getMessage());
                } else {
                    Logger.log("Setup finished successfully.");

                    if (iabHelper != null) {
                        Logger.log("isHelperInitialized = true");

                        // Cached details go straight to listeners; otherwise the query starts only
                        // when records have arrived and neither a record load nor a query is
                        // running, since queryInventory walks productRecords.
                        if (productDetails != null) {
                            notifyReady();
                        } else if (productRecords != null && !recordsLoading && !inventoryQuerying) {
                            queryInventory();
                        }
                    }
                }
            }

            @Override
            public void onSetupSkipped() {
            }
        });
    }

    /**
     * Starts only what is missing and idle. On the first call setup and the record load both
     * start; when records exist but details do not, the query runs here only if setup already
     * finished, because otherwise startSetup has just raised helperInitializing.
     */
    private void refresh() {
        if (!iabHelper.isSetupDone() && !helperInitializing) {
            startSetup();
        }
        if (productRecords == null && !recordsLoading) {
            loadProductRecords();
        } else if (productDetails == null && !recordsLoading && !inventoryQuerying && !helperInitializing) {
            queryInventory();
        }
    }

    private void loadProductRecords() {
        Logger.log("loadInAppProductRecords");

        recordsLoading = true;
        UserEndpoints.loadNotifications(context, new ApiTask.ResultCallback<List<Subscription>>() {
            @Override
            public void onSuccess(List<Subscription> result) {
                Logger.log("loadInAppProductRecords success");
                productRecords = result;
                recordsLoading = false;

                // The later of record load and setup starts the query: if setup is done it runs
                // now, otherwise setup is started unless running, and its callback queries once it
                // sees the records.
                if (iabHelper.isSetupDone()) {
                    queryInventory();
                } else if (!helperInitializing) {
                    startSetup();
                }
            }

            @Override
            public void onError(int code, String info, Exception e) {
                Logger.log("loadInAppProductRecords error");
                // Records stay null, so the next refresh loads them again.
                recordsLoading = false;
            }
        });
    }

    /**
     * Callers reach this only after productRecords has been assigned.
     */
    private void queryInventory() {
        Logger.log("loadInAppProducts");

        inventoryQuerying = true;

        List<String> m = new ArrayList<>();
        List<String> s = new ArrayList<>();
        for (Subscription record : productRecords) {
            Logger.log("moreSkus add: " + record.getSku());
            // Type names match ignoring case; a record of any other type lands in neither list and
            // so gets no details.
            if (record.getType().equalsIgnoreCase(App.SubscriptionType.MANAGED.name())) {
                m.add(record.getSku());
            } else if (record.getType().equalsIgnoreCase(App.SubscriptionType.SUBSCRIPTION.name())) {
                s.add(record.getSku());
            }
        }

        iabHelper.queryInventoryAsync(m, s, this);
    }

    @Override
    public void onQueryFinished(BillingResult result, Inventory inv) {
        Logger.log("loadInAppProducts result");

        if (iabHelper == null) return;

        inventoryQuerying = false;
        // On failure the flag drops but productDetails stays null, letting a later refresh query
        // again.
        if (result.isFailure()) {
            Logger.log("Query inventory was unsuccessful: " + result.getMessage());
        } else {
            Logger.log("Query inventory was successful: " + (inv.detailsBySku == null ? 0 : inv.detailsBySku.size()));

            // Details follow productRecords order and records without details are dropped: records
            // A, B, C with details for A and C give [A, C], while listeners still get all three
            // records.
            productDetails = new ArrayList<Product>();
            for (Subscription record : productRecords) {
                Product product = inv.getDetails(record.getSku());
                if (product != null) {
                    productDetails.add(product);
                }
            }


            notifyReady();
        }
    }

    private void notifyReady() {
        Logger.log("notifyHandlerReady");
        for (BillingListener listener : listeners) {
            listener.onProductsLoaded(productRecords, productDetails);
        }
    }

    @Override
    public void addListener(BillingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (productRecords != null && productDetails != null) {
            listener.onProductsLoaded(productRecords, productDetails);
        }
        refresh();
    }

    @Override
    public void removeListener(BillingListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void purchase(final Activity activity, final Subscription record, final int requestCode,
                         final String chatId) {
        try {
            pendingPayload = chatId;
            iabHelper.launchPurchaseFlow(activity,
                    record.getSku(),
                    App.SubscriptionType.SUBSCRIPTION.name().equals(record.getType()) ?
                            "subs" :
                            "inapp",
                    null, requestCode, purchaseListener,
                    computePayload(record.getSku()));
        } catch (SignatureException e) {
            handlePurchaseFailure(record.getSku(), "LaunchPurchase: SignatureException - " + e.getMessage());
        }
    }

    private Hasher.PurchaseFinishedListener purchaseListener
            = new Hasher.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(BillingResult result,
                                          BillingPurchase purchase) {
            Logger.log("Purchase finished: " + result + ", purchase: " + purchase);

            if (iabHelper == null) return;

            if (result.isFailure()) {
                // response 7 with a purchase present is still handled as a purchase
                if (purchase == null || result.getResponse() != 7) {
                    handlePurchaseFailure(purchase != null ? purchase.getSku() : "Unknown",
                            "OnPurchase: " + result.getMessage());
                    return;
                }
            }

            // The returned payload must equal an HMAC computed now from the SKU and the current
            // stored user id, so a purchase made under a different stored id fails here.
            if (!verifyPurchase(purchase)) {
                handlePurchaseFailure(purchase != null ? purchase.getSku() : "Unknown",
                        "OnPurchase: Wrong developer payload!");
                return;
            }

            if (AppUtils.isBlank(purchase.getSku()) || AppUtils.isBlank(purchase.getToken())) {
                handlePurchaseFailure(purchase != null ? purchase.getSku() : "Unknown",
                        "Sku or token is empty!");
                return;
            }

            Logger.log("Purchase successful.");

            // inapp items are consumed first and reported from consumeListener; other items are
            // reported at once.
            if ("inapp".equals(purchase.getItemType())) {
                iabHelper.consumeAsync(purchase, consumeListener);
            } else {
                reportPurchase(purchase.getSku(), purchase.getToken(), purchase.getOrderId(), pendingPayload);
            }
        }
    };

    private Hasher.ConsumeFinishedListener consumeListener
            = new Hasher.ConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(BillingPurchase purchase,
                                      BillingResult result) {
            Logger.log("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (iabHelper == null) return;

            // The server hears of the purchase only after a successful consume.
            if (result.isSuccess()) {
                reportPurchase(purchase.getSku(), purchase.getToken(), purchase.getOrderId(), pendingPayload);
            } else {
                handlePurchaseFailure(purchase != null ? purchase.getSku() : "Unknown",
                        "OnConsume: " + result.getMessage());
            }
        }
    };

    /**
     * False when the payload is missing or the HMAC cannot be computed.
     */
    private boolean verifyPurchase(BillingPurchase purchase) {
        try {
            long id = prefs.getLong("key_user_id", 0L);
            String hash = purchase.getDeveloperPayload();
            if (hash != null) {
                return hash.equals(computePayload(purchase.getSku()));
            }
        } catch (SignatureException e) {

        }
        return false;
    }

    /**
     * Hashes the SKU followed by the stored user id, 0 if none, with a constant key string; for
     * example SKU gold and id 42 give the input gold42.
     */
    private String computePayload(String sku) throws SignatureException {
        long id = prefs.getLong("key_user_id", 0L);
        return HashUtils.hmacSha256(sku + id, "YOUR_PAYLOAD_SECRET");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper != null) {
            return iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Server success goes to handleServerResult; an error becomes a failure carrying the code and
     * info.
     */
    private void reportPurchase(final String sku, final String token, final String orderId, final String chatId) {
        UserEndpoints.signUp(context, new ApiTask.ResultCallback<Purchase>() {
            @Override
            public void onSuccess(Purchase result) {
                handleServerResult(sku, token, result);
            }

            @Override
            public void onError(int code, String info, Exception e) {
                handlePurchaseFailure(sku, "Swapit Server: " + code + " - " + info);
            }
        }, sku, token, orderId, chatId);
    }

    private void handleServerResult(String sku, String token, Purchase purchase) {
        // Listeners get onPurchaseSuccess even for a null Purchase; that case is only tracked as
        // an error with the user id, stored email, SKU and token.
        for (BillingListener listener : listeners) {
            listener.onPurchaseSuccess(purchase);
        }

        pendingPayload = null;

        if (purchase == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Tracker.getInstance().logPurchaseWorkflow("Purchase Error", "Purchase Error: UserId: " +
                            prefs.getLong("key_user_id", 0L) +
                            ", email: " + prefs.getString("key_user_email", "") +
                            ", sku: " + sku + ", token: " + token,
                    "[" + sku + "] Swapit server could not save the purchase!");

        } else {
            Tracker.getInstance().logPurchaseWorkflow("Purchase Successful", "Purchase Successful: " + purchase.getProduct().getSku(), null);
        }
    }

    /**
     * All purchase failures end here: listeners are told, the chat id is dropped and the
     * SKU-tagged message is tracked.
     */
    private void handlePurchaseFailure(String sku, String info) {
        for (BillingListener listener : listeners) {
            listener.onPurchaseError();
        }
        pendingPayload = null;
        Tracker.getInstance().logPurchaseWorkflow("Purchase Error", null, "[" + sku + "] " + info);
    }

}
