/*
 * Shows another user's profile, passed in as a Parcelable extra. getIntentForUser builds the
 * launching intent. onCreate reads the user back from it before initViews, which uses it to load
 * the Storage photo if the user has one and to write a greeting. The lower container always gets a
 * new UsersGamesFragment, and each open is logged as an analytics event.
 */
package com.peldara.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.jhs.approcketsdk.R;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.model.MilkshakeUser;

public class UsersMilkshakeProfileActivity extends AppCompatActivity {


    private static final String EXTRA_USER = "extraUser";
    private MilkshakeUser appRocketUser;
    private MilkShake milkShake;
    private ImageView profileImage;
    private TextView usernameText;

    private UsersGamesFragment usersGamesFragment;

    /**
     * The activity expects to be started with this intent, since initViews reads the user stored
     * under EXTRA_USER.
     */
    public static Intent getIntentForUser(Activity activity, MilkshakeUser milkshakeUser) {
        Intent i = new Intent(activity, UsersMilkshakeProfileActivity.class);
        i.putExtra(EXTRA_USER, milkshakeUser);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_app_rocket_profile);
        milkShake = MilkShake.getInstance();

        // The user must be read here, before initViews, because initViews dereferences it at once.
        if (getIntent().getExtras() != null) {
            appRocketUser = getIntent().getExtras().getParcelable(EXTRA_USER);
        }

        initViews();

        usersGamesFragment = new UsersGamesFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.my_profile_frame_container, usersGamesFragment).commit();

        milkShake.logEvent(getString(R.string.OtherUserProfileViewed));

    }

    private void initViews() {
        profileImage = findViewById(R.id.img_profile_photo);

        // Users without a stored profile keep whatever image the layout gives img_profile_photo by
        // default.
        if (appRocketUser.hasProfile()) {
            Glide.with(profileImage.getContext())
                    .using(new FirebaseImageLoader())
                    .load(milkShake.getProfileReference(appRocketUser.getProfile()))
                    .into(profileImage);
        }

        ImageView backBtn = findViewById(R.id.img_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        usernameText = findViewById(R.id.my_profile_txt_username);
        String gender = appRocketUser.getGender().equals(MilkshakeUser.MALE) ? "boy" : "girl";
        usernameText.setText(Html.fromHtml(String.format("%1$s, I'm a %2$s", appRocketUser.getUsername(), gender)));
    }
}
