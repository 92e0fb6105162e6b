// Stand-in for Firebase Messaging's FirebaseMessagingService, written for this project: the
// service that push messages are handed to. Only the members the project calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each push message; subclasses handle it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
