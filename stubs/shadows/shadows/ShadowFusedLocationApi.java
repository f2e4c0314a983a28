package shadows;

// Stands in for Google Play services' fused location provider (LocationServices.FusedLocationApi,
// class com.google.android.gms.internal.location.zzq in play-services-location 16), which asks the
// Play services app of a real device. Here the last location is the device's last known GPS
// location from the platform LocationManager (set in tests through Robolectric's
// ShadowLocationManager); location updates are accepted and none follow, except that updates
// requested for a PendingIntent are kept, and deliverLocation sends them a fix as Play services
// does (the intent with a LocationResult extra). Registered in
// src/test/resources/robolectric.properties (shadows=...).

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzq;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(zzq.class)
public class ShadowFusedLocationApi {

    /** The PendingIntents that location updates are requested for, in request order. */
    private static final List<PendingIntent> updateIntents = new ArrayList<>();

    @Implementation
    protected Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        return null;
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        return null;
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        synchronized (updateIntents) {
            updateIntents.remove(callbackIntent);
            updateIntents.add(callbackIntent);
        }
        return null;
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        synchronized (updateIntents) {
            updateIntents.remove(callbackIntent);
        }
        return null;
    }

    /**
     * Sends this fix to every PendingIntent that updates are requested for, and returns how many
     * were sent.
     */
    public static int deliverLocation(Location location) throws PendingIntent.CanceledException {
        List<PendingIntent> intents;
        synchronized (updateIntents) {
            intents = new ArrayList<>(updateIntents);
        }
        for (PendingIntent intent : intents) {
            intent.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(
                    "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location))));
        }
        return intents.size();
    }
}
