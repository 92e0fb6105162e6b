// Stand-in for Firebase Auth's FirebaseUser, written for this project: an account known to the
// in-memory sign-in service of FirebaseAuth. Only the members the project calls.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FirebaseUser {

    private final String uid;
    private volatile String displayName;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** Null until a profile change gives the account a name. */
    public String getDisplayName() {
        return displayName;
    }

    /** The change is applied and the task completed from the main looper, after this returns. */
    public Task<Void> updateProfile(final UserProfileChangeRequest request) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (request.displayName != null) {
                    displayName = request.displayName;
                }
                source.setResult(null);
            }
        });
        return source.getTask();
    }
}
