/*
 * Robolectric tests of SDK sign-in. Each test launches StartActivity, waits until
 * MilkShake.getInstance().getUser() is set, and then checks users/<uid>, its mirror under
 * appSource/<source>/<uid>, the milkshake_prefs file and the FirebaseAnalytics log. Accounts, the
 * advertising id and the server's uid mapping are set through reflection on private statics and
 * members. startHeld and release park AsyncTask work in held, so a test can refresh the token or
 * open screens before sign-in continues. Every startHeld needs a matching release, or the parked
 * tasks never run.
 */
package com.peldara.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.jhs.approcketsdk.R;
import com.peldara.sdk.model.MilkshakeUser;
import com.peldara.sdk.tasks.GetFirebaseCustomTokenTask;
import com.peldara.sdk.ui.MilkshakeActivity;
import com.peldara.sdk.ui.dialogs.GenderDialog;
import com.peldara.tokenserver.CustomTokenServer;
import com.sun.net.httpserver.HttpServer;
import com.talsazo.multi.AppTestBase;
import com.talsazo.multi.GameActivity;
import com.talsazo.multi.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

/** Sign-in through the token server, the user record, token refresh, analytics. */
public class SignInTest extends AppTestBase {

    /**
     * Holds the tasks captured while the executor override is on. release runs them on the test
     * thread in the order they were submitted.
     */
    private final List<Runnable> held = new ArrayList<>();

    @Test
    public void newUserGetsRandomNameRecordPlacementIdAndGenderDialog() throws Exception {
        // The placement id is seeded under the talsaZo key before launch, so sign-in can copy it
        // into MilkShake.PLACEMENT_ID and the prefs.
        db("placementIds/talsaZo").setValue("p42");
        StartActivity start = startApp();
        idleUntil(() -> MilkShake.getInstance().getUser() != null);
        // The user appears before every follow-up write has finished, so idle drains what is still
        // queued before the record is read.
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The uid comes from the token server's own mapping of this device's advertising id.
        assertEquals(uidForThisDevice(), uid);
        String name = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
        Scanner names = new Scanner(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.names));
        // Joins the lines of raw/names into an alternation. If the file held Ava and Leo, the
        // pattern would be (Ava|Leo)\d+, so Leo42 passes and Leo or Bob42 fail.
        assertTrue(name, name.matches("(" + names.useDelimiter("\\A").next().trim().replace('\n', '|') + ")\\d+"));
        Map<String, Object> user = readMap("users/" + uid);
        assertEquals(user, readMap("appSource/talsaZo/" + uid));
        assertEquals(uid, user.get("uid"));
        assertEquals(name, user.get("username"));
        // A new record has the same value for createdAt and lastSeen. Its five keys are uid,
        // username, createdAt, lastSeen and appSource, so it has no gender and no
        // notificationToken yet.
        assertEquals(user.get("createdAt"), user.get("lastSeen"));
        assertEquals(Map.of("talsaZo", true), user.get("appSource"));
        assertEquals(5, user.size());
        assertEquals("p42", MilkShake.PLACEMENT_ID);
        assertEquals("p42", prefs().getString("placementId", null));

