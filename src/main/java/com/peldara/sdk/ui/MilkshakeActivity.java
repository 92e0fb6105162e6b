/*
 * Shows the current user's chat partners, with a toolbar holding their name, picture and a count
 * of listed people. On create it registers with the MilkShake singleton, which calls back with the
 * current user, with known users plus a chat query, or to ask for the gender dialog.
 * createChatListForUser seeds one display per user and listens to the query; each onDataChange
 * merges the chats into those displays, fetches profiles of unknown partners, sorts, and builds a
 * fresh adapter. Choosing a gender stores it on MilkShake and opens the follow-up dialog.
 */
package com.peldara.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jhs.approcketsdk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.MilkshakeListener;
import com.peldara.sdk.MilkshakeReceiver;
import com.peldara.sdk.model.MilkshakeChat;
import com.peldara.sdk.model.MilkshakeUser;
import com.peldara.sdk.ui.dialogs.GenderDialog;
import com.peldara.sdk.ui.dialogs.LetsGoDialog;
import com.peldara.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MilkshakeActivity extends AppCompatActivity implements MilkshakeChatListAdapter.ChatListCallback,
        MilkshakeListener, ValueEventListener, GenderDialog.Listener {

    private static final String TAG = MilkshakeActivity.class.getSimpleName();

    private RecyclerView userList;
    private TextView usernameText;
    private TextView usersOnlineText;
    private RoundedImageView userProfileImage;

    private MilkshakeChatListAdapter chatListAdapter;
    /**
     * One display per chat partner; replaced in createChatListForUser, then updated in place and
     * re-sorted by onDataChange and the profile fetches it starts.
     */
    private List<MilkshakeChatDisplay> mChatDisplays;
    /**
     * Chat query currently listened to; kept so its listener can be removed when it is replaced or
     * the activity is destroyed.
     */
    private Query mChatsRef;
    private MilkShake milkShake;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_rocket);

        initViews();

        milkShake = MilkShake.getInstance();

        // initViews runs first so the view fields are set before any MilkShake callback can touch
        // them.
        milkShake.registerListener(this);
        // The new-message state kept by MilkShake is cleared and the notification with
        // MilkshakeReceiver's ID is cancelled, since the list is now on screen.
        milkShake.clearNewMessage();
        clearNotifications();
    }

    private void clearNotifications() {
        NotificationManagerCompat.from(this).cancel(MilkshakeReceiver.NOTIFICATION_ID);
    }

    private void initViews() {
        userProfileImage = findViewById(R.id.img_profile);
        usernameText = findViewById(R.id.toolbar_username);

        usersOnlineText = findViewById(R.id.toolbar_online_users);
        userList = findViewById(R.id.recycler_user_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        // Reverse layout puts item 0 at the bottom, so the last item of the sorted list shows at
        // the top; scrollToChatlistTop relies on this.
        layoutManager.setReverseLayout(true);

        userList.addItemDecoration(itemDecoration);
        userList.setLayoutManager(layoutManager);

        findViewById(R.id.toolbar_profile_settings)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUserProfileActivity();
                    }
                });

        userProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserProfileActivity();
            }
        });
    }

    private void showUserProfileActivity() {
        startActivity(new Intent(this, MyMilkshakeProfileActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mChatsRef != null) {
            mChatsRef.removeEventListener(this);
        }
    }

    @Override
    public void showGenderDialog() {
        // Shows the dialog with no tag and logs that it was viewed; the answer comes back through
        // onGenderChosen.
        GenderDialog.getInstance().show(getSupportFragmentManager(), null);
        milkShake.logEvent(getString(R.string.ChooseGenderViewed));
    }

    private void showSecondDialog(boolean isMale) {
        LetsGoDialog.getInstance(isMale).show(getSupportFragmentManager(), null);
    }

    @Override
    public void updateCurrentUserUi(MilkshakeUser user) {
        Logger.d(TAG, "updateCurrentUserUi: " + user.getUsername());
        usernameText.setText(user.getUsername());

        // The picture is loaded from MilkShake's profile storage reference only when the user has
        // a profile; otherwise the image view keeps what it shows.
        if (user.hasProfile()) {
            Glide.with(this)
                    .using(new FirebaseImageLoader())
                    .load(milkShake.getUserProfileRef())
                    .into(userProfileImage);
        }
    }

    @Override
    public void createChatListForUser(List<MilkshakeUser> users, Query chatReference) {
        // Each call starts over with one display per given user, without chat data yet.
        mChatDisplays = new ArrayList<>();

        for (MilkshakeUser user : users) {
            mChatDisplays.add(new MilkshakeChatDisplay(user));
        }

        // The old query's listener is removed before switching, so only one query feeds
        // onDataChange.
        if (mChatsRef != null) {
            mChatsRef.removeEventListener(this);
        }
        mChatsRef = chatReference;
        // Firebase calls onDataChange once with the current data after this, and again on every
        // change.
        mChatsRef.addValueEventListener(this);
    }

    /**
     * Merges every chat under the query into mChatDisplays, then rebuilds the adapter even when
     * the snapshot has no children. For example, with displays for users A and B and chats with B
     * and C, B's display gets its last chat and unread flag, while C gets a new display whose
     * profile is fetched and added later.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Update each chat
        if (dataSnapshot.hasChildren()) {
            List<MilkshakeChat> chats = new ArrayList<>(); // all my chats
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                MilkshakeChat chat = snapshot.getValue(MilkshakeChat.class);
                chats.add(chat);
            }

            Logger.d(TAG, "onDataChange: chats: " + chats.size());

            String myUid = milkShake.getUser().getUid();

            // A partner counts as having a new message when their ID is in this set.
            Set<String> senders = milkShake.getSenders();

            for (MilkshakeChat chat : chats) {
                String chatUserId = chat.getChatUserId(myUid);
                boolean isFound = false;
                for (MilkshakeChatDisplay display : mChatDisplays) {
                    if (display.isUser(chatUserId)) {
                        display.setLastChat(chat);
                        display.setNewMessage(senders.contains(chatUserId));
                        isFound = true;
                        break;
                    }
                }

                if (!isFound) {
                    // Built from the chat alone, without the partner's profile, which setChatUser
                    // fills in when the fetch returns.
                    final MilkshakeChatDisplay chatDisplay = new MilkshakeChatDisplay(chat);
                    chatDisplay.setNewMessage(senders.contains(chatUserId));

                    // For an unknown partner, the profile is fetched once. The display is added
                    // only when that fetch returns, which is after the adapter below has been
                    // built, in place of one an earlier fetch added for the same partner. It then
                    // re-sorts and refreshes whatever adapter is current, and the count.
                    milkShake.getUserReference(chatUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            MilkshakeUser chatUser = dataSnapshot.getValue(MilkshakeUser.class);
                            chatDisplay.setChatUser(chatUser);
                            for (MilkshakeChatDisplay display : mChatDisplays) {
                                if (display.isUser(chatUserId)) {
                                    // Removing inside the loop is followed at once by break, so
                                    // iteration never continues over the changed list.
                                    mChatDisplays.remove(display);
                                    break;
                                }
                            }
                            mChatDisplays.add(chatDisplay);

                            Collections.sort(mChatDisplays);
                            chatListAdapter.notifyDataSetChanged();
                            scrollToChatlistTop();
                            setNumberOfUsersOnline(mChatDisplays.size());
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }
            }
        }

        // Sorting uses MilkshakeChatDisplay's own ordering, and a new adapter is created on each
        // data change rather than the old one being updated.
        Collections.sort(mChatDisplays);
        chatListAdapter = new MilkshakeChatListAdapter(mChatDisplays, this);

        userList.setAdapter(chatListAdapter);

        scrollToChatlistTop();
        setNumberOfUsersOnline(mChatDisplays.size());
        milkShake.logEvent(getString(R.string.ChatListViewed));
    }

    private void scrollToChatlistTop() {
        // With the reversed layout the last position is the top row; for 5 items this scrolls to
        // position 4.
        userList.scrollToPosition(chatListAdapter.getItemCount() - 1);
    }

    private void setNumberOfUsersOnline(int count) {
        // Fills the n_people_online format with the count; callers pass the number of chat
        // displays, not a live presence count.
        usersOnlineText.setText(String.format(getString(R.string.n_people_online), count));
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Logger.d(TAG, "onCancelled: " + databaseError.getDetails());
    }

    @Override
    public void onChatUserSelected(MilkshakeUser user) {
        chatListAdapter.notifyDataSetChanged();
        startActivity(MilkshakeChatActivity.getChatIntentForUser(this, user));
    }

    @Override
    public void onGenderChosen(boolean isMale) {
        // The choice is stored first, then the follow-up dialog for that gender opens and the
        // matching click event is logged.
        milkShake.userSetGender(isMale);
        showSecondDialog(isMale);
        milkShake.logEvent(getString(isMale ? R.string.ChooseGenderGuyClicked
                : R.string.ChooseGenderGirlClicked));
    }
}
