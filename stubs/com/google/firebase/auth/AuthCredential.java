// Stand-in for Firebase Auth's AuthCredential (not served here): an e-mail and password, or a
// Google id token, made by EmailAuthProvider or GoogleAuthProvider.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String email;
    final String password;
    final String idToken;

    AuthCredential(String provider, String email, String password, String idToken) {
        this.provider = provider;
        this.email = email;
        this.password = password;
        this.idToken = idToken;
    }
}
