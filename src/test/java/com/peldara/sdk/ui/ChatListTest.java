/*
 * Robolectric tests that take the app from StartActivity through the game screen to the chat list.
 * They seed users/ and chats/ records and storage photos, then check the button badge, list rows,
 * gender dialog, notifications and analytics. start signs in once per test and caches its
 * controller in app. game, list and open each follow the intent the previous screen started, and
 * next checks its target class. Pushes go straight to MilkshakeMessagingService.onMessageReceived.
 * rows turns a list into text such as "leo bob* | 2 people online" once every row's photo load has
 * ended.
 */
package com.peldara.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;
import com.jhs.approcketsdk.R;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.MilkshakeMessagingService;
import com.peldara.sdk.model.MilkshakeUser;
import com.talsazo.multi.AppTestBase;
import com.talsazo.multi.GameActivity;
import com.talsazo.multi.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** The chat button, the chat list, the gender choice and push messages. */
public class ChatListTest extends AppTestBase {

    /**
     * Stays null until start builds the launcher. Setting it back to null forces a fresh launch.
     */
    private ActivityController<StartActivity> app;

    private static MilkShake ms() {
        return MilkShake.getInstance();
    }

    /** The launcher screen of the app, started as Android starts it, once signed in. */
    private StartActivity start() {
        if (app == null) {
            // setup runs create, start and resume. The wait ends once sign-in has produced a user.
            app = Robolectric.buildActivity(StartActivity.class).setup();
            idleUntil(() -> ms().getUser() != null);
        }
        return app.get();
    }

    /** The game screen, opened by the start button. */
    private GameActivity game() {
        start().findViewById(R.id.btn_start).performClick();
        // Each call clicks the start button again, so two calls give two separate game screens.
        return Robolectric.buildActivity(GameActivity.class, next(app.get(), GameActivity.class)).setup().get();
    }

    private static MilkshakeActivity list(GameActivity game) {
        game.findViewById(R.id.milkshake_button).performClick();
        return (MilkshakeActivity) open(game, MilkshakeActivity.class);
    }

    private static Intent next(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if the last started intent targets a different class than expected.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Activity open(Activity from, Class<? extends Activity> type) {
        Activity a = Robolectric.buildActivity(type, next(from, type)).setup().get();
        // Lets the new screen's queued loads and listeners run before the test inspects it.
        idle();
        return a;
    }

    private static boolean badge(GameActivity game) {
        // The badge counts as shown when the button draws a circle, which the shadow canvas
        // records.
        Canvas c = new Canvas();
        game.findViewById(R.id.milkshake_button).draw(c);
        return shadowOf(c).hasDrawnCircle();
    }

    private static void push(String sender, String name) {
        // Sends a data-only message carrying the sender's uid and display name.
        Robolectric.buildService(MilkshakeMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of("sender", sender, "senderUsername", name)));
        idle();
    }

    private static View row(MilkshakeActivity list, int i) {
        // findViewHolderForAdapterPosition only returns rows that are laid out, so this reads
        // visible rows only.
        return ((RecyclerView) list.findViewById(R.id.recycler_user_list)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Row names top of the adapter first, "*" for the unread marker, then the online count. */
    private static String rows(MilkshakeActivity list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ((RecyclerView) list.findViewById(R.id.recycler_user_list)).getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Waits on each row so its Glide load has ended before the text is read.
            idleUntil(() -> loaded(row.findViewById(R.id.img_profile)));
            // A row for bob with the unread marker adds "bob* "; a plain row adds "leo ".
            s.append(text(row, R.id.text_chat_list_username))
                    .append(row.findViewById(R.id.text_chat_list_new_notify).getVisibility() == View.VISIBLE ? "* " : " ");
        }
        return s + "| " + text(list.getWindow().getDecorView(), R.id.toolbar_online_users);
    }

    /**
     * Whether the view's Glide request (if any) has ended. The storage stand-in answers on the main
     * looper, so a load still waiting when a test ends would hold a Glide thread for good.
     */
    private static boolean loaded(View image) {
        Object r = image.getTag();
        // A tag that is not a Glide Request means no load was started for this view.
        return !(r instanceof Request) || ((Request) r).isComplete() || ((Request) r).isFailed() || ((Request) r).isCancelled();
    }

    private static CharSequence text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText();
    }

    private static void user(String uid, String gender, String profile, long lastSeen) {
        // The record is copied into a HashMap because Map.of is immutable and profile is added
        // only when given.
        Map<String, Object> u = new HashMap<>(Map.of("uid", uid, "username", uid, "gender", gender, "lastSeen", lastSeen));
        if (profile != null) {
            u.put("profile", profile);
        }
        db("users/" + uid).setValue(u);
    }

