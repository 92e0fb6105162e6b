package com.talsazo.multi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appodeal.ads.Appodeal;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.ads.AppNextChatAds;
import com.peldara.sdk.tasks.GetFirebaseCustomTokenTask;
import com.peldara.sdk.util.LifecycleCallbacks;
import com.peldara.tokenserver.CustomTokenServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests. Robolectric keeps static state from test to test, so every process-wide
 * singleton (the SDK, the stand-ins' in-memory servers) is reset first; the custom token server
 * stand-in runs on a free local port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected CustomTokenServer tokenServer;

    @Before
    public void resetProcessAndStartTokenServer() throws Exception {
        setStatic(MilkShake.class, "sInstance", null);
        setStatic(MilkShake.class, "PLACEMENT_ID", null);
        setStatic(FirebaseApp.class, "defaultApp", null);
        setStatic(FirebaseAuth.class, "currentUser", null);
        clearStatic(FirebaseAuth.class, "users");
        setStatic(FirebaseDatabase.class, "root", new HashMap<String, Object>());
        clearStatic(FirebaseStorage.class, "objects");
        clearStatic(AppnextAPI.class, "inventory");
        setStatic(AppNextChatAds.class, "sInstance", null);
        setStatic(Appodeal.class, "initialized", false);
        setStatic(Appodeal.class, "loadedTypes", 0);
        setStatic(Appodeal.class, "autoCacheTypes", Appodeal.INTERSTITIAL | Appodeal.NON_SKIPPABLE_VIDEO);
        clearStatic(Appodeal.class, "shownTypes");
        setStatic(LifecycleCallbacks.class, "sStartedActivities", 0);
        tokenServer = CustomTokenServer.start(0);
        GetFirebaseCustomTokenTask.TOKEN_SERVER_URL = tokenServer.getUrl();
    }

    @After
    public void stopTokenServer() {
        tokenServer.stop();
    }

    /** Launches the app as Android does: GameApplication is up, then the launcher StartActivity. */
    protected StartActivity startApp() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Starts the app and waits until the sign-in flow has loaded the current user. */
    protected MilkShake startAppSignedIn() {
        startApp();
        idleUntil(() -> MilkShake.getInstance().getUser() != null);
        idle();
        return MilkShake.getInstance();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, giving background work (AsyncTasks, HTTP,
     * Glide) a few milliseconds between rounds; fails after about ten seconds.
     */
    protected static void idleUntil(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The plain data stored at path (String, Long, Boolean, Map or null). */
    protected static Object read(String path) {
        final Object[] value = {null};
        final boolean[] done = {false};
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                done[0] = true;
            }
        });
        idleUntil(() -> done[0]);
        return value[0];
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> readMap(String path) {
        return (Map<String, Object>) read(path);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Object value = getStatic(type, name);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((Collection<?>) value).clear();
        }
    }
}
