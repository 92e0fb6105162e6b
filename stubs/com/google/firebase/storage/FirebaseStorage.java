// Stand-in for Firebase Storage, written for this project: an in-memory bucket whose objects are
// byte arrays kept by path for the life of the process. Only the members the project calls.
package com.google.firebase.storage;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    /** The bucket's objects, by path without a leading '/'. */
    static final Map<String, byte[]> objects = new HashMap<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** A reference to the object at path, which need not exist yet. */
    public StorageReference getReference(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("location must not be null or empty");
        }
        String normalized = path;
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return new StorageReference(normalized);
    }
}
