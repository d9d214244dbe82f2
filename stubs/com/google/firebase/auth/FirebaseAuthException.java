// Stand-in for Firebase Auth's FirebaseAuthException (not served here): base of the stand-in's auth errors.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
