// Stand-in for Firebase Auth, written for this project: an in-memory sign-in service for custom
// tokens. A token is "customToken:<uid>", as issued by com.peldara.tokenserver.CustomTokenServer;
// any other token is refused. Accounts live for the process, so a uid that signed in before is a
// returning user with its display name. Only the members the project calls.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAuth {

    /** Must match CustomTokenServer.TOKEN_PREFIX. */
    private static final String TOKEN_PREFIX = "customToken:";
    private static final int MAX_UID_LENGTH = 128;

    private static final FirebaseAuth instance = new FirebaseAuth();

    /** Every account that ever signed in, by uid. */
    private static final Map<String, FirebaseUser> users = new HashMap<>();

    /** The signed-in account of this install, or null. */
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        synchronized (users) {
            return currentUser;
        }
    }

    /**
     * Reads the uid from the token and signs that account in (creating it on its first sign-in).
     * The task is completed from the main looper, after this returns.
     */
    public Task<AuthResult> signInWithCustomToken(final String token) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String uid = readUid(token);
                if (uid == null) {
                    source.setException(new IllegalArgumentException(
                            "The custom token format is incorrect."));
                    return;
                }
                FirebaseUser user;
                synchronized (users) {
                    user = users.get(uid);
                    if (user == null) {
                        user = new FirebaseUser(uid);
                        users.put(uid, user);
                    }
                    currentUser = user;
                }
                source.setResult(new AuthResult(user));
            }
        });
        return source.getTask();
    }

    /** The uid a token names, or null when the token cannot be read. */
    private static String readUid(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            return null;
        }
        String uid = token.substring(TOKEN_PREFIX.length());
        if (uid.isEmpty() || uid.length() > MAX_UID_LENGTH) {
            return null;
        }
        for (int i = 0; i < uid.length(); i++) {
            char c = uid.charAt(i);
            // A uid is a database key: no '.', '#', '$', '[', ']', '/' and no control characters.
            if (c < 0x20 || c == 0x7f || ".#$[]/".indexOf(c) >= 0) {
                return null;
            }
        }
        return uid;
    }
}
