// Stand-in for FirebaseUI's FirebaseRecyclerOptions, written for this project.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

/**
 * The query a FirebaseRecyclerAdapter listens to and the class its children map to.
 */
public final class FirebaseRecyclerOptions<T> {

    final Query query;
    final Class<T> modelClass;

    private FirebaseRecyclerOptions(Query query, Class<T> modelClass) {
        this.query = query;
        this.modelClass = modelClass;
    }

    public static final class Builder<T> {

        private Query query;
        private Class<T> modelClass;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            this.query = query;
            this.modelClass = modelClass;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            if (query == null) {
                throw new IllegalStateException("Call setQuery before build");
            }
            return new FirebaseRecyclerOptions<>(query, modelClass);
        }
    }
}
