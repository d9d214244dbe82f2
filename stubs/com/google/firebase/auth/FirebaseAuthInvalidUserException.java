// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException (not served here): no such account.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
