// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging 20.0.1 is
// served, but its message delivery needs firebase-iid, Play services and androidx at run time).
// A plain Service; a push is delivered by calling onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called for each push message received.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
