// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid 20.0.1 is served, but it
// needs an initialized FirebaseApp, Play services and androidx at run time). Hands out one token per
// process, made on first use.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
