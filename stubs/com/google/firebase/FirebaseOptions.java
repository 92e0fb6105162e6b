// Stand-in for Firebase's FirebaseOptions, written for this project: the settings the app is
// built with. Only the members the project calls.
package com.google.firebase;

import android.text.TextUtils;

/**
 * Keeps the settings collected by a Builder, whose build copies them into fixed fields;
 * FirebaseApp reads the app id, database URL and bucket from them when it logs.
 */
public final class FirebaseOptions {

    final String applicationId;
    final String apiKey;
    final String databaseUrl;
    final String storageBucket;

    private FirebaseOptions(Builder builder) {
        this.applicationId = builder.applicationId;
        this.apiKey = builder.apiKey;
        this.databaseUrl = builder.databaseUrl;
        this.storageBucket = builder.storageBucket;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String databaseUrl;
        private String storageBucket;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        /** An app id and an API key are required. */
        public FirebaseOptions build() {
            if (TextUtils.isEmpty(applicationId)) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            if (TextUtils.isEmpty(apiKey)) {
                throw new IllegalStateException("ApiKey must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
