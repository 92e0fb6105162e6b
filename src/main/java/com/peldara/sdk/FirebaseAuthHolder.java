package com.peldara.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.peldara.sdk.tasks.GetAdvertisingIdTask;
import com.peldara.sdk.tasks.GetFirebaseCustomTokenTask;
import com.peldara.sdk.tasks.TaskResult;
import com.peldara.sdk.util.Logger;
import com.peldara.sdk.util.RandomUsernameGenerator;

/**
 * CLASS: FirebaseAuthHolder
 * @DESCRIPTION
 * Helper class to manage Firebase Auth operations. Retrieves a custom token for Firebase auth
 * using the device's advertising id, and then signs in the user to Firebase with the
 * returned token.
 */

class FirebaseAuthHolder {
    
    // Logger TAG
    static final String TAG = "FirebaseAuthHolder";
    
    // Reference to Firebase Auth instance
    private FirebaseAuth mFireAuth;
    
    // Reference to the current Firebase user after Firebase Auth occurs
    private FirebaseUser mUser;

    // Reference to Application context.
    private Context context;

    // Callback informed when the Firebase auth flow has finished.
    private AuthenticationCallback callback;

    /**
     * The auth flow starts from the constructor. With a cached user, the callback runs before the
     * constructor returns.
     */
    public FirebaseAuthHolder(Context context, AuthenticationCallback callback) {
        this.context = context;
        this.callback = callback;
        mFireAuth = FirebaseAuth.getInstance();
        // Only a null current user triggers the advertising-id, custom-token and sign-in chain.
        // Any existing session is reused as is.
        mUser = mFireAuth.getCurrentUser();
        if (mUser != null) {
            // already auth'd previously
            callback.onUserSignedIn(mUser);
        } else {
            // no signed in user yet, proceed with auth flow
            getAdvertisingIdForCustomAuthServer();
        }
    }

    /**
     * private methods
     *
     * The general flow of the auth process:
     *
     * Scenario 1: No Firebase user is signed in yet
     *      - Retrieving Advertising ID for authentication with our custom auth server.
     *      - With the returned id request a Firebase Auth Custom Token.
     *      - Once we have the returned token, we use that token to perform the Firebase Auth.
     *      - Once auth occurs, a new user gets a random username assigned as display name.
     *
     * Scenario 2: A Firebase user is already signed in
     *      - We don't need to do another auth flow for Firebase and can simply return the auth'd
     *      Firebase user.
     *
     */

    private void getAdvertisingIdForCustomAuthServer() {
        // The advertising id arrives asynchronously. A null result is the only failure signal this
        // step checks.
        new GetAdvertisingIdTask(new TaskResult<String>() {
            @Override
            public void onAsyncResult(String result) {
                if (result != null) {
                    Logger.d(TAG, "getAdvertisingIdForCustomAuthServer: id retrieved");
                    getCustomTokenForFirebase(result);
                } else {
                    Logger.e(TAG, "getAdvertisingIdForCustomAuthServer: error retrieving id");
                    callback.onAuthenticationFailed();
                }
            }
        }).execute(context);
    }

    /**
     * Runs only after a non-null advertising id. A null token ends the flow with
     * onAuthenticationFailed, like every other failed step.
     */
    private void getCustomTokenForFirebase(String advertisingId) {
        new GetFirebaseCustomTokenTask(new TaskResult<String>() {
            @Override
            public void onAsyncResult(String result) {
                if (result != null) {
                    Logger.d(TAG, "getCustomTokenForFirebase: token retrieved");
                    firebaseCustomAuthenticationWithToken(result);
                } else {
                    Logger.d(TAG, "getCustomTokenForFirebase: network error?");
                    callback.onAuthenticationFailed();
                }
            }
        }).execute(advertisingId);
    }

    /**
     * Signs in to Firebase with the retrieved custom token
     */
    private void firebaseCustomAuthenticationWithToken(String token) {
        // The Firebase listener runs once the sign-in task completes. An unsuccessful task is
        // reported as a failure with its exception logged.
        mFireAuth.signInWithCustomToken(token).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Logger.d(TAG, "signInWithCustomToken: success");
                    authenticationSuccessful();
                } else {
                    Logger.w(TAG, "signInWithCustomToken: failure", task.getException());
                    callback.onAuthenticationFailed();
                }
            }
        });
    }

    /**
     * Once the user has successfully signed into Firebase with the custom auth token,
     * we check for a new user with this auth operation or not. If there is already
     * a displayname for our user, we can simply finalize our SDK operations. Otherwise
     * we move on to creating and assigning a username to the user and continue our
     * SDK operations.
     */

    private void authenticationSuccessful() {
        // mUser is re-read here because it was null when the flow started. isNewUser and
        // assignUsernameForNewUser both depend on this fresh value.
        mUser = mFireAuth.getCurrentUser();
        if (isNewUser()) {
            String newUsername = generateRandomUsername();
            assignUsernameForNewUser(newUsername);
        } else {
            callback.onUserSignedIn(mUser);
        }
    }

    private boolean isNewUser() {
        // A null display name is the only marker of a new user. Any non-null name counts as an
        // existing user.
        return mUser.getDisplayName() == null;
    }

    /**
     * Generates a random username for new user.
     */
    private String generateRandomUsername() {
        RandomUsernameGenerator usernameGen = new RandomUsernameGenerator(context);
        return usernameGen.getNewUsername();
    }

    /**
     * Sets a new username to a newly signed in user within Firebase auth.
     */

    private void assignUsernameForNewUser(String newUsername) {
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(newUsername)
                .build();

        // onNewUserSignedIn fires only after the profile update succeeds, so the user passed on
        // already carries the generated name. A failed update is reported like every other step.
        mUser.updateProfile(profileUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                callback.onNewUserSignedIn(mUser);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                callback.onAuthenticationFailed();
            }
        });
    }

    /**
     * HELPER INTERFACE: AuthenticationCallback
     */

    interface AuthenticationCallback {
        void onAuthenticationFailed();
        void onUserSignedIn(FirebaseUser user);
        void onNewUserSignedIn(FirebaseUser user);
    }

}
