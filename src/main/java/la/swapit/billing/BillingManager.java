package la.swapit.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.client.util.DateTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import debug.log.Logger;
import la.swapit.App;
import la.swapit.api.Purchase;
import la.swapit.api.Subscription;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;

/**
 * Premium state and the purchase flow. Premium comes from the purchases the backend holds for the
 * user, kept in the preferences: a purchase counts while the backend marks it valid and it has not
 * expired. Subclasses sell the products.
 */
public abstract class BillingManager {

    private static final String PREFS_KEY_PURCHASES = "key_user_in_app_products";

    // the stored purchases, read once from these preferences
    private static SharedPreferences purchasesPrefs;
    private static List<Purchase> purchases;

    protected static synchronized void init(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != purchasesPrefs) {
            purchases = readPurchases(prefs);
            purchasesPrefs = prefs;
        }
    }

    public static synchronized boolean isPremium() {
        init(App.getContext());
        return hasActive(purchases);
    }

    public static boolean isPremiumUser() {
        return isPremium();
    }

    /**
     * Keeps the user's purchases as the backend sent them with the user.
     */
    public static synchronized void storeInAppProducts(SharedPreferences prefs, List<Purchase> inAppProducts) {
        List<Purchase> list = inAppProducts != null ? new ArrayList<Purchase>(inAppProducts) : new ArrayList<Purchase>();
        Set<String> values = new HashSet<String>();
        for (Purchase purchase : list) {
            try {
                values.add(App.getJsonFactory().toString(purchase));
            } catch (IOException e) {
                Logger.warn(e, "Purchase not stored: " + purchase.getId());
            }
        }
        prefs.edit().putStringSet(PREFS_KEY_PURCHASES, values).apply();
        purchases = list;
        purchasesPrefs = prefs;
    }

    /**
     * Keeps the purchases of a synced account. When they no longer give premium where the stored
     * ones did, the subscription-ended dialog is due.
     */
    public static void applyPurchases(SharedPreferences prefs, List<Purchase> inAppProducts) {
        boolean hadPremium = false;
        for (Purchase purchase : readPurchases(prefs)) {
            if (Boolean.TRUE.equals(purchase.getValid())) hadPremium = true;
        }
        storeInAppProducts(prefs, inAppProducts);
        if (hadPremium && (inAppProducts == null || !hasActive(inAppProducts))) {
            prefs.edit().putBoolean("key_show_premium_subscription_ended", true).apply();
        }
    }

    /**
     * Adds a purchase the backend has just recorded for the user to the stored ones.
     */
    public static void storePurchase(Context context, Purchase purchase) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<Purchase> list = new ArrayList<Purchase>();
        for (Purchase stored : readPurchases(prefs)) {
            if (stored.getId() == null || !stored.getId().equals(purchase.getId())) list.add(stored);
        }
        list.add(purchase);
        storeInAppProducts(prefs, list);
    }

    /**
     * Redeems a premium day pass the user was given: the backend records it as the user's purchase.
     */
    public static void activatePass(final Context context, Purchase pass, final ApiTask.ResultCallback<Purchase> callback) {
        UserEndpoints.signUp(context, new ApiTask.ResultCallback<Purchase>() {
            @Override
            public void onSuccess(Purchase result) {
                if (result != null) storePurchase(context, result);
                callback.onSuccess(result);
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                callback.onError(statusCode, errorMessage, exception);
            }
        }, pass.getProduct().getSku(), pass.getToken(), pass.getOrderId(), null);
    }

    // valid as the backend said, and not expired since
    private static boolean hasActive(List<Purchase> list) {
        for (Purchase purchase : list) {
            DateTime expiry = (DateTime) purchase.get("expiry");
            if (Boolean.TRUE.equals(purchase.getValid())
                    && (expiry == null || expiry.getValue() > System.currentTimeMillis())) {
                return true;
            }
        }
        return false;
    }

    private static List<Purchase> readPurchases(SharedPreferences prefs) {
        List<Purchase> list = new ArrayList<Purchase>();
        for (String value : prefs.getStringSet(PREFS_KEY_PURCHASES, new HashSet<String>())) {
            try {
                list.add(App.getJsonFactory().fromString(value, Purchase.class));
            } catch (IOException e) {
                Logger.warn(e, "Stored purchase not readable");
            }
        }
        return list;
    }

    public abstract void addListener(BillingListener listener);

    public abstract void removeListener(BillingListener listener);

    /**
     * Buys the product; the listeners hear how it ended. chatId travels with the purchase to the
     * backend (the coupon code on the premium screen).
     */
    public abstract void purchase(Activity activity, Subscription record, int requestCode, String chatId);

    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onQueryFinished(BillingResult result, Inventory inv);
}
