// Stand-in for Firebase's FirebaseInstanceId, written for this project: this install's push
// token, made once per process. Only the members the project calls.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
