/*
 * Tests the profile screens by walking the app's own path: signIn starts the app, taps through the
 * start and game screens to the chat list and answers its gender dialog, and open checks the class
 * each started intent targets before building that activity. Photo tests hand content back through
 * Robolectric's content resolver with deliver, then read the shown bitmap, the database and the
 * storage class's static objects map. Other tests cover the cached profile ads and another user's
 * profile with its ads grid. The chatList field, set by signIn, is the screen later profiles are
 * started from.
 */
package com.peldara.sdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.firebase.storage.FirebaseStorage;
import com.jhs.approcketsdk.R;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.ads.AppNextProfileAds;
import com.peldara.sdk.ads.ProfileNativeAdBinder;
import com.peldara.sdk.model.MilkshakeUser;
import com.talsazo.multi.AppTestBase;
import com.talsazo.multi.GameActivity;
import com.talsazo.multi.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** My profile with photo upload, and another user's profile with its ads grid. */
public class ProfileTest extends AppTestBase {

    /**
     * Chat list reached by signIn; myProfile and the other-user tests start their screens from it.
     */
    private MilkshakeActivity chatList;

    @Test
    public void chosenPhotoIsScaledUploadedSavedAndShown() throws Exception {
        // true signs in as a boy, false as a girl.
        MilkshakeUser me = signIn(true);
        MyMilkshakeProfileActivity profile = myProfile();
        assertEquals(me.getUsername(), text(profile, R.id.my_profile_txt_username));
        assertEquals("(Male edit)", text(profile, R.id.my_profile_txt_gender));
        // Change-photo stays hidden while the user has no photo.
        assertEquals(View.GONE, profile.findViewById(R.id.btn_change_photo).getVisibility());

        // The picked image is scaled to fit 400 by 400 keeping its aspect: 800x600 halves to
        // 400x300, and below 300x1000 scales by 0.4 to 120x400.
        pick(profile, 800, 600);
        assertSize(400, 300, profile);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_back_to_chat).getVisibility());
        String saved = "users/" + me.getUid() + "/profile";
        // Upload and save run asynchronously, so the test waits for the saved path.
        idleUntil(() -> read(saved) != null);
        String path = (String) read(saved);
        // The path is profiles/, 36 hex digits and dashes, then .jpeg.
        assertTrue(path, path.matches("profiles/[-0-9a-f]{36}\\.jpeg"));
        // The same path is also written under appSource/talsaZo/<uid>/profile.
        assertEquals(path, read("appSource/talsaZo/" + me.getUid() + "/profile"));
        // The object stored under that path exists, and its second byte is checked against a fixed
        // value.
        assertEquals((byte) 0xD8, objects().get(path)[1]);
        // The chat list's own profile image loads the new photo.
        loaded(chatList.findViewById(R.id.img_profile));
        // Back-to-chat finishes the profile screen.
        profile.findViewById(R.id.btn_back_to_chat).performClick();
        assertTrue(profile.isFinishing());

        // Reopened, the screen loads the saved photo, shows change-photo and puts MyGamesFragment
        // in its container.
        profile = myProfile();
        loaded(image(profile));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_change_photo).getVisibility());
        assertTrue(profile.getSupportFragmentManager().findFragmentById(R.id.my_profile_frame_container)
                instanceof MyGamesFragment);
        // Change-photo reopens the choice, so the gallery can be used a second time.
        profile.findViewById(R.id.btn_change_photo).performClick();
        idle();
        pick(profile, 300, 1000);
        assertSize(120, 400, profile);
    }

    @Test
    public void cancelChangesNothingAndCameraPhotoIsUploadedAsTaken() throws Exception {
        String uid = signIn(false).getUid();
        MyMilkshakeProfileActivity profile = myProfile();
        assertEquals("(Female edit)", text(profile, R.id.my_profile_txt_gender));
        profile.findViewById(R.id.btn_choose_photo).performClick();
        // A canceled pick leaves the choose-photo layout up and uploads nothing.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_choose_photo).getVisibility());
        assertTrue(objects().isEmpty());

        profile.findViewById(R.id.btn_take_photo).performClick();
        // With no activity that handles image capture, take-photo starts nothing.
        assertNull(shadowOf(profile).getNextStartedActivity());
        ComponentName camera = new ComponentName("cam", "cam.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(profile.getPackageManager()).addActivityIfNotPresent(camera);
        // Registering an activity whose filter has the capture action and the default category
        // lets the intent resolve.
        shadowOf(profile.getPackageManager()).addIntentFilterForActivity(camera, filter);
        profile.findViewById(R.id.btn_take_photo).performClick();
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        Bitmap thumb = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The camera's result carries the bitmap in the "data" extra; the screen shows that same
        // Bitmap object.
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("data", thumb));
        assertSame(thumb, ((BitmapDrawable) image(profile).getDrawable()).getBitmap());
        idleUntil(() -> read("users/" + uid + "/profile") != null);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_back_to_chat).getVisibility());
    }

    @Test
    public void photoPickedWhileScreenIsRecreatedIsShownAndUndecodablePickIsIgnored() throws Exception {
        // An existing photo path makes change-photo visible, as the first test shows.
        signIn(true).setProfile("profiles/old.png");
        chatList.findViewById(R.id.toolbar_profile_settings).performClick();
        ActivityController<MyMilkshakeProfileActivity> screen = Robolectric.buildActivity(
                MyMilkshakeProfileActivity.class, shadowOf(chatList).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.btn_change_photo).performClick();
        idle();
        screen.get().findViewById(R.id.btn_choose_photo).performClick();
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        // The screen is recreated after the gallery was started; the result is delivered to the
        // new instance for the same started intent.
        MyMilkshakeProfileActivity profile = screen.recreate().get();
        deliver(profile, started, png(800, 600));
        assertSize(400, 300, profile);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_back_to_chat).getVisibility());

        // With invalid image data no longer allowed, decoding the text fails and the 400x300 photo
        // stays.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        deliver(profile, started, "not an image".getBytes());
        assertSize(400, 300, profile);
    }

    @Test
    public void cachedProfileAdsAreHandedOverWhole() {
        // Set directly, without signing in.
        MilkShake.PLACEMENT_ID = "placement-1";
        AppnextAPI.addAd("Game", "content://ads/0");
        AppNextProfileAds ads = new AppNextProfileAds(RuntimeEnvironment.getApplication());
        idle();
        List<List<ProfileNativeAdBinder>> handed = new ArrayList<>();
        // Each delivery is one list; the single cached ad is expected as one list of one binder.
        ads.getNativeAds(handed::add);
        assertEquals(1, handed.get(0).size());
    }

    @Test
    public void chatPartnerProfileShowsPhotoAndAdsGrid() throws Exception {
        // Stored before sign-in so Lina's profile has a photo to load.
        FirebaseStorage.getInstance().getReference("profiles/p1.png").putBytes(png(200, 200));
        db("users/p1").setValue(Map.of("uid", "p1", "username", "Lina", "gender", "f",
                "profile", "profiles/p1.png", "lastSeen", 5L));
        // Sixteen ads, each URI serving a 50x50 PNG; the grid is expected to hold 15 of them.
        for (int i = 0; i < 16; i++) {
            Uri image = Uri.parse("content://ads/" + i);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png(50, 50)));
            AppnextAPI.addAd("Game " + i, image.toString());
        }
        signIn(true);
        RecyclerView users = chatList.findViewById(R.id.recycler_user_list);
        // Waits until the list shows exactly one user, Lina.
        idleUntil(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 1);
        users.getLayoutManager().findViewByPosition(0).performClick();
        MilkshakeChatActivity chat = open(chatList, MilkshakeChatActivity.class);
        chat.findViewById(R.id.toolbar_chat_profile).performClick();
        UsersMilkshakeProfileActivity profile = open(chat, UsersMilkshakeProfileActivity.class);

        assertEquals("Lina, I'm a girl", text(profile, R.id.my_profile_txt_username));
        loaded(image(profile));
        RecyclerView grid = profile.findViewById(R.id.games_recyclerView);
        // The grid has five columns.
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        idleUntil(() -> grid.getAdapter() != null);
        assertEquals(15, grid.getAdapter().getItemCount());
        idle();
        // Child 1 is expected to be "Game 1", so the click log names that title.
        ImageView ad = grid.getChildAt(1).findViewById(R.id.profile_ad_image);
        loaded(ad);
        // Cleared so only this click's log lines are searched.
        ShadowLog.clear();
        ad.performClick();
        assertTrue(logged("AppnextAPI", "click: Game 1 "));
        assertTrue(logged("FirebaseAnalytics", "talsaZoOtherUserProfileAdClicked"));
    }

    @Test
    public void boyWithoutPhotoOrAdsKeepsPlaceholderAndEmptyGrid() throws Exception {
        signIn(false);
        // A boy without a photo, built locally and never written to the database.
        MilkshakeUser boy = new MilkshakeUser("b1", "Tom", "talsaZo");
        boy.setGender("m");
        UsersMilkshakeProfileActivity profile = Robolectric.buildActivity(UsersMilkshakeProfileActivity.class,
                UsersMilkshakeProfileActivity.getIntentForUser(chatList, boy)).setup().get();
        assertEquals("Tom, I'm a boy", text(profile, R.id.my_profile_txt_username));
        idle();
        // With no ads queued the grid gets no adapter.
        assertNull(((RecyclerView) profile.findViewById(R.id.games_recyclerView)).getAdapter());
        // No Glide image replaces the placeholder.
        assertFalse(image(profile).getDrawable() instanceof GlideDrawable);
    }

    /** The app's way to the chat list (game screen, Milkshake button), then the gender. */
    private MilkshakeUser signIn(boolean male) {
        // Seeded before startup, which needs it.
        db("placementIds/talsaZo").setValue("placement-1");
        StartActivity start = startApp();
        // Waits for startup to set the user before moving on.
        idleUntil(() -> MilkShake.getInstance().getUser() != null);
        start.findViewById(com.talsazo.multi.R.id.btn_start).performClick();
        GameActivity game = open(start, GameActivity.class);
        game.findViewById(com.talsazo.multi.R.id.milkshake_button).performClick();
        chatList = open(game, MilkshakeActivity.class);
        idle();
        // The chat list asks for a gender on this first visit; the chosen button sets it.
        ShadowDialog.getLatestDialog().findViewById(male ? R.id.dialog_gender_guy_button
                : R.id.dialog_gender_girl_button).performClick();
        idle();
        return MilkShake.getInstance().getUser();
    }

    private MyMilkshakeProfileActivity myProfile() {
        chatList.findViewById(R.id.toolbar_profile_settings).performClick();
        return open(chatList, MyMilkshakeProfileActivity.class);
    }

    /** Picks a PNG of this size through the screen's gallery intent. */
    private void pick(MyMilkshakeProfileActivity profile, int width, int height) {
        profile.findViewById(R.id.btn_choose_photo).performClick();
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals("image/*", started.getType());
        deliver(profile, started, png(width, height));
    }

    /** Returns this content to the screen as the gallery's result for the started intent. */
    private static void deliver(Activity profile, Intent started, byte[] content) {
        // The URI carries the content's length, so contents of different lengths get distinct
        // URIs, e.g. two PNGs of different sizes.
        Uri uri = Uri.parse("content://media/photo" + content.length);
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Fails here if the click started a different screen than expected.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap of the given size, compressed to PNG at quality 100.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, byte[]> objects() throws Exception {
        // Maps each storage path to its uploaded bytes, read from a static field through
        // AppTestBase.
        return (Map<String, byte[]>) getStatic(FirebaseStorage.class, "objects");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ImageView image(Activity activity) {
        return activity.findViewById(R.id.img_profile_photo);
    }

    private static void assertSize(int width, int height, Activity activity) {
        // Compared as "WxH" strings so a failure shows both sizes at once.
        Bitmap shown = ((BitmapDrawable) image(activity).getDrawable()).getBitmap();
        assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
    }

    /** Waits for Glide's image in the view (rounded in a RoundedImageView). */
    private static void loaded(View view) {
        // Glide's drawable, or the RoundedDrawable a RoundedImageView wraps it in.
        idleUntil(() -> ((ImageView) view).getDrawable() instanceof GlideDrawable
                || ((ImageView) view).getDrawable() instanceof RoundedDrawable);
    }

    private static boolean logged(String tag, String text) {
        // Matches any entry under the tag that contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }
}