    private static void storePhoto(String path) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 12 by 12 bitmap encoded as PNG gives real image bytes for Glide to decode.
        Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        FirebaseStorage.getInstance().getReference(path).putBytes(png.toByteArray());
    }

    private static void chat(String id, String sender, String receiver, long at) {
        // Uses the same shape as MilkshakeChat: both uids are set to true under users, so queries
        // by participant find the chat.
        db("chats/" + id).setValue(Map.of("sender", sender, "receiver", receiver, "lastMessage", "hi",
                "lastUpdated", at, "users", Map.of(sender, true, receiver, true)));
    }

    private static boolean logged(String event) {
        // Analytics events are logged with the talsaZo source joined to the front of the name.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.endsWith(" talsaZo" + event));
    }

    private static void chooseGender(int button) {
        // Clicks a button in the newest dialog, which is the gender dialog while that dialog is
        // showing.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    @Test
    public void chatButtonShowsBadgeOnNewMessageAndOpensList() {
        GameActivity game = game();
        assertFalse(badge(game)); // a fresh install has no message
        push("bob", "Bob");
        assertTrue(badge(game));

        list(game);
        assertTrue(logged("MainButtonClicked"));
        // Opening the list counts as seeing the message, so the badge goes away.
        assertFalse(badge(game));
    }

    @Test
    public void backgroundPushPostsNotificationAndButtonReplaysIt() {
        start();
        app.pause().stop(); // the app is left: no activity started
        push("bob", "Bob");
        // Even with no screen showing, the sender is recorded and a notification naming Bob is
        // posted.
        assertTrue(ms().getSenders().contains("bob"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("New message from Bob", shadowOf(notifications.getNotification(3112)).getContentText());

        // Restarting brings the app to the foreground, and the badge has to come back from stored
        // state.
        app.restart();
        GameActivity game = game();
        assertTrue(badge(game));
        list(game); // seen: flag and notification cleared
        assertNull(notifications.getNotification(3112));
        // A new game screen draws no badge once the list has been seen.
        assertFalse(badge(game()));
    }

    @Test
    public void chatListShowsOwnProfileOppositeGenderAndChatPartners() throws Exception {
        // The first launch creates and signs in this device's user.
        game();
        String me = ms().getUser().getUid();
        user("leo", "m", "profiles/leo.png", 500);
        user("ian", "m", "profiles/ian.png", 400);
        user("max", "m", "profiles/max.png", 300);
        user("tom", "m", null, 900);
        user("eve", "f", "profiles/eve.png", 800);
        user("bob", "m", null, 100);
        chat("c1", "bob", me, 50);
        chat("c2", me, "max", 70);
        chat("c3", "tom", "eve", 90);
        // My record gets gender f and a profile path before the relaunch reads it.
        db("users/" + me + "/gender").setValue("f");
        db("users/" + me + "/profile").setValue("profiles/own.png");
        storePhoto("profiles/own.png");
        // The app starts again: the account stays signed in and its stored record is loaded.
        setStatic(MilkShake.class, "sInstance", null);
        // Clearing the default app and the SDK singleton, and dropping the controller, makes game
        // build a new launcher and run sign-in again.
        setStatic(FirebaseApp.class, "defaultApp", null);
        app = null;
        GameActivity game = game();
        push("bob", "Bob");

        MilkshakeActivity list = list(game);
        assertEquals(ms().getUser().getUsername(), text(list.getWindow().getDecorView(), R.id.toolbar_username));
        View photo = list.findViewById(R.id.img_profile);
        idleUntil(() -> loaded(photo));
        assertTrue(((Request) photo.getTag()).isComplete());
        // The list shows four rows and "4 people online". bob has the unread marker from the push
        // just before, and tom and eve, whose chat c3 does not include me, are not listed.
        assertEquals("leo ian bob* max | 4 people online", rows(list));

        // Row 2 is bob. Clicking it opens the chat screen with bob's record as the user extra.
        row(list, 2).performClick();
        MilkshakeUser partner = next(list, MilkshakeChatActivity.class).getParcelableExtra("user");
        assertEquals("bob", partner.getUid());
        list.findViewById(R.id.toolbar_profile_settings).performClick();
        next(list, MyMilkshakeProfileActivity.class);
        // Clicking my own photo opens the profile screen, just like the toolbar settings button.
        photo.performClick();
        next(list, MyMilkshakeProfileActivity.class);
    }

    @Test
    public void choosingGuyStoresMaleShowsLetsGoAndListsGirls() {
        // Only ann is expected in the list, since zoe is female with no profile path and kim is
        // male.
        user("ann", "f", "profiles/ann.png", 200);
        user("zoe", "f", null, 300);
        user("kim", "m", "profiles/kim.png", 400);
        MilkshakeActivity list = list(game());
        assertTrue(logged("ChooseGenderViewed"));

        chooseGender(R.id.dialog_gender_guy_button);
        String me = ms().getUser().getUid();
        // The choice is stored as m in the record and in its talsaZo mirror.
        assertEquals("m", read("users/" + me + "/gender"));
        assertEquals("m", read("appSource/talsaZo/" + me + "/gender"));
        // The dialog that now shows confirms the choice.
        assertEquals("Cool, guy it is :)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_header)).getText());
        assertEquals("ann | 1 people online", rows(list));
    }

    @Test
    public void foregroundPushMarksSenderAndReloadsList() {
        user("leo", "m", "profiles/leo.png", 500);
        user("bob", "m", null, 100);
        GameActivity game = game();
        MilkshakeActivity list = list(game);
        chooseGender(R.id.dialog_gender_girl_button);
        String me = ms().getUser().getUid();
        assertEquals("f", read("users/" + me + "/gender"));
        // The chat is added after the list is open, and idle lets the list's listener pick it up.
        chat("c1", "bob", me, 50);
        idle();
        assertEquals("leo bob | 2 people online", rows(list));

        push("bob", "Bob");
        assertTrue(badge(game));
        // A push while the list is in front marks bob's row as well as the button.
        assertEquals("leo bob* | 2 people online", rows(list));

        user("ned", "m", null, 200); // a new partner after the reload is listed once
        chat("c2", "ned", me, 55); // and changes again before the first fetch of ned returns
        chat("c2", "ned", me, 60);
        // Two quick updates to c2 must still give ned exactly one row.
        idle();
        assertEquals("leo bob* ned | 3 people online", rows(list));
    }

    @Test
    public void rowOfUserWithoutPhotoKeepsPlaceholderWhenEarlierLoadCompletes() {
        user("leo", "m", "profiles/leo.png", 500);
        user("ned", "m", null, 200);
        storePhoto("profiles/leo.png");
        MilkshakeActivity list = list(game());
        String me = ms().getUser().getUid();
        chat("c1", "leo", me, 100);
        chat("c2", "ned", me, 150);
        // The list is built with leo, whose photo starts loading; ned's record arrives, sorts
        // last and is bound to the row leo's load is still pending on.
        chooseGender(R.id.dialog_gender_girl_button);
        // Row 1 is ned, bound to the holder on which leo's photo load started.
        ImageView photo = row(list, 1).findViewById(R.id.img_profile);
        Object shown = photo.getDrawable();
        idleUntil(() -> loaded(photo));
        // When leo's load finishes, it must not replace the placeholder in ned's row.
        assertSame(shown, photo.getDrawable());
        assertEquals("leo ned | 2 people online", rows(list));

        // gus has no record. The list is laid out again before his fetch returns, so his row,
        // sorted last, reuses a holder that showed another user; it shows nobody.
        chat("c3", "gus", me, 200);
        // Runs only the next main-looper task, so gus's chat is seen but his record fetch has not
        // been answered yet.
        shadowOf(getMainLooper()).runOneTask();
        View users = list.findViewById(R.id.recycler_user_list);
        // A forced measure and layout at the current size rebinds the holders before that fetch
        // returns.
        users.measure(View.MeasureSpec.makeMeasureSpec(users.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(users.getHeight(), View.MeasureSpec.EXACTLY));
        users.layout(users.getLeft(), users.getTop(), users.getRight(), users.getBottom());
        idle();
        // The two spaces after ned come from gus's row, which shows an empty name and no marker.
        assertEquals("leo ned  | 3 people online", rows(list));
        row(list, 2).performClick();
        // A row with no user opens nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void customIconButtonInThemedContextShowsBadgeAndKeepsIcon() {
        GameActivity game = game();
        // A themed wrapper context and a customSource attribute build the button without any
        // layout file.
        MilkshakeButton button = new MilkshakeButton(new ContextThemeWrapper(game, android.R.style.Theme_Material),
                Robolectric.buildAttributeSet().addAttribute(R.attr.customSource, "@drawable/ic_chat_bubble_black_24dp").build());
        button.setId(R.id.milkshake_button);
        game.setContentView(button);
        idle();
        push("bob", "Bob");
        assertTrue(badge(game));
        button.performClick();
        idle();
        assertFalse(badge(game));
        // After the badge is cleared, the icon still comes from the custom drawable resource.
        assertEquals(R.drawable.ic_chat_bubble_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
