/*
 * Receives the alarms that MilkshakePushHelper schedules. It rebuilds the MilkshakeUser from the
 * intent's bytes and posts a notification that opens the chat with that user.
 */
package com.peldara.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.jhs.approcketsdk.R;
import com.peldara.sdk.model.MilkshakeUser;
import com.peldara.sdk.ui.MilkshakeChatActivity;
import com.peldara.sdk.util.AndroidUtils;

public class MilkshakeReceiver extends BroadcastReceiver {
    /**
     * Also used by MilkshakeMessagingService, so both post into the same notification slot.
     */
    public static final int NOTIFICATION_ID = 3112;
    private static final String TAG = MilkshakeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without extras are ignored.
        if (intent.getExtras() != null) {
            MilkshakeUser milkshakeUser = AndroidUtils.toParcelable(intent.getByteArrayExtra(MilkshakePushHelper.EXTRA_PUSH_USER), MilkshakeUser.CREATOR);
            String title = context.getString(R.string.notification_title);
            // The notification_message resource is formatted with the user's username.
            String message = String.format(context.getString(R.string.notification_message), milkshakeUser.getUsername());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setSmallIcon(R.drawable.ic_chat_bubble_black_24dp);
            builder.setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.big_notification_icon)).getBitmap());
            Intent chatIntent = MilkshakeChatActivity.getPushIntentForUser(context, milkshakeUser);

            // Request code 2 is fixed, so equal chat intents share one PendingIntent;
            // FLAG_UPDATE_CURRENT puts this user in it, and FLAG_ONE_SHOT lets it fire only once.
            builder.setContentIntent(PendingIntent.getActivity(context, 2, chatIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
            Notification notification = builder.build();
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // Reusing NOTIFICATION_ID replaces any Milkshake notification already shown.
            notificationManagerCompat.notify(NOTIFICATION_ID, notification);
        }
    }
}