        // No gender is stored, so opening the chat list puts GenderDialog first among its
        // fragments.
        MilkshakeActivity list = openChatList(openGame(start));
        assertTrue(list.getSupportFragmentManager().getFragments().get(0) instanceof GenderDialog);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void returningUserGainsAppSourceLastSeenAndParkedToken() throws Exception {
        // The returning account is registered under this device's uid, so the custom-token sign-in
        // finds an existing account with a stored record.
        String uid = uidForThisDevice();
        ((Map<String, FirebaseUser>) getStatic(FirebaseAuth.class, "users")).put(uid, returning(uid));
        // This is the lower bound for the lastSeen that sign-in writes.
        long before = System.currentTimeMillis();

        // The token refresh arrives while sign-in is held and no user is loaded. After release the
        // token must still end up in the record.
        startHeld();
        refreshToken();
        release();
        idleUntil(() -> MilkShake.getInstance().getUser() != null);
        idle();

        Map<String, Object> user = readMap("users/" + uid);
        assertEquals(user, readMap("appSource/talsaZo/" + uid));
        // After sign-in the record is copied whole into both the old puzzlo mirror and the new
        // talsaZo mirror.
        assertEquals(user, readMap("appSource/puzzlo/" + uid));
        assertEquals(Map.of("puzzlo", true, "talsaZo", true), user.get("appSource"));
        assertTrue((Long) user.get("lastSeen") >= before);
        // createdAt and username keep their stored values, 1 and Old7, set by returning.
        assertEquals(1L, user.get("createdAt"));
        assertEquals("Old7", user.get("username"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.get("notificationToken"));
    }

    /** On a later launch Firebase keeps the session: no token server is asked, and a cached placement id wins. */
    @Test
    public void keptSessionLoadsRecordWithoutTokenServer() throws Exception {
        // With the server stopped, any token request would fail, so a user loading here shows that
        // the kept session was used.
        tokenServer.stop();
        setStatic(FirebaseAuth.class, "currentUser", returning("kept"));
        // commit writes synchronously, so the cached value is stored before startup reads it, and
        // the database's fresh value has to lose.
        prefs().edit().putString("placementId", "cached").commit();
        db("placementIds/talsaZo").setValue("fresh");
        assertEquals("Old7", startAppSignedIn().getUser().getUsername());
        assertEquals(Map.of("puzzlo", true, "talsaZo", true), read("appSource/puzzlo/kept/appSource"));
        assertEquals("cached", MilkShake.PLACEMENT_ID);
    }

    /** An account whose record is missing is set up as a new user again, keeping its name. */
    @Test
    public void keptSessionWithoutRecordWritesNewRecord() throws Exception {
        setStatic(FirebaseAuth.class, "currentUser", returning("lost"));
        // Removes the record that returning just wrote, leaving an account with no record.
        db("users/lost").setValue(null);
        assertEquals("Old7", startAppSignedIn().getUser().getUsername());
        assertEquals("Old7", read("users/lost/username"));

        List<MilkshakeUser> got = new ArrayList<>();
        // A uid with no record is passed to the callback as one null, not skipped.
        new FirebaseDatabaseHolder(got::add).getCurrentUser("nobody");
        idle();
        assertEquals(Arrays.asList((MilkshakeUser) null), got);
    }

    /** The chat list is open and a push arrives before a returning user without a gender loads. */
    @SuppressWarnings("unchecked")
    @Test
    public void listOpenBeforeSignInAsksReturningUserForGender() throws Exception {
        String uid = uidForThisDevice();
        ((Map<String, FirebaseUser>) getStatic(FirebaseAuth.class, "users")).put(uid, returning(uid));
        // The returning record loses its gender, so the dialog is due once this user loads.
        db("users/" + uid + "/gender").setValue(null);
        MilkshakeActivity list = openChatList(openGame(startHeld()));
        // The push is handled while sign-in is still held and no user exists.
        Robolectric.buildService(MilkshakeMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of("sender", "bob", "senderUsername", "Bob")));
        idle();
        release();
        idleUntil(() -> MilkShake.getInstance().getUser() != null);
        idle();
        assertTrue(list.getSupportFragmentManager().getFragments().get(0) instanceof GenderDialog);
    }

    @Test
    public void withoutTokenServerButtonHidesAlsoWhenAttachedLater() {
        // With the server down, the custom token is never fetched.
        tokenServer.stop();
        assertSignInFailsAndButtonHides();
    }

    @Test
    public void withoutAdvertisingIdButtonHides() throws Exception {
        // The id is saved and put back in finally, so later tests still see an advertising id.
        Object id = getStatic(AdvertisingIdClient.class, "advertisingId");
        setStatic(AdvertisingIdClient.class, "advertisingId", null);
        try {
            assertSignInFailsAndButtonHides();
        } finally {
            setStatic(AdvertisingIdClient.class, "advertisingId", id);
        }
    }

