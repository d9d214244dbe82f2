// Stand-in for Firebase Auth's AuthResult (not served here): the result type of the sign-in Tasks;
// the signed-in user is FirebaseAuth.getInstance().getCurrentUser().
package com.google.firebase.auth;

public interface AuthResult {
}
