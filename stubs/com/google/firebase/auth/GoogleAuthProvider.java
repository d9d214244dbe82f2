// Stand-in for Firebase Auth's GoogleAuthProvider (not served here): makes Google credentials; the
// FirebaseAuth stand-in keys Google accounts by the id token (the access token is ignored).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {}

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, null, null, idToken);
    }
}
