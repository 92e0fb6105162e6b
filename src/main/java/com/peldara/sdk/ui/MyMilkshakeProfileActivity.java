/*
 * Shows the signed-in user's own profile: username, gender and photo, with a fragment area below
 * them. onCreate checks whether the user already has a photo in Storage. If so, it loads the
 * photo, shows the change-photo button and puts MyGamesFragment in the container. If not, it shows
 * ChoosePhotoFragment. That fragment calls back onChoosePhoto or onTakePhoto, which start a
 * gallery or camera activity. onActivityResult then decodes and shrinks the returned image,
 * displays and uploads it, and switches the reused choosePhotoFragment to its back-to-chat view.
 */
package com.peldara.sdk.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;
import com.jhs.approcketsdk.R;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.model.MilkshakeUser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hosts all the fragments in it's container. Controls the view hierarchy of them.
 */
public class MyMilkshakeProfileActivity extends AppCompatActivity implements ChoosePhotoFragment.Callback {

    public static final String TAG = MyMilkshakeProfileActivity.class.getSimpleName();
    /**
     * The two distinct request codes are how onActivityResult tells a camera result from a gallery
     * result; any other code falls through and nothing is shown.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1123;
    private static final int REQUEST_IMAGE_PICK = 2123;
    private ChoosePhotoFragment choosePhotoFragment;
    private ImageView profileImage;
    private Button changePhotoBtn;
    private MilkShake milkShake;
    private MyGamesFragment myGamesFragment;
    private TextView usernameText;
    private TextView genderText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rocket_profile);

        // Must be set before initViews, which reads the current user's name and gender from this
        // instance.
        milkShake = MilkShake.getInstance();
        initViews();

        // A null reference means the user has no stored photo yet, so the screen opens on the
        // choose-photo page instead of the games list.
        StorageReference reference = milkShake.getUserProfileRef();
        if (reference != null) {
            loadUsersProfileImage(reference);
            changePhotoBtn.setVisibility(View.VISIBLE);
            showMyGamesFragment();
        } else {
            showChoosePhotoFragment();
        }

        milkShake.logEvent(getString(R.string.MyProfileViewed));
    }

    /**
     * Keeps a single MyGamesFragment per activity and commits a replace only when it is not
     * already attached, so repeated calls don't stack duplicate transactions.
     */
    private void showMyGamesFragment() {
        if (myGamesFragment == null) {
            myGamesFragment = new MyGamesFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.my_profile_frame_container, myGamesFragment).commit();
        } else if (!myGamesFragment.isAdded()){
            getSupportFragmentManager().beginTransaction().replace(R.id.my_profile_frame_container, myGamesFragment).commit();
        }
    }

    /**
     * Reuses the cached fragment; if it is already on screen, no transaction is committed and it
     * is just told to switch back to its choose view, which is how the change-photo button reopens
     * it.
     */
    private void showChoosePhotoFragment() {
        if (choosePhotoFragment == null) {
            choosePhotoFragment = new ChoosePhotoFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.my_profile_frame_container, choosePhotoFragment).commit();
        } else if (!choosePhotoFragment.isAdded()){
            getSupportFragmentManager().beginTransaction().replace(R.id.my_profile_frame_container, choosePhotoFragment).commit();
        } else {
            choosePhotoFragment.showChooseView();
        }
    }

    private void loadUsersProfileImage(StorageReference reference) {
        // FirebaseImageLoader lets Glide load the image bytes directly from the Storage reference.
        Glide.with(this).using(new FirebaseImageLoader())
                .load(reference)
                .into(profileImage);
    }

    private void initViews() {
        profileImage = findViewById(R.id.img_profile_photo);

        ImageView backBtn = findViewById(R.id.img_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        changePhotoBtn = findViewById(R.id.btn_change_photo);
        changePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoosePhotoFragment();
            }
        });

        usernameText = findViewById(R.id.my_profile_txt_username);
        usernameText.setText(milkShake.getUser().getUsername());

        genderText = findViewById(R.id.my_profile_txt_gender);
        // Any gender value other than MilkshakeUser.MALE is shown as "Female".
        String gender = milkShake.getUser().getGender().equals(MilkshakeUser.MALE) ? "Male" : "Female";
        // Renders, for example, "(Male edit)" with only the word "edit" underlined.
        genderText.setText(Html.fromHtml(String.format("(%s <u>edit</u>)", gender)));
    }

    @Override
    public void onChoosePhoto() {
        launchImagePickerIntent();
    }

    private void launchImagePickerIntent() {
        // Implicit intent to pick an image
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        // The chosen image's content Uri comes back in onActivityResult under REQUEST_IMAGE_PICK.
        startActivityForResult(intent, REQUEST_IMAGE_PICK);
    }

    @Override
    public void onTakePhoto() {
        // Take picture from camera
        launchTakePictureIntent();
    }

    private void launchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no installed app can handle the capture intent, nothing is started and the tap has
        // no effect.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays null on a cancelled result or an unknown request code, which makes the final
        // display-and-upload block skip.
        Bitmap profileBitmap = null;

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // Without an output Uri, the camera app returns a small thumbnail bitmap in the "data"
            // extra. It is used as is, with no resize.
            profileBitmap = (Bitmap) extras.get("data");
        } else if (requestCode == REQUEST_IMAGE_PICK && resultCode == RESULT_OK) {
            if (data == null) return;
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // Decodes at a quarter of the width and height, or one sixteenth of the pixels,
                // before the resize to at most 400 pixels.
                options.inSampleSize = 4;
                options.inPurgeable = true;
                profileBitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                // Null when the content cannot be decoded; nothing is then shown or uploaded.
                if (profileBitmap != null) {
                    profileBitmap = getResizedBitmap(profileBitmap, 400);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (profileBitmap != null) {
            profileImage.setImageBitmap(profileBitmap);
            milkShake.uploadProfilePhoto(profileBitmap);
            // A screen recreated while the picker was open has not made its choose-photo page yet.
            if (choosePhotoFragment == null) {
                showChoosePhotoFragment();
                // The commit from showChoosePhotoFragment is asynchronous. Running pending
                // transactions applies the replace now, before showBackToChatView is called on the
                // new fragment.
                getSupportFragmentManager().executePendingTransactions();
            }
            choosePhotoFragment.showBackToChatView();
            milkShake.logEvent(getString(R.string.ChangedPhotoSuccess));
        }
    }

    /**
     * Scales so the longer side becomes newSize and keeps the aspect ratio. With newSize 400,
     * 1600x1200 gives ratio 1.333 and 400x300, and 1200x1600 gives ratio 0.75 and 300x400. A
     * square image takes the else branch and becomes 400x400.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newSize) {

        float aspectRatio = bm.getWidth() /
                (float) bm.getHeight();
        int newHeight, newWidth;
        if (aspectRatio > 1) {
            newHeight = (int) (newSize / aspectRatio);
            newWidth = newSize;
        } else {
            newWidth = (int) (newSize * aspectRatio);
            newHeight = newSize;
        }

        return Bitmap.createScaledBitmap(
                bm, newWidth, newHeight, true);
    }
}
