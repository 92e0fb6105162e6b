// Stand-in for Firebase Auth's AuthResult, written for this project: the result of a sign-in.
// The project only names the type; nothing of it is called.
package com.google.firebase.auth;

public final class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }
}
