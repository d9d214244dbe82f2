// Stand-in for Firebase Auth's FirebaseUser (not served here): one in-memory account of the
// FirebaseAuth stand-in, signed in with a password or a Google id token.
package com.google.firebase.auth;

import com.google.firebase.MainLooperTasks;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    private static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000;

    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final String providerId;
    private final String email;
    final String password;
    final String googleIdToken;
    private final boolean emailVerified;
    private String displayName;
    private Uri photoUrl;
    long lastSignInTimestamp;

    FirebaseUser(String providerId, String email, String password, String googleIdToken, boolean emailVerified) {
        this.providerId = providerId;
        this.email = email;
        this.password = password;
        this.googleIdToken = googleIdToken;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public FirebaseUserMetadata getMetadata() {
        return () -> lastSignInTimestamp;
    }

    public List<? extends UserInfo> getProviderData() {
        UserInfo info = () -> providerId;
        return Collections.singletonList(info);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) displayName = request.displayName;
        if (request.photoUriSet) photoUrl = request.photoUri;
        return MainLooperTasks.succeed(null);
    }

    /**
     * Sends no e-mail and always succeeds, unlike the service, which mails a verification link;
     * isEmailVerified stays what it was at creation.
     */
    public Task<Void> sendEmailVerification() {
        return MainLooperTasks.succeed(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!FirebaseAuth.getInstance().accounts.contains(this)) {
            return MainLooperTasks.fail(new FirebaseAuthInvalidUserException("The user account has been deleted."));
        }
        boolean matches = GoogleAuthProvider.PROVIDER_ID.equals(credential.provider)
                ? googleIdToken != null && googleIdToken.equals(credential.idToken)
                : password != null && email.equalsIgnoreCase(credential.email) && password.equals(credential.password);
        if (!matches) {
            return MainLooperTasks.fail(new FirebaseAuthInvalidCredentialsException("The credential is invalid."));
        }
        lastSignInTimestamp = System.currentTimeMillis();
        return MainLooperTasks.succeed(null);
    }

    public Task<Void> delete() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (!auth.accounts.contains(this)) {
            return MainLooperTasks.fail(new FirebaseAuthInvalidUserException("The user account has been deleted."));
        }
        if (System.currentTimeMillis() - lastSignInTimestamp > RECENT_LOGIN_MILLIS) {
            return MainLooperTasks.fail(new FirebaseAuthRecentLoginRequiredException(
                    "This operation requires a recent sign-in."));
        }
        auth.accounts.remove(this);
        if (auth.getCurrentUser() == this) auth.signOut();
        return MainLooperTasks.succeed(null);
    }
}
