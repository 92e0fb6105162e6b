package com.peldara.sdk;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.peldara.sdk.model.MilkshakeChat;
import com.peldara.sdk.model.MilkshakeChatMessage;
import com.peldara.sdk.model.MilkshakeUser;
import com.peldara.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * CLASS: FirebaseDatabaseHolder
 * @DESCRIPTION
 * Helper class to manage Firebase Realtime Database requests and CRUD operations
 *
 */
class FirebaseDatabaseHolder {

    // Logger TAG constant
    private static final String TAG = "FirebaseDatabaseHolder";

    // Reference path for users on Firebase
    private static final String USERS = "users";

    // Reference path for current users chats
    private static final String CHATS = "chats";

    // Reference path for list of appSources on Firebase and users for each appSource
    private static final String APP_SOURCE = "appSource";

    // Reference path for messages for each chatId within Firebase Database
    private static final String MESSAGES = "messages";

    // Key for representing when user was last seen in their chats
    private static final String KEY_LAST_SEEN = "lastSeen";

    // Reference to Firebase Database instance
    private DatabaseReference mDatabase;

    // Callback informed when the current user has been retrieved
    private DatabaseCallback callback;

    /**
     * Constructor
     */
    FirebaseDatabaseHolder(DatabaseCallback callback) {
        this.callback = callback;
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * getCurrentUser(...) - Performs a Firebase Database query for all available information
     * on current user and returns an @MilkshakeUser object through the callback.
     */
    void getCurrentUser(String uid) {
        mDatabase.child(USERS).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue returns null when nothing exists at users/uid; the callback then gets null.
                MilkshakeUser user = dataSnapshot.getValue(MilkshakeUser.class);
                Logger.d(TAG, "onDataChange, getCurrentAppRocketUser: " + (user == null ? null : user.getUsername()));
                callback.onAppRocketUserRetrieved(user);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read is only logged. The callback is not called, so callers get no
                // result either way.
                Logger.d(TAG, "onCancelled: getAppRocketUSer " + databaseError);
            }
        });
    }

    /**
     * updateCurrentUser(...) - Method for updating current user with changes to global chat data
     * or any notable changes to user's information within our application.
     */

    void updateCurrentUser(MilkshakeUser user) {
        // Build out update hash for converted MilkshakeUser updated object, user will be
        // reflected on multiple reference locations.
        Map<String, Object> childUpdates = new HashMap<>();
        // Update user details
        childUpdates.put("/" + USERS + "/" + user.getUid(), user);
        // Update user under appsource id(s)
        for (String key : user.getAppSource().keySet()) {
            childUpdates.put("/" + APP_SOURCE + "/" + key + "/" + user.getUid(), user);
        }
        // Commit database update operation with previously built hash
        Logger.d(TAG, "updateCurrentUser: attempting update for user " + childUpdates);
        // No completion listener is attached, so write failures go unreported.
        mDatabase.updateChildren(childUpdates);
    }

    /**
     * getChatListQueryForApp(...)
     * Creates and returns a query, ordered by last seen, that one can attach a listener to for
     * further monitoring of changes to the list of all users for specific appSource.
     */

    Query getChatListQueryForApp(String appId) {
        DatabaseReference userChatList = mDatabase.child(APP_SOURCE).child(appId);
        // Sorts ascending by lastSeen. Children without lastSeen come first, then the oldest
        // values.
        return userChatList.orderByChild(KEY_LAST_SEEN);
    }

    void getChatList(MilkshakeUser currentUser) {
        // Matches chats whose users/<uid> child is exactly true. The results are only logged.
        Query userQuery = mDatabase.child(CHATS).orderByChild("/users/" + currentUser.getUid()).equalTo(true);
        userQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot chatSnapshot: dataSnapshot.getChildren()){
                    Logger.d(TAG, "getUsersChatListQuery: " + chatSnapshot.getKey());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });

    }

    void addChatMessageWithUser(String userId, MilkshakeChatMessage message) {
        // push keys are ordered by creation time, so messages under one id list in the order they
        // were sent.
        mDatabase.child(MESSAGES).child(userId).push().setValue(message);
    }

    /**
     * createChatId(...) - Creates a new child under the chats reference with newly created
     * chat object. The automatically provided unique chat Id is returned.
     */

    String createChatId(MilkshakeChat chat) {
        // The push key is generated on the client, so getKey works without waiting for setValue to
        // finish.
        DatabaseReference newChat = mDatabase.child(CHATS).push();
        newChat.setValue(chat);
        return newChat.getKey();
    }

    /**
     * getChatRefForUser(...) - Returns the messages reference for the given id.
     */

    DatabaseReference getChatRefForUser(String userId) {
        return mDatabase.child(MESSAGES).child(userId);
    }

    /**
     * HELPER INTERFACE: DatabaseCallback
     */

    interface DatabaseCallback {
        void onAppRocketUserRetrieved(MilkshakeUser user);
    }

}
