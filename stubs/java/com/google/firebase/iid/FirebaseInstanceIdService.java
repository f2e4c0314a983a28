// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase instance id; no served
// version has it). A plain Service whose onTokenRefresh() a subclass overrides.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the instance id token changes.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
