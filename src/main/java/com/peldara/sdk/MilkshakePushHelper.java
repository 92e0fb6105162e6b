/*
 * Schedules two delayed broadcasts to MilkshakeReceiver, each carrying a MilkshakeUser serialised
 * to bytes. The receiver turns each into a chat notification for that user.
 */
package com.peldara.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.peldara.sdk.model.MilkshakeUser;
import com.peldara.sdk.util.AndroidUtils;

import java.util.Calendar;
import java.util.Random;

public class MilkshakePushHelper {

    public static final String EXTRA_PUSH_USER = "extra_push_user";

    private Context context;

    private AlarmManager alarmManager;
    private Random random;

    public MilkshakePushHelper(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        random = new Random();
    }

    /**
     * The calendar is moved cumulatively, so the alarms fire 10 and then 30 minutes from now.
     */
    public void initDeclinePush(MilkshakeUser milkshakeUser) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 10);
        // Random request codes from 0 to 8999 usually keep the two PendingIntents apart; with the
        // same code and intent, getBroadcast would return the same one.
        postAlarm(calendar.getTimeInMillis(), createChatIntent(milkshakeUser, random.nextInt(9000)));

        calendar.add(Calendar.MINUTE, 20);
        postAlarm(calendar.getTimeInMillis(), createChatIntent(milkshakeUser, random.nextInt(9000)));
    }

    private PendingIntent createChatIntent(MilkshakeUser milkshakeUser, int requestCode) {
        Intent intent = new Intent(context, MilkshakeReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putByteArray(EXTRA_PUSH_USER, AndroidUtils.toByteArray(milkshakeUser));
        intent.putExtras(bundle);
        // FLAG_ONE_SHOT lets each PendingIntent be sent only once.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    @SuppressLint("NewApi")
    private void postAlarm(long timeInMillis, PendingIntent pendingIntent) {
        // From KitKat on, set may be delivered inexactly, so setExact is used there.
        if (AndroidUtils.hasKitkat()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }
}
