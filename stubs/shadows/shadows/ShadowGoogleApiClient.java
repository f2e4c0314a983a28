package shadows;

// Stands in for the connection of Google Play services' GoogleApiClient (its implementation class
// com.google.android.gms.common.api.internal.zaaw in play-services-base 16), which binds to the
// Play services app of a real device. Here connect() succeeds and tells the registered
// ConnectionCallbacks (on the main looper, as the real client does), so the screens that ask the
// client for the fused location go on as on a device. Registered in
// src/test/resources/robolectric.properties (shadows=...).

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.zaaw;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(zaaw.class)
public class ShadowGoogleApiClient {

    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected;

    @Implementation
    protected void connect() {
        if (!connected) {
            connected = true;
            for (GoogleApiClient.ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                tellConnected(callback);
            }
        }
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected boolean isConnecting() {
        return false;
    }

    /** As the real client, a callback registered while connected is told so at once. */
    @Implementation
    protected void registerConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
        callbacks.add(callback);
        if (connected) {
            tellConnected(callback);
        }
    }

    @Implementation
    protected void unregisterConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    private void tellConnected(final GoogleApiClient.ConnectionCallbacks callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected && callbacks.contains(callback)) {
                    callback.onConnected(null);
                }
            }
        });
    }
}
