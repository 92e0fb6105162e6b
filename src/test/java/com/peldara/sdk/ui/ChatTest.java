/*
 * Tests drive the chat screen under Robolectric: signIn seeds partner users into the database and
 * signs in as a boy, row opens the chat list and captures the intent a tapped row starts, and open
 * builds a chat activity from such an intent after tearing down the chat it opened before. In
 * these tests the invite ad shows on the third open of a chat, which is why thirdOpen exists.
 * decline, alarms and fire follow a declined invite to its scheduled alarms and the notification
 * the receiver posts, and clicks counts the ad clicks logged. The fields `me` and `last`, the
 * database and the statically queued ads are shared by the helpers within each test.
 */
package com.peldara.sdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.jhs.approcketsdk.R;
import com.peldara.sdk.MilkshakeReceiver;
import com.peldara.sdk.model.MilkshakeUser;
import com.talsazo.multi.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The chat screen, its invite ads and the reminders a declined invite leaves. */
public class ChatTest extends AppTestBase {

    /**
     * Signed-in user returned by signIn; tests change its gender and profile path directly, and
     * the chat screen sees those changes.
     */
    private MilkshakeUser me;
    /**
     * Controller of the chat last built by open, kept so the next open can destroy it first; null
     * until the first open in a test.
     */
    private ActivityController<MilkshakeChatActivity> last;

    /** Partners 0000, 0001.. (girls with photos); me, a boy, signed in. */
    private void signIn(String... partners) {
        // The placement id must be in the database before startup, as in ProfileTest's signIn.
        db("placementIds/talsaZo").setValue("pl1");
        for (int i = 0; i < partners.length; i++) {
            // Partner i gets uid "000" + i, photo profiles/i.png and lastSeen i; e.g.
            // signIn("Ann", "Eve") writes 0000 (lastSeen 0) and 0001 (lastSeen 1). From a tenth
            // partner on the uid gets longer, e.g. 00010.
            db("users/000" + i).setValue(Map.of("uid", "000" + i, "username", partners[i], "gender", "f",
                    "profile", "profiles/" + i + ".png", "lastSeen", (long) i));
        }
        me = startAppSignedIn().getUser();
        // Gender is set on the returned user object after sign-in, not written to the database
        // here.
        me.setGender("m");
    }

