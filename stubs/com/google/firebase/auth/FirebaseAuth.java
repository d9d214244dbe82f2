// Stand-in for Firebase Auth's FirebaseAuth (not served here): the sign-in service, with its
// accounts kept in memory in this singleton. Account changes happen at call time; the returned
// Tasks complete on the main looper.
package com.google.firebase.auth;

import com.google.firebase.MainLooperTasks;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Keeps accounts and the signed-in user in memory only, and checks no password length or e-mail
 * format, unlike the service, which rejects passwords shorter than six characters.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    final List<FirebaseUser> accounts = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (findByEmail(email) != null) {
            return MainLooperTasks.fail(new FirebaseAuthUserCollisionException(
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser("password", email, password, null, false);
        accounts.add(user);
        return signedIn(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (findByEmail(email) == null) {
            return MainLooperTasks.fail(new FirebaseAuthInvalidUserException(
                    "There is no user record corresponding to this identifier."));
        }
        return MainLooperTasks.succeed(null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (GoogleAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            // Matches on the whole token string, so a new token for the same Google user makes a
            // second account here, whereas the service matches the user.
            FirebaseUser user = findByGoogleToken(credential.idToken);
            if (user == null) {
                // The service takes the new account's e-mail and name from the id token's claims.
                JSONObject claims = claims(credential.idToken);
                user = new FirebaseUser(GoogleAuthProvider.PROVIDER_ID, claims.optString("email", null), null, credential.idToken, true);
                user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(claims.optString("name", null)).build());
                accounts.add(user);
            }
            return signedIn(user);
        }
        FirebaseUser user = findByEmail(credential.email);
        if (user == null) {
            return MainLooperTasks.fail(new FirebaseAuthInvalidUserException(
                    "There is no user record corresponding to this identifier."));
        }
        if (!user.password.equals(credential.password)) {
            return MainLooperTasks.fail(new FirebaseAuthInvalidCredentialsException(
                    "The password is invalid."));
        }
        return signedIn(user);
    }

    /** The payload of a JWT id token ("header.payload.signature"), or no claims. */
    private static JSONObject claims(String idToken) {
        try {
            // Decodes the payload without checking the token's signature, which the service
            // verifies.
            return new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        user.lastSignInTimestamp = System.currentTimeMillis();
        currentUser = user;
        return MainLooperTasks.succeed(new AuthResult() {});
    }

    private FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (user.password != null && user.getEmail().equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private FirebaseUser findByGoogleToken(String idToken) {
        for (FirebaseUser user : accounts) {
            if (user.googleIdToken != null && user.googleIdToken.equals(idToken)) return user;
        }
        return null;
    }
}
