/*
 * Keeps fused location updates registered or removed with Google Play services, and uploads the
 * device location those updates report. startLocationUpdates and stopLocationUpdates send an
 * action to this service. The service stores it in action, connects a GoogleApiClient and, once
 * connected, requests or removes updates for a single PendingIntent, then stops itself. The
 * updates outlive the service because they belong to that PendingIntent, which targets
 * UpdateHandler. UpdateHandler compares each new fix with the coordinates last uploaded, kept in
 * shared preferences as "lat:lon", and posts it to the server only after a move of at least 30
 * metres.
 */
package la.swapit.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import debug.log.Logger;

import java.io.IOException;

import la.swapit.App;
import la.swapit.api.Place;
import la.swapit.endpoint.ApiCall;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.AppUtils;
import la.swapit.utils.LocationUtils;

/**
 * Requests or removes fused location updates. The updates are delivered to {@link UpdateHandler},
 * which uploads the current location once it has moved far enough from the last uploaded one.
 */
public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Distance gate used by UpdateHandler. It is also the default distance when there is no usable
     * previous location, so a first fix always passes the >= check.
     */
    private static final float MIN_DISTANCE_TO_SRC = 30; // in meters
    /**
     * Fastest interval of the request: fixes are delivered no more often than every 8 minutes,
     * even when the provider has them sooner.
     */
    private static final long MIN_UPDATE_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 8;
    /**
     * Requested interval between updates, 15 minutes.
     */
    private static final long MAX_UPDATE_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 15;

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private PendingIntent pendingIntent;
    /**
     * Action of the latest start command. onConnected reads it to choose between requesting and
     * removing updates, so it must be set before connect() is called.
     */
    private String action;

    /**
     * Starts the location updates.
     */
    public static void startLocationUpdates(Context context) {
        // Goes through onStartCommand, because the request needs a connected client that the
        // service creates and owns.
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction("la.swapit.utils.action.START_LOCATION_UPDATES");
        context.startService(intent);
    }

    /**
     * Stops the location updates.
     */
    public static void stopLocationUpdates(Context context) {
        // Removal also opens a fresh connection. It still finds the earlier registration because
        // getPendingIntent builds an equal PendingIntent in every service instance.
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction("la.swapit.utils.action.STOP_LOCATION_UPDATES");
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service, and the system passes one when it recreates a sticky
        // service. An unrecognised non-null action falls through to the default return without
        // connecting.
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
            if (action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                    action.equals("la.swapit.utils.action.START_LOCATION_UPDATES") ||
                    action.equals("la.swapit.utils.action.STOP_LOCATION_UPDATES")) {
                // Disconnects any client left over from an earlier command before building a new
                // one for this command.
                if (apiClient != null) {
                    apiClient.disconnect();
                }
                apiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                        .addApi(LocationServices.API)
                        .build();
                // connect() returns at once. The work continues in onConnected,
                // onConnectionSuspended or onConnectionFailed, and each of these ends with
                // stopSelf.
                apiClient.connect();
                // START_STICKY lets the system recreate the service after it is killed. That
                // restart arrives with a null intent and stops the service immediately.
                return START_STICKY;
            }
        }
        else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Create the location request and set the parameters
    private LocationRequest createLocationRequest() {
        // Built lazily once per service instance and reused on later connections.
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(MAX_UPDATE_INTERVAL);
            locationRequest.setFastestInterval(MIN_UPDATE_INTERVAL);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        return locationRequest;
    }

    private PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            // Request code 0, the same component and action, and FLAG_UPDATE_CURRENT give an equal
            // PendingIntent on every call. removeLocationUpdates needs that equal PendingIntent to
            // find the registration.
            pendingIntent = PendingIntent.getService(this, 0,
                    new Intent(this, UpdateHandler.class)
                            .setAction("la.swapit.utils.action.UPLOAD_CURRENT_LOCATION"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without location permission neither request nor removal runs, and the service just
        // stops.
        if (apiClient.isConnected() && LocationUtils.hasLocationPermission()) {
            // Boot completion and an explicit start are handled alike: both register updates for
            // the shared PendingIntent.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("la.swapit.utils.action.START_LOCATION_UPDATES")) {
                Logger.info("onConnected(): start location updates");
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, createLocationRequest(), getPendingIntent());
            }
            else if (action.equals("la.swapit.utils.action.STOP_LOCATION_UPDATES")) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, getPendingIntent());
            }
        }
        // The registration is tied to the PendingIntent, not to this client. Updates keep arriving
        // at UpdateHandler after the service stops and onDestroy disconnects.
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int i) {
        stopSelf();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Covers a destroy that happens before any client was built or after a failed connection.
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Starts location updates when the stored user id is positive and notifications are on (on
     * when unset). Otherwise it does nothing, and it never stops updates.
     */
    public static class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long userId = prefs.getLong("key_user_id", 0L);
            boolean notificationsEnabled = prefs.getBoolean(App.showNotificationsKey, true);
            if (userId > 0L && notificationsEnabled)
                LocationService.startLocationUpdates(context);
        }
    }

    /**
     * As an IntentService it handles each delivered update on a worker thread, one at a time.
     */
    public static class UpdateHandler extends IntentService {

        public UpdateHandler() {
            super("LocationService.UpdateHandler");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // Uses contains rather than equals, so any action containing the upload action string
            // is accepted.
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().contains("la.swapit.utils.action.UPLOAD_CURRENT_LOCATION")) {
                Logger.info("UpdateHandler onHandleIntent(): prepare current location update");
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean doNotify = prefs.getBoolean(App.showNotificationsKey, true);
                // With notifications switched off, the fix is discarded and the registration
                // removed. No further uploads happen until updates are started again.
                if (!doNotify) {
                    LocationService.stopLocationUpdates(this);
                }
                else {
                    long userId = prefs.getLong("key_user_id", 0L);
                    Location prevLocation = null;
                    // Kept as "lat:lon". For example, "48.2:16.3" is split into latitude 48.2 and
                    // longitude 16.3.
                    String prevLocationCoordinates = prefs.getString("key_current_location", null);
                    if (prevLocationCoordinates != null) {
                        prevLocation = new Location("");
                        try {
                            prevLocation.setLatitude(Double.parseDouble(prevLocationCoordinates.split(":")[0]));
                            prevLocation.setLongitude(Double.parseDouble(prevLocationCoordinates.split(":")[1]));
                        } catch(Exception e) {
                            prevLocationCoordinates = null;
                        }
                    }
                    boolean hasLocationResult = false;
                    try {
                        // Any failure while reading the intent counts as "no result", and the
                        // update is skipped.
                        hasLocationResult = LocationResult.hasResult(intent);
                    }
                    catch(Throwable th) {}
                    // A user id of 0, meaning no stored user, skips the upload.
                    if (hasLocationResult && userId > 0L) {
                        final Location newLocation = LocationResult.extractResult(intent).getLastLocation();
                        // With no stored location, distance stays 30 and passes the check. A
                        // stored location 12 metres away gives 12, and the upload is skipped.
                        float distance = MIN_DISTANCE_TO_SRC;
                        if (prevLocationCoordinates != null && newLocation != null) {
                            distance = prevLocation.distanceTo(newLocation);
                        }
                        Logger.info("UpdateHandler onHandleIntent(): Distance to prev: " + distance);
                        if (newLocation != null && distance >= MIN_DISTANCE_TO_SRC) {
                            Integer.parseInt(prefs.getString(App.newPostProximityKey, "2000"));
                            Logger.info("UpdateHandler onHandleIntent(): Updating current location");
                            new ApiCall<Place>() {
                                @Override
                                protected Place fetchData() throws IOException {
                                    // Longitude is passed before latitude here, while the stored
                                    // string keeps latitude first.
                                    return UserEndpoints.getClient(UpdateHandler.this)
                                            .addLocation(newLocation.getLongitude(), newLocation.getLatitude())
                                            .setType(App.OwnerType.USER.name())
                                            .setContext(App.LocationType.CURRENT.name())
                                            .setNameOrDeviceId(AppUtils.getUniqueId(UpdateHandler.this))
                                            .execute();
                                }

                                @Override
                                public void onSuccess(Place place) {
                                    // The reference point moves only after a successful upload.
                                    // After a failed upload, the next fix is still compared with
                                    // the last location that was uploaded.
                                    prefs.edit().putString("key_current_location",
                                            String.valueOf(newLocation.getLatitude()) + ":" + String.valueOf(newLocation.getLongitude()))
                                            .apply();
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage, Exception e) {
                                    Logger.info("Updating current location failed: " + errorMessage);
                                }
                            }.execute();
                        }
                        else {
                            Logger.info("UpdateHandler onHandleIntent(): No location or distance within 30");
                        }
                    }
                }
            }
        }
    }
}
