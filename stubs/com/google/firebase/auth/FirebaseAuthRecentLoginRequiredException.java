// Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException (not served here): delete() needs a sign-in within the last 5 minutes.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String message) {
        super(message);
    }
}
