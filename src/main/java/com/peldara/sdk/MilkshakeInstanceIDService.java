/*
 * Hands each refreshed push token to the MilkShake singleton, which saves it on the user or keeps
 * it until a user loads.
 */
package com.peldara.sdk;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.peldara.sdk.util.Logger;

public class MilkshakeInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = MilkshakeInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.d(TAG, "Refreshed token: " + refreshedToken);
        MilkShake.getInstance().updateNotificationToken(refreshedToken);
    }
}
