// Stand-in for Firebase's FirebaseInstanceIdService, written for this project: the service told
// when this install's push token changes. Only the members the project calls.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the token changes; subclasses read the new one from FirebaseInstanceId. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
