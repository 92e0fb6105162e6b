/*
 * Central singleton that signs the user in through Firebase, loads or creates their record, writes
 * it to the users node and to one node per app source, and serves the chat, message and user-list
 * queries the UI needs. initialize must run first with the Application, and getInstance returns
 * null before that. The auth and storage holders call back into it, and results go to two optional
 * listeners: mListener for user and chat-list events, and mUiListener for the button. Events that
 * arrive before a listener registers are kept in fields or prefs and replayed when it registers.
 * Many methods read mCurrentUser, so they need sign-in to have finished.
 */
package com.peldara.sdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jhs.approcketsdk.R;
import com.peldara.sdk.model.MilkshakeChat;
import com.peldara.sdk.model.MilkshakeChatMessage;
import com.peldara.sdk.model.MilkshakeUser;
import com.peldara.sdk.util.LifecycleCallbacks;
import com.peldara.sdk.util.Logger;
import com.peldara.sdk.util.Prefs;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own auth and storage callback, so sign-in and upload results land directly in the
 * methods below.
 */
public class MilkShake implements FirebaseAuthHolder.AuthenticationCallback, FirebaseStorageHolder.StorageCallback {

    private static final String TAG = MilkShake.class.getSimpleName();
    private static final String APP_SOURCE = "appSource";
    private static final String MESSAGES = "messages";
    private static final String CHATS = "chats";
    private static final String USERS = "users";
    private static final String KEY_LAST_UPDATED = "lastUpdated";
    private static final String KEY_LAST_SEEN = "lastSeen";
    private static final String PLACEMENT_IDS = "placementIds";
    private static final String KEY_PLACEMENT_ID = "placementId";
    /**
     * Public mutable static: null or empty until getPlacementId reads it from prefs or
     * retrievePlacementId fetches it from the database.
     */
    public static String PLACEMENT_ID;

    /**
     * Set once by initialize and never cleared.
     */
    private static MilkShake sInstance;

    /**
     * Names this app's node under appSource and prefixes every analytics event name.
     */
    private final String appSourceId;
    private MilkshakeListener mListener;
    private MilkshakeUiListener mUiListener;
    private FirebaseUser mFirebaseUser;
    private MilkshakeUser mCurrentUser;

    private FirebaseDatabase mDatabase;
    private FirebaseStorageHolder mStorageHolder;
    private FirebaseAuthHolder mAuthHolder;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Prefs mPrefs;

    /**
     * Holds a token that arrived before mCurrentUser existed, until a loaded or new user takes it.
     */
    private String mUpdatedNotificationToken;
    /**
     * Remembered so that a UI listener registered after the failure can still be told to hide.
     */
    private boolean authenticationFailed = false;
    /**
     * Pref keys shared with MilkshakeMessagingService, which writes both of them when a push
     * arrives.
     */
    static final String KEY_MESSAGE_SENDERS = "key_senders";
    static final String KEY_BACKGROUND_MESSAGE = "backgroundMessage";

    /**
     * Prefs is set before initFirebase, so it is ready before any auth callback can use it.
     */
    private MilkShake(Context context, String appSourceId) {
        this.appSourceId = appSourceId;
        this.mPrefs = Prefs.getInstance(context);
        initFirebase(context);
    }

    /**
     * Only the first call builds the instance and registers lifecycle callbacks. Later calls are
     * ignored even with another appSourceId, but still throw for a non-Application context.
     */
    public static void initialize(Context context, String appSourceId) {
        checkContext(context);
        if (sInstance == null) {
            sInstance = new MilkShake(context, appSourceId);
            ((Application) context).registerActivityLifecycleCallbacks(new
                    LifecycleCallbacks());
        }
    }

    private static void checkContext(Context context) {
        if (!(context instanceof Application)) {
            throw new RuntimeException("You must use application context to initialize " +
                    "Milkshake sdk");
        }
    }


    /**
     * Null until initialize has run; the services in this package call it directly.
     */
    public static MilkShake getInstance() {
        return sInstance;
    }

