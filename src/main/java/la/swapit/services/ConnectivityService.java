package la.swapit.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Watches connectivity changes and starts syncing pending post notifications
 * once the device is connected again.
 */
public class ConnectivityService extends Service {

    public static final String ACTION_START_CONNECTIVITY_WATCH =
            "la.swapit.utils.action.START_CONNECTIVITY_WATCH";
    public static final String ACTION_STOP_CONNECTIVITY_WATCH =
            "la.swapit.utils.action.STOP_CONNECTIVITY_WATCH";

    /**
     * Non-null only while registered. This prevents a second registration when start commands
     * repeat.
     */
    private SyncReceiver syncReceiver;

    public static void startConnectivityWatch(Context context) {
        Intent intent = new Intent(context, ConnectivityService.class);
        intent.setAction(ACTION_START_CONNECTIVITY_WATCH);
        context.startService(intent);
    }

    public static void stopConnectivityWatch(Context context) {
        Intent intent = new Intent(context, ConnectivityService.class);
        intent.setAction(ACTION_STOP_CONNECTIVITY_WATCH);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // After a sticky restart the intent is null, so the watch is resumed. A missing action falls
        // through to the default result.
        final String action = intent == null ? ACTION_START_CONNECTIVITY_WATCH : intent.getAction();
        if (action != null) {

            if (action.equals(ACTION_START_CONNECTIVITY_WATCH)) {
                if (syncReceiver == null) {
                    syncReceiver = new SyncReceiver();
                    registerReceiver(syncReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                // this flag makes the OS try to restart the Service if it is killed after returning from this call
                return START_STICKY;
            } else if (action.equals(ACTION_STOP_CONNECTIVITY_WATCH)) {
                // stopSelf leads to onDestroy, which unregisters the receiver.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws, hence the null check.
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // binding is not supported
        return null;
    }

    /**
     * A static nested class, so it holds no reference to the service instance.
     */
    public static class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() must be non-null, because every branch calls equals on it.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Watching stops on the first connection, so one reconnect starts one sync. The
                // watch must be started again to catch the next reconnect.
                if (activeNetwork != null &&
                        activeNetwork.isConnected()) {
                    // we want the syncing to start only if we have connectivity
                    stopConnectivityWatch(context);
                    PostNotificationsSyncService.startCheckPendingMessageQueue(context);
                }
            } else if ((intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                    || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON"))) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long userId = prefs.getLong("key_user_id", 0);
                // After boot, sync runs only for a stored user. A missing id defaults to 0 and is
                // skipped.
                if (userId > 0) {
                    PostNotificationsSyncService.startCheckPendingMessageQueue(context);
                }
            }
        }
    }
}
