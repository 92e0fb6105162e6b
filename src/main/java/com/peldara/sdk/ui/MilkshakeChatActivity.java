/*
 * Shows a one-to-one chat between the signed-in user and another user, who arrives in the
 * launching intent either as a parcelable or, for push launches, as a byte array. onCreate
 * resolves that user, builds the toolbar and input views, clears the message notification, and
 * attaches a Firebase-backed adapter whose listening follows onStart and onStop. A native ad box
 * may slide up at the bottom, and declining it opens a decline dialog whose answers come back
 * through the Listener callbacks. Sending is allowed only once the current user has a profile
 * photo, and most user actions are logged as events.
 */
package com.peldara.sdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.jhs.approcketsdk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.MilkshakePushHelper;
import com.peldara.sdk.MilkshakeReceiver;
import com.peldara.sdk.ads.AppNextChatAds;
import com.peldara.sdk.ads.ChatNativeAdBinder;
import com.peldara.sdk.ads.LoadListener;
import com.peldara.sdk.model.MilkshakeChatMessage;
import com.peldara.sdk.model.MilkshakeUser;
import com.peldara.sdk.ui.dialogs.DeclineDialog;
import com.peldara.sdk.util.AndroidUtils;
import com.peldara.sdk.util.Logger;
import com.peldara.sdk.util.Prefs;

import java.util.Calendar;
import java.util.List;