    /** The chat intent the chat list starts for a tapped row. */
    private Intent row(String name) {
        // A fresh chat list is built on each call; idle lets the database listeners fill its rows
        // before they are searched.
        MilkshakeActivity list = Robolectric.buildActivity(MilkshakeActivity.class).setup().get();
        idle();
        RecyclerView rows = list.findViewById(R.id.recycler_user_list);
        // Only rows laid out as children are searched; if no row has this name, nothing is clicked
        // and the returned intent is null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.text_chat_list_username).equals(name)) {
                rows.getChildAt(i).performClick();
            }
        }
        // Only the intent is returned, so a test can open the same chat several times with it.
        return shadowOf(list).getNextStartedActivity();
    }

    /** Opens a chat after leaving the one opened before. */
    private MilkshakeChatActivity open(Intent intent) {
        if (last != null) {
            // Walking the old chat through pause, stop and destroy means it has left the screen
            // before the next one is created.
            last.pause().stop().destroy();
        }
        last = Robolectric.buildActivity(MilkshakeChatActivity.class, intent).setup();
        idle();
        return last.get();
    }

    /**
     * Three opens in a row, returning the third, which is the one the tests expect to carry the
     * invite ad.
     */
    private MilkshakeChatActivity thirdOpen(Intent intent) {
        open(intent);
        open(intent);
        return open(intent);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ViewGroup ad(MilkshakeChatActivity chat) {
        return chat.findViewById(R.id.layout_ad_placeholder);
    }

    /** Declines the invite shown; the DeclineDialog is returned. */
    private static Dialog decline(MilkshakeChatActivity chat) {
        // idle lets the click's handlers run, so the dialog it shows is the latest one.
        chat.findViewById(R.id.ad_decline_button).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static List<ScheduledAlarm> alarms() {
        // "alarm" is the value of Context.ALARM_SERVICE.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService("alarm"))
                .getScheduledAlarms();
    }

    private static long clicks() {
        // Counts entries under the AppnextAPI log tag that start with "click"; the log is not
        // cleared here, so the count grows across a test.
        return ShadowLog.getLogsForTag("AppnextAPI").stream().filter(l -> l.msg.startsWith("click")).count();
    }

    /**
     * The alarm goes off: its broadcast reaches the receiver the manifest declares for it (which
     * Robolectric does not deliver to a receiver without intent filter); the notification posted.
     */
    private static Notification fire(ScheduledAlarm alarm) throws Exception {
        // The alarm's PendingIntent still holds the intent it was built from; the receiver class
        // is looked up through the package manager, built with its no-argument constructor, and
        // given the intent directly.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .getReceiverInfo(intent.getComponent(), 0).name;
        ((BroadcastReceiver) Class.forName(name).getConstructor().newInstance())
                .onReceive(RuntimeEnvironment.getApplication(), intent);
        // Returns what the receiver posted under its NOTIFICATION_ID, or null if it posted
        // nothing.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService("notification")).getNotification(MilkshakeReceiver.NOTIFICATION_ID);
    }

    @Test
    public void chatShowsBothSidesAndSendsTheTrimmedMessage() throws Exception {
        signIn("Ann");
        me.setProfile("profiles/me.png");
        // the chat id both sides use: MD5 of the ordered uids (hers, 0000, sorts first)
        String id = new BigInteger(1, MessageDigest.getInstance("MD5").digest(("0000" + me.getUid()).getBytes()))
                .toString(16);
        // One received message is pushed before the chat opens, so the one sent below is the
        // second entry.
        db("messages/" + id).push().setValue(Map.of("sender", "0000", "receiver", me.getUid(),
                "message", "hello", "timeSent", 1L));

        MilkshakeChatActivity chat = open(row("Ann"));
        assertEquals("Ann", text(chat.getWindow().getDecorView(), R.id.toolbar_chat_username));
        // Glide's request for her photo is on the toolbar image
        assertNotNull(((ImageView) chat.findViewById(R.id.toolbar_chat_profile)).getTag());
        EditText box = chat.findViewById(R.id.edit_chat_message);
        // Leading spaces, trailing space and newline; the stored message is expected to be "hi
        // there".
        box.setText("  hi there \n");
        chat.findViewById(R.id.btn_message_send).performClick();
        idle();

        assertEquals("", box.getText().toString());
        Map<String, Object> messages = readMap("messages/" + id);
        assertEquals(2, messages.size());
        // The second value is taken as the sent message, which depends on readMap keeping the push
        // order.
        Map<?, ?> sent = (Map<?, ?>) new ArrayList<>(messages.values()).get(1);
        assertEquals("hi there", sent.get("message"));
        assertEquals(me.getUid(), sent.get("sender"));
        assertEquals("0000", sent.get("receiver"));
        assertEquals(me.getUsername(), sent.get("senderUsername"));
        assertTrue(sent.get("timeSent") instanceof Long);
        Map<String, Object> summary = readMap("chats/" + id);
        assertEquals("hi there", summary.get("lastMessage"));
        // The summary lists both participants with true.
        assertEquals(Map.of(me.getUid(), true, "0000", true), summary.get("users"));

        RecyclerView list = chat.findViewById(R.id.recycler_chat_messages);
        assertEquals(2, list.getChildCount());
        // A received row shows its text in the received view and keeps the sent view INVISIBLE;
        // the sent row uses the sent view.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.chat_message_received).getVisibility());
        assertEquals("hello", text(list.getChildAt(0), R.id.chat_message_received));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.chat_message_sent).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.chat_message_sent).getVisibility());
        assertEquals("hi there", text(list.getChildAt(1), R.id.chat_message_sent));
    }

    @Test
    public void blankIsNotSentAndWithoutPhotoTheDialogLeadsToMyProfile() {
        signIn("Ann");
        MilkshakeChatActivity chat = open(row("Ann"));
        EditText box = chat.findViewById(R.id.edit_chat_message);
        Button send = chat.findViewById(R.id.btn_message_send);
        box.setText("x");
        // Text makes the send button blue; whitespace-only text turns it gray.
        assertEquals(chat.getResources().getColor(R.color.milkshake_blue), send.getCurrentTextColor());
        box.setText(" \n ");
        assertEquals(chat.getResources().getColor(android.R.color.darker_gray), send.getCurrentTextColor());
        // With a photo set, clicking send on whitespace only sends nothing.
        me.setProfile("profiles/me.png");
        send.performClick();
        // Without a photo, sending "hi" writes nothing and keeps the text, and a dialog is shown
        // instead.
        me.setProfile(null);
        box.setText("hi");
        send.performClick();
        idle();
        assertNull(read("messages"));
        assertEquals("hi", box.getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(MyMilkshakeProfileActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thirdOpenShowsInviteWhoseDeclineSchedulesTwoReminders() throws Exception {
        signIn("Ann");
        // Queued before any open, so an ad is available on the third open.
        AppnextAPI.addAd("Space Race", "content://ads/1.png");
        Intent ann = row("Ann");
        assertEquals(0, ad(open(ann)).getChildCount());
        assertEquals(0, ad(open(ann)).getChildCount());
        MilkshakeChatActivity chat = open(ann);
        assertEquals("Ann wants to play with you!", text(ad(chat), R.id.ad_invite_text));
        assertEquals("Space Race", text(ad(chat), R.id.ad_title));
        // Back while the invite shows does not leave the chat.
        chat.onBackPressed();
        assertFalse(chat.isFinishing());

        Dialog dialog = decline(chat);
        assertEquals(View.GONE, ad(chat).getVisibility());
        assertEquals("Ann is waiting...", text(dialog.getWindow().getDecorView(), R.id.decline_text_2));
        // Taken just before the decline click, so each alarm's trigger time is at or after now
        // plus its delay.
        long now = System.currentTimeMillis();
        dialog.findViewById(R.id.decline_text_button).performClick();
        idle();
        List<Long> minutes = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            assertEquals(MilkshakeReceiver.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // Rounds to whole minutes: a trigger 600,000 ms after now gives (600000 + 5000) /
            // 60000 = 10, and one 1,800,000 ms after gives 30.
            minutes.add((alarm.triggerAtTime - now + 5000) / 60000);
        }
        // Natural order, so the assertion does not depend on the order the alarms were set in.
        minutes.sort(null);
        // Both reminders target MilkshakeReceiver, 10 and 30 minutes out.
        assertEquals(List.of(10L, 30L), minutes);
        // Declining through the text button reports no ad click.
        assertEquals(0, clicks());
    }

    @Test
    public void inviteAnswersReportClicksAndBackOnTheDialogDeclines() {
        signIn("Ann");
        Intent ann = row("Ann");
        // With no ad queued, the third open shows nothing and back leaves the chat.
        MilkshakeChatActivity chat = thirdOpen(ann);
        assertEquals(0, ad(chat).getChildCount());
        chat.onBackPressed();
        assertTrue(chat.isFinishing());

        AppnextAPI.addAd("Space Race", "content://ads/1.png");
        chat = thirdOpen(ann);
        // Accept hides the ad and logs one click.
        chat.findViewById(R.id.ad_accept_button).performClick();
        assertEquals(View.GONE, ad(chat).getVisibility());
        assertEquals(1, clicks());

        // "Let's play" in the decline dialog counts as a click and schedules no reminders.
        decline(thirdOpen(ann)).findViewById(R.id.decline_lets_play_button).performClick();
        idle();
        assertEquals(2, clicks());
        assertTrue(alarms().isEmpty());

        // Back on the decline dialog acts like the text button: two reminders, no extra click.
        decline(thirdOpen(ann)).onBackPressed();
        idle();
        assertEquals(2, alarms().size());
        assertEquals(2, clicks());
    }

    @Test
    public void reminderNotificationOpensTheChatWithAnInviteAtOnce() throws Exception {
        signIn("Ann");
        AppnextAPI.addAd("Space Race", "content://ads/1.png");
        Intent ann = row("Ann");
        // Declining through the text button schedules the reminders; the first one is then fired.
        decline(thirdOpen(ann)).findViewById(R.id.decline_text_button).performClick();
        idle();
        Notification n = fire(alarms().get(0));
        assertEquals("Ann is waiting to play with you!", n.extras.getString(Notification.EXTRA_TEXT));
        // Opening the notification's content intent shows the invite on this first open and clears
        // the posted notification.
        MilkshakeChatActivity chat = open(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("Ann", text(chat.getWindow().getDecorView(), R.id.toolbar_chat_username));
        assertEquals("Ann wants to play with you!", text(ad(chat), R.id.ad_invite_text));
        assertTrue(shadowOf((NotificationManager) chat.getSystemService("notification"))
                .getAllNotifications().isEmpty());
        // the push open left the count of opens alone
        assertEquals(0, ad(open(ann)).getChildCount());
        // Both further opens show no ad, so the count of opens did not reach three.
        assertEquals(0, ad(open(ann)).getChildCount());
    }

    @Test
    public void laterReminderOpensItsOwnUserWithTheInviteOverAnOpenChat() throws Exception {
        signIn("Ann", "Eve");
        AppnextAPI.addAd("Space Race", "content://ads/1.png");
        Intent ann = row("Ann");
        Intent eve = row("Eve");
        decline(thirdOpen(ann)).findViewById(R.id.decline_text_button).performClick();
        // Copied before Eve's reminders are added, so hers can be told apart from Ann's by
        // exclusion.
        List<ScheduledAlarm> annAlarms = new ArrayList<>(alarms());
        decline(thirdOpen(eve)).findViewById(R.id.decline_text_button).performClick();
        idle();
        fire(annAlarms.get(0)); // Ann's reminder, left untapped
        // The first alarm not among Ann's is one of Eve's.
        Notification n = fire(alarms().stream().filter(a -> !annAlarms.contains(a)).findFirst().get());
        assertEquals("Eve is waiting to play with you!", n.extras.getString(Notification.EXTRA_TEXT));

        // tapped while the chat with Eve is still open
        MilkshakeChatActivity chat = Robolectric.buildActivity(MilkshakeChatActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        // `last` still holds Eve's chat, which is not destroyed before this one is built.
        idle();
        // The toolbar shows Eve, even though Ann's reminder fired before.
        assertEquals("Eve", text(chat.getWindow().getDecorView(), R.id.toolbar_chat_username));
        assertEquals("Eve wants to play with you!", text(ad(chat), R.id.ad_invite_text));
    }
}
