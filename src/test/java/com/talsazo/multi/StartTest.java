/*
 * Runs the app under Robolectric from process start to the game screen, checking each step. The
 * application has started Flurry and set the AppMetrica key before any activity is built.
 * StartActivity then creates the SDK and sets the system UI flags. Its start button launches
 * GameActivity as a new task, and GameActivity is built from that captured intent. Each screen's
 * visible views are printed to standard output.
 */
package com.talsazo.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.flurry.android.FlurryAgent;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.ui.MilkshakeButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app starts as Android starts it, and the start button opens the game screen. It
 * also prints what each screen shows (README: "start the app").
 */
public class StartTest extends AppTestBase {

    @Test
    public void startScreenOpensGameWithChatButtonAndAds() throws Exception {
        // No activity has been built yet, so these checks only show what the Application's own
        // startup did.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals("YOUR_APPMETRICA_API_KEY", getStatic(com.yandex.metrica.YandexMetrica.class, "apiKey"));

        StartActivity start = startApp();
        assertNotNull(MilkShake.getInstance());
        // The exact flag set is compared, so any extra or missing system UI flag fails the test.
        int flags = start.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags);
        print("StartActivity", start.getWindow().getDecorView());

        start.findViewById(R.id.btn_start).performClick();
        // The click only records the intent in the shadow; no GameActivity exists until the intent
        // is built below.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                next.getFlags());

        // setup runs create, start and resume, so whatever GameActivity does in those callbacks
        // has happened before the button and Appodeal checks.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        MilkshakeButton button = game.findViewById(R.id.milkshake_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue((Boolean) getStatic(Appodeal.class, "initialized"));
        print("GameActivity", game.getWindow().getDecorView());
    }

    private static void print(String screen, View view) {
        System.out.println(screen + ":");
        describe(view, "  ");
    }

    /**
     * Prints views depth first, two more spaces per level. A hidden view is skipped along with its
     * whole subtree.
     */
    private static void describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view gets a line only if it has an id or is a TextView (an empty TextView still prints
        // ""), but its children are walked either way. For example, a Button with text Start two
        // levels down prints as six spaces, then Button "Start".
        if (view.getId() != View.NO_ID || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
