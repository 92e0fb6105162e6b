// Stand-in for Firebase Auth's UserProfileChangeRequest, written for this project: a change of
// the signed-in user's display name. Only the members the project calls.
package com.google.firebase.auth;

public final class UserProfileChangeRequest {

    final String displayName;

    private UserProfileChangeRequest(String displayName) {
        this.displayName = displayName;
    }

    public static final class Builder {
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName);
        }
    }
}
