package shadows;

// Stands in for the connection of Google Play services' GoogleApiClient (its implementation class
// com.google.android.gms.common.api.internal.zaaw in play-services-base 16), which binds to the
// Play services app of a real device. Here connect() succeeds and tells the registered
// ConnectionCallbacks (those given to the Builder and those registered later; on the main looper,
// as the real client does), so the screens and services that ask the client for the fused location
// go on as on a device. Registered in src/test/resources/robolectric.properties (shadows=...).

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.zaaw;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(zaaw.class)
public class ShadowGoogleApiClient {

    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected;
    @RealObject
    private zaaw realClient;

    /** The client GoogleApiClient.Builder.build() makes: its connection callbacks are kept here too. */
    @Implementation
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void __constructor__(Context context, Lock lock, Looper looper, ClientSettings settings,
            GoogleApiAvailability availability, Api.AbstractClientBuilder signInClientBuilder, Map apis,
            List connectionCallbacks, List failedListeners, Map clients, int autoManageId, int signInMode,
            ArrayList autoManageCallbacks, boolean isLegacy) {
        callbacks.addAll(connectionCallbacks);
        Shadow.invokeConstructor(zaaw.class, realClient, ClassParameter.from(Context.class, context),
                ClassParameter.from(Lock.class, lock), ClassParameter.from(Looper.class, looper),
                ClassParameter.from(ClientSettings.class, settings), ClassParameter.from(GoogleApiAvailability.class, availability),
                ClassParameter.from(Api.AbstractClientBuilder.class, signInClientBuilder), ClassParameter.from(Map.class, apis),
                ClassParameter.from(List.class, connectionCallbacks), ClassParameter.from(List.class, failedListeners),
                ClassParameter.from(Map.class, clients), ClassParameter.from(int.class, autoManageId),
                ClassParameter.from(int.class, signInMode), ClassParameter.from(ArrayList.class, autoManageCallbacks),
                ClassParameter.from(boolean.class, isLegacy));
    }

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
