// Stand-in for FirebaseUI's Glide 3 image loader for Firebase Storage, written for this project:
// lets Glide load a StorageReference by streaming the object's bytes from the storage stand-in.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    /** Largest image read, in bytes. */
    private static final long MAX_IMAGE_BYTES = 10L * 1024 * 1024;

    @Override
    public DataFetcher<InputStream> getResourceFetcher(StorageReference reference, int width,
                                                       int height) {
        return new StorageFetcher(reference);
    }

    private static class StorageFetcher implements DataFetcher<InputStream> {

        private final StorageReference reference;
        private InputStream stream;

        StorageFetcher(StorageReference reference) {
            this.reference = reference;
        }

        /** Runs on Glide's worker thread and waits there for the download. */
        @Override
        public InputStream loadData(Priority priority) throws Exception {
            byte[] data = Tasks.await(reference.getBytes(MAX_IMAGE_BYTES));
            stream = new ByteArrayInputStream(data);
            return stream;
        }

        @Override
        public void cleanup() {
            stream = null;
        }

        /** The cache key: one image per storage path. */
        @Override
        public String getId() {
            return reference.getPath();
        }

        @Override
        public void cancel() {
        }
    }
}
