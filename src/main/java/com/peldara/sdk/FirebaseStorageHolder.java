/*
 * Compresses a bitmap to JPEG and uploads it to Firebase Storage under a random name in the
 * profiles folder. The result reaches the callback passed to the constructor: the stored path on
 * success, or null on failure. The Firebase Storage instance is fetched once at construction and
 * also handed out directly or as references by path.
 */
package com.peldara.sdk;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.peldara.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class FirebaseStorageHolder {

    private static final String TAG = "FirebaseStorageHolder";

    private static final String PATH_PROFILES = "profiles/";

    private FirebaseStorage mStorage;

    private StorageCallback callback;

    FirebaseStorageHolder(StorageCallback callback) {
        this.callback = callback;
        mStorage = FirebaseStorage.getInstance();
    }

    public FirebaseStorage getStorage() {
        return mStorage;
    }

    StorageReference getReference(String path) {
        return mStorage.getReference(path);
    }

    void uploadProfilePhotoForUser(Bitmap thumbnail) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the top of the JPEG 0–100 scale, so compression loses as little detail as
        // the format allows; the whole image is held in memory as bytes before upload.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        // A fresh random UUID per call means each upload gets its own object, such as
        // profiles/<uuid>.jpeg, and never overwrites an earlier photo; final lets the listener
        // below read it.
        final String photoPath = PATH_PROFILES + UUID.randomUUID() + ".jpeg";
        StorageReference profilePath = mStorage.getReference(photoPath);
        UploadTask uploadTask = profilePath.putBytes(data);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                callback.onProfileUpload(photoPath);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.d(TAG, "uploadProfilePhotoForUser: " + e.getMessage());
                // Null marks failure, so callers of onProfileUpload must check for it before using
                // the path.
                callback.onProfileUpload(null);
            }
        });
    }

    interface StorageCallback {
        void onProfileUpload(String path);
    }
}
