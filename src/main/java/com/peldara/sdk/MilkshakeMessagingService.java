/*
 * Handles incoming pushes. It records the sender uid in prefs, and then either tells MilkShake of
 * the message when the app is in the foreground or, in the background, sets the stored new-message
 * flag and posts a notification that opens the app. An analytics event is logged for every push.
 */
package com.peldara.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jhs.approcketsdk.R;
import com.peldara.sdk.util.LifecycleCallbacks;
import com.peldara.sdk.util.Logger;
import com.peldara.sdk.util.Prefs;

import java.util.Set;

public class MilkshakeMessagingService extends FirebaseMessagingService {
    private static final String TAG = MilkshakeMessagingService.class.getSimpleName();
    /**
     * Shares its id with MilkshakeReceiver, so each new notification from either class replaces
     * the last one shown.
     */
    private static final int NOTIFICATION = MilkshakeReceiver.NOTIFICATION_ID;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.d(TAG, "onMessageReceived: " + message.getData());
        // Reads the data keys "sender" and "senderUsername" from the payload.
        String senderUid = message.getData().get("sender");
        String senderName = message.getData().get("senderUsername");
        // Recorded before the foreground check, so every push adds its sender whether the app is
        // visible or not.
        saveMessageSender(senderUid);

        if (LifecycleCallbacks.isApplicationInForeground()) {
            Logger.d(TAG, "Application in foreground");
            MilkShake.getInstance().notifyNewMessageReceived();
        } else {
            Logger.d(TAG, "Application in background");
            createNotification(senderName);
        }
        MilkShake.getInstance().logEvent(getString(R.string.MessageRecieved));
    }

    private void createNotification(String senderName) {
        // mark the prefs as backgroundMessage so that we can show the milkshake icon once the app goes to the foreground
        Prefs.getInstance(this).putBoolean(MilkShake.KEY_BACKGROUND_MESSAGE, true);

        PackageManager pm = this.getPackageManager();
        // Tapping the notification opens the app's launcher activity.
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        showNotification(senderName, launchIntent);
    }

    private void saveMessageSender(String senderUid) {
        Prefs prefs = Prefs.getInstance(this);
        // Reads the stored set, adds the uid, then writes it back; a repeated sender is kept only
        // once.
        Set<String> senderSet = prefs.getStringSet(MilkShake.KEY_MESSAGE_SENDERS);
        senderSet.add(senderUid);
        prefs.putStringSet(MilkShake.KEY_MESSAGE_SENDERS, senderSet);
    }

    private void showNotification(String senderName, Intent launchIntent) {
        String message = "New message from " + senderName;
        // Flags are 0, so a matching earlier PendingIntent is reused as it is.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION, launchIntent, 0);
        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.big_notification_icon);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_chat_bubble_black_24dp)
                .setLargeIcon(drawable.getBitmap())
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Milkshake")
                .setContentText(message)
                .setContentIntent(contentIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION, notification);
    }
}
