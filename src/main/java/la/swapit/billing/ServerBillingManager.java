/*
 * Supplies billing without a store flow: product records come from the server and are paired with
 * a fixed three-item DevProducts list, then passed to listeners. Loading starts in the
 * constructor, and addListener replays cached products and reloads only after a failed load. A
 * purchase is reported straight to the server, and its result goes to every listener.
 */
package la.swapit.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import debug.log.Logger;
import la.swapit.api.Purchase;
import la.swapit.api.Subscription;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;

public class ServerBillingManager extends BillingManager {
    private static ServerBillingManager instance;
    private Context context;

    private static List<Subscription> productRecords;
    private static List<Product> productSkus;

    private List<BillingListener> listeners = new ArrayList<BillingListener>();

    /**
     * Starts true and is lowered by either load callback, so addListener cannot start a second
     * load while the first is pending.
     */
    private static boolean loading = true;

    private ServerBillingManager(Context context) {
        this.context = context;
        loadProducts();
    }

    public static ServerBillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServerBillingManager(context);
        }
        return instance;
    }

    private void loadProducts() {
        Logger.log("loadInAppProductRecords");

        loading = true;
        UserEndpoints.loadNotifications(context, new ApiTask.ResultCallback<List<Subscription>>() {
            @Override
            public void onSuccess(List<Subscription> result) {
                productRecords = result;
                loading = false;

                // Details are built only once records arrive, so both lists become non-null
                // together.
                buildSkuList();
                notifyListeners();

                Logger.log("loadInAppProductRecords onSuccess");
            }

            @Override
            public void onError(int code, String info, Exception e) {
                // Records stay null, so the next addListener loads again.
                loading = false;
                Logger.log("loadInAppProductRecords onError: " + info);
            }
        });
    }

    private void buildSkuList() {
        productSkus = new ArrayList<>(1);

        // The same three entries are used whatever records the server sent, so they need not match
        // those SKUs.
        productSkus.add(DevProducts.FIRST);
        productSkus.add(DevProducts.SECOND);
        productSkus.add(DevProducts.THIRD);
    }

    @Override
    public void onQueryFinished(BillingResult result, Inventory inv) {
        // This manager does not query an inventory.
    }

    private void notifyListeners() {
        for (BillingListener listener : listeners) {
            listener.onProductsLoaded(productRecords, productSkus);
        }
    }

    @Override
    public void addListener(BillingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        if (productRecords != null && productSkus != null) {
            listener.onProductsLoaded(productRecords, productSkus);
        }

        if (productRecords == null && !loading) {
            loadProducts();
        }
    }

    @Override
    public void removeListener(BillingListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void purchase(final Activity activity, final Subscription record, final int requestCode, final String chatId) {
        long userId = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_user_id", 0L);
        reportPurchase(record.getSku(), record.getSku() + "_" + userId, "dev", chatId);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Server success reaches listeners as onPurchaseSuccess; an error becomes onPurchaseError,
     * dropping the code and info.
     */
    private void reportPurchase(String sku, String token, String orderId, String chatId) {
        UserEndpoints.signUp(context, new ApiTask.ResultCallback<Purchase>() {
            @Override
            public void onSuccess(Purchase result) {
                notifyPurchaseSuccess(result);
            }

            @Override
            public void onError(int code, String info, Exception e) {
                notifyPurchaseError();
            }
        }, sku, token, orderId, chatId);
    }

    private void notifyPurchaseSuccess(Purchase result) {
        for (BillingListener listener : listeners) {
            listener.onPurchaseSuccess(result);
        }
    }

    private void notifyPurchaseError() {
        for (BillingListener listener : listeners) {
            listener.onPurchaseError();
        }
    }

}