public class MilkshakeChatActivity extends AppCompatActivity
        implements DeclineDialog.Listener, LoadListener<ChatNativeAdBinder> {

    private static final String TAG = "MilkshakeChatActivity";
    /**
     * Holds a parcelable user for in-app launches; onCreate reads this key first.
     */
    private static final String EXTRA_USER = "user";
    /**
     * Holds the user as a byte array for push launches; onCreate falls back to it only when the
     * parcelable extra is missing, and that fallback marks the chat as opened from a push.
     */
    private static final String EXTRA_PUSH_USER = "push_user";
    /**
     * Preference key for the chat-open counter read and written by shouldShowAd.
     */
    private static final String KEY_AD_COUNT = "key_ad_count";
    /**
     * Counter value at which an ad is due: with 2, the stored count runs 0, 1, 2 and the open that
     * finds 2 shows the ad.
     */
    private static final int AD_COUNT = 2;

    private EditText mChatMessage;
    private RecyclerView mChatView;
    private FirebaseRecyclerAdapter<MilkshakeChatMessage, ChatMessageViewHolder> adapter;
    private MilkshakeUser currentUser;
    private MilkshakeUser chatUser;

    private Button sendButton;

    private MilkShake milkShake;
    /**
     * Set in onCreate when the user came from the push extra; such opens load ads without touching
     * the counter.
     */
    private boolean chatOpenedFromPush = false;
    private AppNextChatAds appNextChatAds;
    private View adView;
    /**
     * Set only by setupAd when an ad exists; onDialogAccept relies on it, which holds because the
     * decline dialog is opened only from that ad's decline callback.
     */
    private ChatNativeAdBinder adBinder;
    private DeclineDialog declineDialog;
    private MilkshakePushHelper pushHelper;

    public static Intent getChatIntentForUser(Context context, MilkshakeUser user) {
        Intent intent = new Intent(context, MilkshakeChatActivity.class);
        intent.putExtra(EXTRA_USER, user);
        return intent;
    }


    /**
     * Puts the user under a different key and as bytes, so onCreate can tell a push launch from an
     * in-app one.
     */
    public static Intent getPushIntentForUser(Context context, MilkshakeUser user) {
        Intent intent = new Intent(context, MilkshakeChatActivity.class);
        intent.putExtra(EXTRA_PUSH_USER, AndroidUtils.toByteArray(user));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_rocket_chat);
        milkShake = MilkShake.getInstance();
        currentUser = milkShake.getUser();
        pushHelper = new MilkshakePushHelper(this);

        appNextChatAds = AppNextChatAds.getInstance(this, this);

        // The parcelable extra wins; a null here means the intent was built by
        // getPushIntentForUser.
        chatUser = getIntent().getParcelableExtra(EXTRA_USER);
        if (chatUser == null) {
            chatOpenedFromPush = true;
            chatUser = AndroidUtils.toParcelable(getIntent().getByteArrayExtra(EXTRA_PUSH_USER), MilkshakeUser.CREATOR);
        }

        // initViews must run before loadChat, because loadChat sets its adapter on the
        // RecyclerView that setupChat looks up, and both need chatUser resolved above.
        initViews();
        clearNotifications();
        loadChat();
        // The || short-circuits, so a push open loads ads without calling shouldShowAd and leaves
        // its counter unchanged.
        if (chatOpenedFromPush || shouldShowAd()) {
            appNextChatAds.loadAds();
        }
        //user just started chatting, clear from senders
        milkShake.removeFromSenders(chatUser.getUid());
        milkShake.logEvent(getString(R.string.ChatOpened));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the AppNextChatAds.getInstance call made in onCreate.
        appNextChatAds.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Uses the adapter built by loadChat, if any. Listening starts here and stops in onStop,
        // so updates only arrive between the two.
        if (adapter != null) {
            adapter.startListening();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.stopListening();
        }
    }

    /**
     * Use an in app counter to track the number of chats
     * the user has opened. Every third chat opened shows the
     * AppNext native ads.
     */
    private boolean shouldShowAd() {
        Prefs prefs = Prefs.getInstance(this);
        // With the stored count at 2 this returns true and stores 0; at 0 or 1 it stores the next
        // value and returns false, so successive opens go false, false, true.
        int count = prefs.getInt(KEY_AD_COUNT);
        //check to see if we should show an ad
        if (count == AD_COUNT) {
            //reset the count and show an ad
            prefs.putInt(KEY_AD_COUNT, 0);
            return true;
        } else {
            //increment the count, don't show the ad
            prefs.putInt(KEY_AD_COUNT, ++count);
            return false;
        }
    }

    private void initViews() {
        setupToolbar();
        setupChat();
    }

    /**
     * The toolbar back arrow also routes here, so the same rules apply to it: while the ad box is
     * visible back does nothing, and with the decline dialog showing the press counts as a decline
     * before the activity closes.
     */
    @Override
    public void onBackPressed() {
        // in case the ad is showing - handle differently
        if(isLetsPlayAdVisible()) {
            return; // Don't do anything when back is pressed !!
        } else if (isDeclineDialogVisible()) {
            //back press same as decline
            onDialogDeclined();
        }
        super.onBackPressed();
    }

    private boolean isLetsPlayAdVisible() {
        // Before any ads load adView is null and this is false; afterwards it follows the
        // visibility set by setupAd and the ad callbacks.
        return adView != null && adView.getVisibility() == View.VISIBLE;
    }


    private boolean isDeclineDialogVisible() {
        return declineDialog != null && declineDialog.isVisible();
    }

    private void setupToolbar() {
        RoundedImageView profileImageView = findViewById(R.id.toolbar_chat_profile);
        // Users without a profile keep the layout's default image and no Glide load is started.
        if (chatUser.hasProfile()) {
            Glide.with(this).using(new FirebaseImageLoader())
                    .load(milkShake.getProfileReference(chatUser.getProfile()))
                    .into(profileImageView);
        }
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUsersProfileActivity();
            }
        });

        TextView username = findViewById(R.id.toolbar_chat_username);
        username.setText(chatUser.getUsername());

        ImageView button = findViewById(R.id.toolbar_chat_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void clearNotifications() {
        // The user is now reading the chat, so the message notification posted under the
        // receiver's fixed id is removed.
        NotificationManagerCompat.from(this).cancel(MilkshakeReceiver.NOTIFICATION_ID);
    }

    private void launchUsersProfileActivity() {
        startActivity(UsersMilkshakeProfileActivity.getIntentForUser(this, chatUser));
    }

    private void setupChat() {
        mChatView = findViewById(R.id.recycler_chat_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mChatView.setLayoutManager(layoutManager);

        mChatMessage = findViewById(R.id.edit_chat_message);
        mChatMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty here, matching the trim done before
                // sending.
                if (s.toString().trim().length() > 0) {
                    sendButton.setTextColor(getResources().getColor(R.color.milkshake_blue));
                } else {
                    sendButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }
            }
        });

        sendButton = findViewById(R.id.btn_message_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a profile photo nothing is sent and the typed text stays in the box; the
                // dialog leads to the user's own profile screen.
                if (!currentUser.hasProfile()) {
                    showProfilePhotoDialog();
                } else {
                    String message = mChatMessage.getText().toString().trim();
                    if (!TextUtils.isEmpty(message)) {
                        // Cleared before sending, so a quick second tap finds an empty box and
                        // sends nothing.
                        mChatMessage.getText().clear();
                        sendChatMessage(message);
                    }
                }
            }
        });
    }

    @Override
    public void onAdsLoaded(List<ChatNativeAdBinder> ads) {
        setupAd();
    }

    /**
     * Sets up the Native Ads Chat Box
     */
    private void setupAd() {
        adView = findViewById(R.id.layout_ad_placeholder);
        adBinder = appNextChatAds.getNativeAd();
        // With no ad available the placeholder is hidden and no viewed event is logged.
        if (adBinder == null) {
            adView.setVisibility(View.GONE);
            return;
        }
        // Both callbacks hide the box, which also ends the back-press block in onBackPressed.
        adBinder.bindToView(adView, chatUser.getUsername(), new ChatNativeAdBinder.ChatAdListener() {
            @Override
            public void onAdAccept() {
                adView.setVisibility(View.GONE);
                milkShake.logEvent(getString(R.string.PlayWithMeAdViewed));
            }

            @Override
            public void onAdDecline() {
                adView.setVisibility(View.GONE);
                showAdDeclineDialog();
                milkShake.logEvent(getString(R.string.PlayWithMeAdDeclineClicked));
            }
        });

        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        adView.startAnimation(slideUp);
        milkShake.logEvent(getString(R.string.PlayWithMeAdViewed));
    }

    private void showAdDeclineDialog() {
        declineDialog = DeclineDialog.getInstance(chatUser.getUsername(), chatUser.getProfile());
        declineDialog.show(getSupportFragmentManager(), null);
        milkShake.logEvent(getString(R.string.IsSadViewed));
    }


    private void showProfilePhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.set_profile_photo);
        builder.setMessage(R.string.upload_profile_photo_message);
        // The dialog has only a neutral button, which opens the user's own profile screen;
        // dismissing it does nothing more.
        builder.setNeutralButton(R.string.ok_add_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(MilkshakeChatActivity.this, MyMilkshakeProfileActivity.class));
            }
        });
        builder.show();
        milkShake.logEvent(getString(R.string.AddProfilePhotoViewed));
    }

    private void sendChatMessage(String message) {
        // The timestamp comes from the device clock at the moment of sending.
        MilkshakeChatMessage chatMessage = new MilkshakeChatMessage(
                currentUser.getUid(), chatUser.getUid(), message, Calendar.getInstance().getTimeInMillis());
        milkShake.sendChatMessageToUser(chatMessage);
        // A null adapter means loadChat found no reference when the screen opened. Try again after
        // sending, since the chat may have one now, and listen as onStart would have.
        if (adapter == null) {
            loadChat();
            if (adapter != null) {
                adapter.startListening();
            }
        }
        milkShake.logEvent(getString(R.string.MessageSent));
    }

    private void loadChat() {
        // A null reference leaves adapter null, which onStart, onStop and sendChatMessage each
        // check before use.
        DatabaseReference reference = milkShake.getMessagesRefForChat(chatUser.getUid());
        if (reference == null) {
            Logger.d(TAG, "loadChat: chat reference is null");
            return;
        }

        FirebaseRecyclerOptions<MilkshakeChatMessage> options =
                new FirebaseRecyclerOptions.Builder<MilkshakeChatMessage>()
                        .setQuery(reference, MilkshakeChatMessage.class).build();

        adapter = new FirebaseRecyclerAdapter<MilkshakeChatMessage, ChatMessageViewHolder>(options) {
            @NonNull
            @Override
            public ChatMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat, parent, false);
                return new ChatMessageViewHolder(view);
            }

            @Override
            public void onDataChanged() {
                super.onDataChanged();
                Logger.d(TAG, "onDataChanged");
                // Jumps to the newest row on each data change, so incoming and just-sent messages
                // stay in view.
                mChatView.scrollToPosition(adapter.getItemCount() - 1);
            }

            @Override
            protected void onBindViewHolder(@NonNull ChatMessageViewHolder holder, int position, @NonNull MilkshakeChatMessage model) {
                // The boolean tells the holder whether the signed-in user sent this message, by
                // comparing uids.
                holder.setMessage(model.getMessage(), currentUser.getUid().equals(model.getSender()));
            }

            @Override
            public void onError(@NonNull DatabaseError error) {
                super.onError(error);
                Logger.d(TAG, "loadChat error: " + error.getDetails());
            }
        };
        mChatView.setAdapter(adapter);
    }

    /**
     * Reached only through the dialog opened by the ad's decline callback, so adBinder is set;
     * accepting counts as a click on that ad.
     */
    @Override
    public void onDialogAccept() {
        adBinder.adClick();
        milkShake.logEvent(getString(R.string.IsSadAcceptClicked));
    }

    /**
     * Called by the dialog and also by onBackPressed while the dialog shows, so a back press
     * triggers the same decline push.
     */
    @Override
    public void onDialogDeclined() {
        pushHelper.initDeclinePush(chatUser);
        milkShake.logEvent(getString(R.string.IsSadDeclineClicked));
    }
}
