// Stand-in for Firebase Auth's FirebaseUserMetadata (not served here): the time of the user's last
// sign-in (or creation, or re-authentication), in epoch milliseconds.
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getLastSignInTimestamp();
}
