// Stand-in for Firebase Storage's StorageReference, written for this project: a path in the
// in-memory bucket of FirebaseStorage. Only the members the project and the image loader call.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The object's path from the bucket root, with a leading '/'. */
    public String getPath() {
        return "/" + path;
    }

    /** Stores a copy of data at this path; the upload completes from the main looper. */
    public UploadTask putBytes(final byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("bytes cannot be null");
        }
        final byte[] copy = data.clone();
        final UploadTask task = new UploadTask();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseStorage.objects) {
                    FirebaseStorage.objects.put(path, copy);
                }
                task.complete(copy.length);
            }
        });
        return task;
    }

    /**
     * Reads the object back; the bytes are in memory, so the task is complete when returned (the
     * image loader waits for it on Glide's thread). It fails when nothing is stored here or the
     * object is larger than maxDownloadSizeBytes.
     */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        byte[] data;
        synchronized (FirebaseStorage.objects) {
            data = FirebaseStorage.objects.get(path);
        }
        if (data == null) {
            source.setException(new FileNotFoundException(
                    "Object does not exist at location: " + getPath()));
        } else if (data.length > maxDownloadSizeBytes) {
            source.setException(new IOException("Object at " + getPath()
                    + " is larger than " + maxDownloadSizeBytes + " bytes"));
        } else {
            source.setResult(data.clone());
        }
        return source.getTask();
    }
}
