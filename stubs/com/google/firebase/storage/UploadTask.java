// Stand-in for Firebase Storage's UploadTask, written for this project: the pending upload of a
// StorageReference.putBytes call. Listeners run on the main thread. Only the members the project
// calls.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class UploadTask {

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();

    UploadTask() {
    }

    void complete(long bytesTransferred) {
        source.setResult(new TaskSnapshot(bytesTransferred));
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    /** The state of a finished upload. */
    public final class TaskSnapshot {
        private final long bytesTransferred;

        private TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }
    }
}