    /**
     * Builds Firebase options from four string resources, then creates the database, storage, auth
     * and analytics handles that the rest of the class uses.
     */
    private void initFirebase(Context context) {
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                .setApplicationId(context.getString(R.string.app_id))
                .setApiKey(context.getString(R.string.api_key))
                .setDatabaseUrl(context.getString(R.string.database_url))
                .setStorageBucket(context.getString(R.string.storage_bucket_url));

        FirebaseApp.initializeApp(context, builder.build());

        mDatabase = FirebaseDatabase.getInstance();
        // Persistence is switched on right after getInstance and before any reference is made,
        // which Firebase requires.
        mDatabase.setPersistenceEnabled(true);
        // Upload results come back through onProfileUpload.
        mStorageHolder = new FirebaseStorageHolder(this);
        // Sign-in results come back through onUserSignedIn, onNewUserSignedIn or
        // onAuthenticationFailed.
        mAuthHolder = new FirebaseAuthHolder(context, this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /*
    Register the listener so that the SDK can notify of MilkshakeUser-specific events
     */
    public void registerListener(final MilkshakeListener listener) {
        // With no user loaded yet, nothing is replayed; the sign-in callbacks drive the listener
        // once the user arrives.
        mListener = listener;

        if (mCurrentUser != null) {
            mListener.updateCurrentUserUi(mCurrentUser);

            if (mCurrentUser.getGender() == null) {
                mListener.showGenderDialog();
            } else {
                loadUsersListForChats();
            }
        }
    }

    /*
    Register the listener, so that the SDK can notify events of MilkshakeUiListener
     */
    public void registerUiListener(MilkshakeUiListener uiListener) {
        // Replays state that arrived before any UI listener existed. A failed sign-in hides the
        // button, and a stored background-message flag shows the new-message state. Without a
        // stored flag there is no message to show.
        mUiListener = uiListener;

        if (authenticationFailed) {
            /*
            Authentication failed prior to this, so we can hide the Milkshake button
             */
            mUiListener.hide();
        } else {
            if (mPrefs.getBoolean(KEY_BACKGROUND_MESSAGE, false)) {
                // we have a new message
                mUiListener.onNewMessage();
            }
        }
    }

    /**
     * After this, onNewMessage is skipped in the foreground, and only a background push sets the
     * stored flag.
     */
    public void unregisterUiListener() {
        mUiListener = null;
    }

    /*
    Notify that a new push message has been received
     */
    public void notifyNewMessageReceived() {
        // The chat list reloads only when a listener exists, because the load reports its result
        // to mListener, and only for a loaded user with a gender, which the load reads.
        if (mUiListener != null) {
            mUiListener.onNewMessage();
        }

        if (mListener != null && mCurrentUser != null && mCurrentUser.getGender() != null) {
            loadUsersListForChats();
        }
    }

    /*
    Reset the value that indicates that a new message has been received
     */
    public void clearNewMessage() {
        // Clears the flag that registerUiListener reads.
        mPrefs.putBoolean(KEY_BACKGROUND_MESSAGE, false);
    }

    public MilkshakeUser getUser() {
        return mCurrentUser;
    }

    /*
    Complete database reference  for users
    */
    public DatabaseReference getUserReference(String uid) {
        // Path users/<uid>.
        return mDatabase.getReference()
                .child(USERS)
                .child(uid);
    }

    public FirebaseStorage getStorage() {
        return mStorageHolder.getStorage();
    }

    /*
    Complete storage reference for photos
    */
    public StorageReference getProfileReference(String profileId) {
        // profileId is used as a path from the storage root.
        return mStorageHolder.getStorage().getReference(profileId);
    }

    public DatabaseReference getDatabaseReference() {
        return mDatabase.getReference();
    }

    public StorageReference getUserProfileRef() {
        // Returns null when the user has no profile path. Needs mCurrentUser to be loaded.
        return mCurrentUser.getProfile() == null ? null : mStorageHolder.getReference
                (mCurrentUser.getProfile());
    }

    public void uploadProfilePhoto(Bitmap photo) {
        // Runs asynchronously; the result arrives in onProfileUpload.
        mStorageHolder.uploadProfilePhotoForUser(photo);
    }

    /**
     * Order: the local object is updated first, so the UI and the database write both see the new
     * profile.
     */
    private void updateUserProfileImage(String profileUrl) {
        mCurrentUser.setProfile(profileUrl);
        mListener.updateCurrentUserUi(mCurrentUser);
        updateCurrentUser();
    }

    /**
     * Before a user is loaded the token waits in mUpdatedNotificationToken, which
     * onNewUserSignedIn and onAppRocketUserRetrieved copy into the user.
     */
    void updateNotificationToken(String token) {
        if (mCurrentUser != null) {
            mCurrentUser.setNotificationToken(token);
            updateCurrentUser();
        } else {
            // Kept until the current user is loaded
            mUpdatedNotificationToken = token;
        }
    }

    /**
     * Reads the 500 users with the highest lastSeen once. Firebase returns them in ascending
     * order, so they are reversed to put the most recent first: lastSeen 100, 200, 300 becomes
     * 300, 200, 100. Needs mCurrentUser with a gender and a non-null mListener.
     */
    void loadUsersListForChats() {
        getChatListQuery(false).orderByChild(KEY_LAST_SEEN)
                .limitToLast(500)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<MilkshakeUser> users = new ArrayList<>();

                        for (final DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                            try {
                                // getValue throws DatabaseException when a record can't map to
                                // MilkshakeUser; that record is logged and skipped, and the rest
                                // still load.
                                MilkshakeUser user = userSnapshot.getValue(MilkshakeUser.class);
                                if (isValidUser(user) && isOppositeGender(mCurrentUser.getGender
                                        (), user.getGender())) {
                                    users.add(user);
                                }
                            } catch (DatabaseException ex) {
                                Logger.d(TAG, "loadUsersListForChats, user '" + userSnapshot.getKey() + "' corrupted");
                            }
                        }
                        if (!users.isEmpty()) {
                            Collections.reverse(users);
                        }
                        // Called even when no user passes the filters, together with the query for
                        // the current user's own chats.
                        mListener.createChatListForUser(users, getUsersChatListQuery());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On error only a log line is written, and mListener is not called.
                        Log.d(TAG, "loadUsersListForChats: " + databaseError);
                    }
                });
    }

    private boolean isOppositeGender(String currentUserGender, String senderUserGender) {
        // Any gender string that differs counts as opposite, compared as exact strings.
        return !currentUserGender.equals(senderUserGender);
    }

    private boolean isValidUser(MilkshakeUser user) {
        // Excludes the current user, matched by username, and anyone without a profile.
        return notCurrentUser(user) && user.hasProfile();
    }

    private boolean notCurrentUser(MilkshakeUser user) {
        return !mCurrentUser.getUsername().equals(user.getUsername());
    }

    public Set<String> getSenders() {
        // Uids that MilkshakeMessagingService recorded, one per incoming push.
        return mPrefs.getStringSet(KEY_MESSAGE_SENDERS);
    }

    public void removeFromSenders(String uid) {
        Set<String> senders = getSenders();
        // Writes back only when the uid was present.
        if (senders.contains(uid)) {
            senders.remove(uid);
            mPrefs.putStringSet(KEY_MESSAGE_SENDERS, senders);
        }
    }

    public void logEvent(String event) {
        if (mFirebaseAnalytics != null) {
            // Event name is appSourceId followed by event, so "abc" and "Open" give "abcOpen".
            // Nothing is logged while analytics is null.
            String eventName = appSourceId.concat(event);
            mFirebaseAnalytics.logEvent(eventName, null);
        }
    }

    /**
     * Existing account: the stored record is loaded, and onAppRocketUserRetrieved continues from
     * there (onNewUserSignedIn when no record is stored).
     */
    @Override
    public void onUserSignedIn(FirebaseUser firebaseUser) {
        mFirebaseUser = firebaseUser;
        // Loads users/<uid>, which then leads to onAppRocketUserRetrieved or onNewUserSignedIn.
        getCurrentAppRocketUser();
    }

    @Override
    public void onNewUserSignedIn(FirebaseUser firebaseUser) {
        mFirebaseUser = firebaseUser;

        // A new record built from the auth uid and display name and tagged with this app source.
        mCurrentUser = new MilkshakeUser(firebaseUser.getUid(),
                firebaseUser.getDisplayName(),
                appSourceId);

        // The pending token is copied but not cleared here, unlike in onAppRocketUserRetrieved.
        if (mUpdatedNotificationToken != null) {
            mCurrentUser.setNotificationToken(mUpdatedNotificationToken);
        }

        // Written before the listener is told, so the record exists in the database right after
        // sign-in.
        updateCurrentUser();

        if (mListener != null) {
            mListener.showGenderDialog();
            mListener.updateCurrentUserUi(mCurrentUser);
        }

        getPlacementId();
    }

    /**
     * The cached pref is used first, and the database is read only when it is null or empty.
     */
    private void getPlacementId() {
        PLACEMENT_ID = mPrefs.getString(KEY_PLACEMENT_ID);
        Logger.d(TAG, "getPlacementId: " + PLACEMENT_ID);
        if (TextUtils.isEmpty(PLACEMENT_ID)) {
            retrievePlacementId();
        }
    }


    private void retrievePlacementId() {
        // Reads placementIds/<appSourceId> once. The value must be a string for the cast, and it
        // is cached in prefs for later launches.
        getDatabaseReference().child(PLACEMENT_IDS).child(appSourceId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                PLACEMENT_ID = (String) dataSnapshot.getValue();
                Logger.d(TAG, "onNewUserSignedIn, placementId: " + PLACEMENT_ID);
                mPrefs.putString(KEY_PLACEMENT_ID, PLACEMENT_ID);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onAuthenticationFailed() {
        if (mUiListener != null) {
            mUiListener.hide();
        }
        Log.d(TAG, "onAuthenticationFailed, hiding button");
        authenticationFailed = true;
    }

    private boolean isUserMale(MilkshakeUser user) {
        return MilkshakeUser.MALE.equals(user.getGender());
    }

    /**
     * Order: add this app source, apply any pending token, update the listener, stamp lastSeen,
     * write, then resolve the placement id. Because the write comes after the first two steps, the
     * new app source node and token are saved with the record.
     */
    void onAppRocketUserRetrieved(final MilkshakeUser user) {
        Log.d(TAG, "onAppRocketUserRetrieved: " + user.getUsername());
        mCurrentUser = user;

        /* If this app source is not found we add it */
        if (!mCurrentUser.hasThisAppSource(appSourceId)) {
            mCurrentUser.addAppSource(appSourceId);
        }

        if (mUpdatedNotificationToken != null) {
            mCurrentUser.setNotificationToken(mUpdatedNotificationToken);
            mUpdatedNotificationToken = null;
        }

        if (mListener != null) {
            mListener.updateCurrentUserUi(user);
            if (user.getGender() == null) {
                mListener.showGenderDialog();
            } else {
                loadUsersListForChats();
            }
        }

        // lastSeen is set just before the write, and it is the field loadUsersListForChats orders
        // users by.
        setLastSeenForCurrentUser();
        updateCurrentUser();
        getPlacementId();
    }


    /**
     * Needs mCurrentUser to be loaded. The gender is saved first, then the chat list loads because
     * the opposite-gender filter now has a value.
     */
    public void userSetGender(final boolean isMale) {
        mCurrentUser.setGender(isMale ? MilkshakeUser.MALE : MilkshakeUser.FEMALE);
        updateCurrentUser();
        loadUsersListForChats();
    }

    private void setLastSeenForCurrentUser() {
        // Wall-clock milliseconds.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        mCurrentUser.setLastSeen(currentTime);
    }

    /**
     * Needs mFirebaseUser to be set. keepSynced keeps this user's node cached and up to date
     * locally while the single read is answered.
     */
    void getCurrentAppRocketUser() {
        final DatabaseReference userRef = mDatabase.getReference().child(USERS).child(mFirebaseUser
                .getUid());
        userRef.keepSynced(true);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MilkshakeUser user = dataSnapshot.getValue(MilkshakeUser.class);
                // An account without a stored record is set up as a new user.
                if (user == null) {
                    onNewUserSignedIn(mFirebaseUser);
                } else {
                    onAppRocketUserRetrieved(user);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Logger.d(TAG, "onCancelled: getAppRocketUSer " + databaseError);
            }
        });
    }

    void updateCurrentUser() {
        // One multi-path update writes the user to users/<uid> and to appSource/<id>/<uid> for
        // every source the user has. With sources a and b, the paths are /users/u1,
        // /appSource/a/u1 and /appSource/b/u1, applied in a single updateChildren call.
        Map<String, Object> updates = new HashMap<>();
        updates.put("/users/" + mCurrentUser.getUid(), mCurrentUser);

        /* We save the user data in all app sources */
        for (String appSourceId : mCurrentUser.getAppSource().keySet()) {
            updates.put("/" + APP_SOURCE + "/" + appSourceId + "/" + mCurrentUser.getUid(),
                    mCurrentUser);
        }
        Logger.d(TAG, "updateCurrentUser: attempting update for user " + updates);
        getDatabaseReference().updateChildren(updates);
    }

    @Override
    public void onProfileUpload(String image) {
        // A null image means the upload gave no path; it is only logged and the user is left
        // unchanged.
        if (image != null) {
            updateUserProfileImage(image);
        } else {
            Logger.d(TAG, "onProfileUpload: error");
        }
    }

    public void sendChatMessageToUser(MilkshakeChatMessage message) {
        // The chat id comes from the receiver, so both sides of a conversation map to the same
        // node.
        final MilkshakeChat chat = new MilkshakeChat(message);
        final String chatId = getChatIdForChat(chat.getReceiver());

        // Set before the push so the stored message carries the sender's username.
        message.setSenderUsername(mCurrentUser.getUsername());
        addChatMessageWithUser(chatId, message);

        // setValue replaces the whole chats/<chatId> node with the chat built from this latest
        // message.
        getDatabaseReference().child(CHATS).child(chatId)
                .setValue(chat);
    }

    /*
    Either the users of the current app source or all users
     */
    public Query getChatListQuery(boolean isAppSource) {
        // true reads appSource/<appSourceId>; false reads the users node of all apps.
        if (isAppSource) {
            return getDatabaseReference().child(APP_SOURCE).child(appSourceId);
        }
        return getDatabaseReference().child(USERS);
    }

    /*
    Query for the chats the current user takes part in
     */
    public Query getUsersChatListQuery() {
        // Matches chats whose users/<uid> child is exactly true.
        return getDatabaseReference()
                .child(CHATS)
                .orderByChild("/" + USERS + "/" + mCurrentUser.getUid())
                .equalTo(true);
    }

    void addChatMessageWithUser(String chatId, final MilkshakeChatMessage message) {
        // push() adds a new child with a unique, time-ordered key, so messages keep their sending
        // order.
        getDatabaseReference()
                .child(MESSAGES)
                .child(chatId)
                .push()
                .setValue(message);
    }

    // Returns the MD5 of both user ids, ordered so both users get the same chat id
    private String getChatIdForChat(String otherUser) {
        String id;

        // Sorting puts the smaller uid first: with uids "b" and "a", either user gets "ab".
        if (mCurrentUser.getUid().compareTo(otherUser) < 0) {
            id = mCurrentUser.getUid() + otherUser;
        } else {
            id = otherUser + mCurrentUser.getUid();
        }

        Logger.d(TAG, "getChatIdForChat: chatId = " + id);

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // Hashes the bytes of the joined ids in the platform's default charset.
            digest.update(id.getBytes());

            //converting byte array to Hexadecimal String
            id = new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "getChatIdForChat: chatId MD5 = " + id);

        return id;
    }

    /*
    Messages are stored in their own, dedicated database node, separate from
    the chats that display in the chat list.
    */
    public DatabaseReference getMessagesRefForChat(String otherUserId) {
        // Uses the same id as sendChatMessageToUser, so this reads the messages that were pushed
        // there.
        String chatId = getChatIdForChat(otherUserId);
        return getDatabaseReference()
                .child(MESSAGES)
                .child(chatId);
    }

    /*
    Returns the current user's chat list
     */
    public Query getChatsQueryForCurrentUser() {
        // Path users/<uid>/chats.
        return getDatabaseReference().child(USERS).child(mCurrentUser.getUid()).child(CHATS);
    }

    public DatabaseReference getChatRef() {
        return getDatabaseReference().child(CHATS);
    }
}