    @Test
    public void refusedTokenHidesButton() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            // Length 0 means a chunked body. The server answers 200 with a body that sign-in then
            // fails to use, so the failure happens after a successful HTTP exchange.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("expiredToken".getBytes());
            x.close();
        });
        server.start();
        // The static URL is pointed at the port the local server chose.
        GetFirebaseCustomTokenTask.TOKEN_SERVER_URL = "http://localhost:" + server.getAddress().getPort() + "/t";
        try {
            assertSignInFailsAndButtonHides();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tokenRefreshIsParkedForNewUserThenWrittenToLoadedRecord() throws Exception {
        startHeld();
        refreshToken();
        release();
        idleUntil(() -> MilkShake.getInstance().getUser() != null);
        idle();
        String uid = MilkShake.getInstance().getUser().getUid();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("users/" + uid + "/notificationToken"));

        // The instance-id token is swapped through reflection, so the second refresh has a new
        // value to write.
        Field f = FirebaseInstanceId.class.getDeclaredField("token");
        f.setAccessible(true);
        f.set(FirebaseInstanceId.getInstance(), "fresh");
        refreshToken();
        // With a user loaded, the refresh writes to the record and to its talsaZo mirror right
        // away.
        assertEquals("fresh", read("users/" + uid + "/notificationToken"));
        assertEquals("fresh", read("appSource/talsaZo/" + uid + "/notificationToken"));
    }

    @Test
    public void eventsReachAnalyticsWithAppSourcePrefix() throws Exception {
        StartActivity start = startApp();
        idleUntil(() -> MilkShake.getInstance().getUser() != null);
        MilkshakeActivity list = openChatList(openGame(start));
        ((GenderDialog) list.getSupportFragmentManager().getFragments().get(0)).getDialog()
                .findViewById(R.id.dialog_gender_guy_button).performClick();
        idle();
        // Strips the "Logging event: talsaZo" prefix from each message. This leaves the event
        // names in order: button clicked, dialog viewed, guy chosen, list viewed.
        assertEquals(Arrays.asList("MainButtonClicked", "ChooseGenderViewed", "ChooseGenderGuyClicked", "ChatListViewed"),
                ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                        .map(l -> l.msg.replace("Logging event: talsaZo", "")).collect(Collectors.toList()));
    }

    /**
     * Shared body of the failure tests. The button starts VISIBLE while sign-in is held. After
     * release it must turn INVISIBLE, stay INVISIBLE on a game screen opened later, and leave no
     * user.
     */
    private void assertSignInFailsAndButtonHides() {
        StartActivity start = startHeld();
        View button = openGame(start).findViewById(com.talsazo.multi.R.id.milkshake_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        release();
        idleUntil(() -> button.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, openGame(start).findViewById(com.talsazo.multi.R.id.milkshake_button).getVisibility());
        assertNull(MilkShake.getInstance().getUser());
    }

    /**
     * Drives the instance-id service the way the platform does when a new token is issued.
     */
    private void refreshToken() {
        Robolectric.buildService(MilkshakeInstanceIDService.class).create().get().onTokenRefresh();
        idle();
    }

    /** Starts the app with its background tasks held, so the test acts before sign-in proceeds. */
    private StartActivity startHeld() {
        // Every AsyncTask is added to held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return startApp();
    }

    private void release() {
        // The override is cleared first, so tasks started by the held ones run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
    }

    /** An account that signed in before as "Old7", with its record from another app source. */
    private static FirebaseUser returning(String uid) throws Exception {
        // The private one-argument constructor takes the uid.
        Constructor<FirebaseUser> c = FirebaseUser.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        FirebaseUser account = c.newInstance(uid);
        account.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Old7").build());
        // Lets the profile update finish before the record is written.
        idle();
        db("users/" + uid).setValue(Map.of("uid", uid, "username", "Old7", "gender", "f",
                "createdAt", 1, "lastSeen", 2, "appSource", Map.of("puzzlo", true)));
        return account;
    }

    private static String uidForThisDevice() throws Exception {
        Method m = CustomTokenServer.class.getDeclaredMethod("uidFor", String.class);
        m.setAccessible(true);
        // Calls the server's private uidFor with this device's advertising id, which gives the uid
        // the server issues for it.
        return (String) m.invoke(null, getStatic(AdvertisingIdClient.class, "advertisingId"));
    }

    private static android.content.SharedPreferences prefs() {
        // Uses the same file name as Prefs, so the test sees what the SDK stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("milkshake_prefs", Context.MODE_PRIVATE);
    }

    private static GameActivity openGame(StartActivity start) {
        start.findViewById(com.talsazo.multi.R.id.btn_start).performClick();
        // Robolectric only records the intent the start button fires, so the test builds
        // GameActivity from that intent itself.
        return Robolectric.buildActivity(GameActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private static MilkshakeActivity openChatList(GameActivity game) {
        // The chat list is built from the intent the Milkshake button started.
        game.findViewById(com.talsazo.multi.R.id.milkshake_button).performClick();
        return Robolectric.buildActivity(MilkshakeActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }
}
