/*
 * Sends the Firebase registration token to the server for the signed-in user, and retries later
 * when that is not yet possible. A token refresh or a call to registerIfPending leads to
 * registerRegIdWithServer. That method reads the current token, the previously registered one and
 * the user id from default shared preferences. The "key_gcm_register_reg_id" flag marks a pending
 * registration: it is set when no user exists or the call fails, and cleared only on success,
 * together with storing the new token.
 */
package la.swapit.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import debug.log.Logger;

import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.CurrencyLocale;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        registerRegIdWithServer(this);
    }

    /**
     * Retries only when an earlier attempt left the pending flag set; otherwise it does nothing.
     */
    public static void registerIfPending(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("key_gcm_register_reg_id", false)) {
            registerRegIdWithServer(context);
        }
    }

    private static void registerRegIdWithServer(Context context) {
        final String token = FirebaseInstanceId.getInstance().getToken();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Sent together with the new token. It is null until a registration has succeeded once.
        final String prevRegId = prefs.getString("key_gcm_reg_id", null);
        long userId = prefs.getLong("key_user_id", 0L);

        // A user id of 0 means no user has been created yet, so registration is deferred by
        // setting the pending flag.
        if (userId > 0L) {
            UserEndpoints.registerDevice(context, new ApiTask.ResultCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    prefs.edit().putString("key_gcm_reg_id", token).putBoolean("key_gcm_register_reg_id", false).apply();
                    Logger.info("RegId registered on Swapit server.");
                }

                @Override
                public void onError(int errorCode, String errorMessage, Exception e) {
                    prefs.edit().putBoolean("key_gcm_register_reg_id", true).apply();
                    Logger.info("Error registering RegId on Swapit server.");
                }
            }, token, prevRegId, CurrencyLocale.localeTag());
        }
        else {
            prefs.edit().putBoolean("key_gcm_register_reg_id", true).apply();
            Logger.info("Cannot register RegId on Swapit server, user has not been created yet.");
        }
    }
}
