/*
 * Runs AccountActivity under Robolectric against Firebase auth, database and storage, driving each
 * flow through clicks on the activity and its latest dialog. Each flow is then checked through
 * toasts, visible views, the shared prefs and what the cloud holds. Each test instance gets its
 * own e-mail address from System.nanoTime, storage is pointed at a temporary folder before each
 * test, and the user is signed out after each. Posted work is pumped with idle after every tap,
 * while waitFor polls for results that arrive from other threads.
 */
package com.elnoto.voicediarynotes

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Parcel
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** AccountActivity's jobs: e-mail sign-up/sign-in, password reset, Google sign-in, sign-out, delete. */
@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    /**
     * A fresh folder for each test; storage() makes its path the storage directory.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val auth = FirebaseAuth.getInstance()
    /**
     * nanoTime gives each test instance a new address, so an account created by another test is
     * not met again.
     */
    private val email = "acc${System.nanoTime()}@example.com"

    @Before
    fun storage() { System.setProperty("stubs.storage.dir", tmp.root.path) }

    @After
    fun signOut() = auth.signOut()

    /**
     * setup() takes the activity through create, start and resume, and idle then lets posted work
     * finish before any view is read.
     */
    private fun open() = Robolectric.buildActivity(AccountActivity::class.java).setup().get().also { idle() }
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * The Pair destructuring gives each field's view id and the text to put in it.
     */
    private fun Dialog.fill(vararg f: Pair<Int, String>) = f.forEach { (id, s) -> findViewById<EditText>(id).setText(s) }
    private fun message() = dialog().findViewById<TextView>(android.R.id.message).text.toString()
    /**
     * The visibility of the sign-out button is how these tests tell the signed-in layout from the
     * signed-out one.
     */
    private fun signedIn(a: Activity) = a.findViewById<View>(R.id.sign_out_button).visibility == View.VISIBLE
    /** Waits for the Google client's sign-out or Glide, which answer from their own threads. */
    private fun waitFor(done: () -> Boolean) = repeat(1000) { if (!done()) { Thread.sleep(10); idle() } }
    /**
     * Creates a user with password1 and names it Ann; creating the user leaves it as the current
     * user, so tests that need a signed-out start call signOut afterwards.
     */
    private fun account() {
        auth.createUserWithEmailAndPassword(email, "password1")
        idle()
        auth.currentUser!!.updateProfile(com.google.firebase.auth.UserProfileChangeRequest.Builder().setDisplayName("Ann").build())
        idle()
    }

    @Test
    fun emailSignUpChecksCreatesVerifiesAndSignsOut() {
        val a = open()
        a.tap(R.id.emailSignin)
        dialog().tap(R.id.dontHaveAccount)
        val d = dialog()
        // Each case fills all four fields, so no value from an earlier case carries into the next
        // one.
        fun signUp(name: String, mail: String, p1: String, p2: String, toast: Int) {
            d.fill(R.id.username to name, R.id.useremail to mail, R.id.userpass1 to p1, R.id.userpass2 to p2)
            d.tap(R.id.sign_up_button)
            assertEquals(a.getString(toast), latestToast())
        }
        // The cases run through an empty name, an empty first password, an address with no @, an
        // address with no dot after the @, a seven-character password and two passwords that
        // differ; none of them creates a user.
        signUp("", email, "password1", "password1", R.string.fill_the_fields)
        signUp("Ann", email, "", "password1", R.string.fill_the_fields)
        signUp("Ann", "acc.example.com", "password1", "password1", R.string.enter_valid_email)
        signUp("Ann", "acc@examplecom", "password1", "password1", R.string.enter_valid_email)
        signUp("Ann", email, "passwor", "passwor", R.string.weak_password)
        signUp("Ann", email, "password1", "password2", R.string.passwords_not_match)
        assertNull(auth.currentUser)
        // Only the second password is changed, which leaves the other fields from the last case
        // and makes the two passwords match.
        d.fill(R.id.userpass2 to "password1")
        d.tap(R.id.sign_up_button)
        // A successful sign-up shows a dialog rather than a toast, with the address between the
        // two strings, and leaves nobody signed in.
        assertEquals(a.getString(R.string.verification_mail_to) + " " + email + "\n\n" + a.getString(R.string.click_to_verify), message())
        assertNull(auth.currentUser)
        // The empty uid arrives only after work on other threads answers, so the test polls for
        // it.
        waitFor { prefs().getString("uid", null) == "" }
        assertEquals("", prefs().getString("uid", null))

        auth.signInWithEmailAndPassword(email, "password1")
        idle()
        val user = auth.currentUser!!
        assertEquals("Ann", user.displayName)
        // The new account carries the name from the form and a default photo URL, and it stays
        // unverified.
        assertEquals("http://203.0.113.10/images/default.jpg", user.photoUrl.toString())
        assertFalse(user.isEmailVerified)
        auth.signOut()

        // A second sign-up with the same address is refused with the already-registered toast,
        // even with another name and password.
        val b = open()
        b.tap(R.id.emailSignin)
        dialog().tap(R.id.dontHaveAccount)
        dialog().fill(R.id.username to "Bo", R.id.useremail to email, R.id.userpass1 to "password2", R.id.userpass2 to "password2")
        dialog().tap(R.id.sign_up_button)
        assertEquals(b.getString(R.string.already_registered), latestToast())
        assertNull(auth.currentUser)
    }

    @Test
    fun emailSignInChecksErrorsAndFirstSync() {
        account()
        auth.signOut()
        val a = open()
        a.tap(R.id.emailSignin)
        val d = dialog()
        fun signIn(mail: String, pass: String, toast: Int) {
            d.fill(R.id.usersigninemail to mail, R.id.usersigninpass to pass)
            d.tap(R.id.sign_in_button)
            assertEquals(a.getString(toast), latestToast())
        }
        // A blank password, a malformed address, a seven-character password, a wrong
        // eight-character password and an unknown address each give their own toast, and none of
        // them signs in.
        signIn(email, "", R.string.enter_email_password)
        signIn("acc.example.com", "password1", R.string.enter_valid_email)
        signIn(email, "passwor", R.string.wrong_password)
        signIn(email, "password2", R.string.incorrect_password)
        signIn("x$email", "password1", R.string.account_not_found)
        assertFalse(signedIn(a))

        // A good sign-in syncs the profile into prefs, shows the signed-in layout with the
        // verify-email row and starts MainActivity.
        signIn(email, "password1", R.string.synced_successfully)
        val uid = auth.currentUser!!.uid
        assertTrue(signedIn(a))
        assertEquals("Ann", a.findViewById<TextView>(R.id.profilename).text)
        assertEquals(email, a.findViewById<TextView>(R.id.profilemailid).text)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.verifyemaillin).visibility)
        // synctime is left out of the map because its value is a clock time, so it is only checked
        // for being positive.
        assertEquals(mapOf("email" to email, "uid" to uid, "displayname" to "Ann", "photourl" to "http://203.0.113.10/images/default.jpg"),
            prefs().all.filterKeys { it != "synctime" })
        assertTrue(prefs().getLong("synctime", 0) > 0)
        assertEquals(MainActivity::class.java.name, a.startedClass())
        // The profile picture is loaded on another thread, so the test polls until the image has a
        // drawable.
        val image = a.findViewById<ImageView>(R.id.profileimage)
        waitFor { image.drawable != null }
        assertNotNull(image.drawable)
    }

    @Test
    fun forgotPasswordChecksAndSendsResetMail() {
        account()
        auth.signOut()
        val a = open()
        a.tap(R.id.emailSignin)
        val d = dialog()
        // With the address field empty, no reset mail is sent; the address must be filled in and
        // well-formed first.
        d.tap(R.id.forgotPassword)
        assertEquals(a.getString(R.string.enter_email), latestToast())
        d.fill(R.id.usersigninemail to "acc@examplecom")
        d.tap(R.id.forgotPassword)
        assertEquals(a.getString(R.string.enter_valid_email), latestToast())
        d.fill(R.id.usersigninemail to email)
        d.tap(R.id.forgotPassword)
        assertEquals(a.getString(R.string.password_reset_mail_sent), latestToast())
    }

    @Test
    fun googleSignInLaunchesClientCancelKeepsSignedOutAccountSignsIn() {
        prefs().edit().putLong("synctime", 1L).commit()
        val a = open()
        // The clickable part of the Google sign-in button is its first child view, not the button
        // itself.
        a.findViewById<ViewGroup>(R.id.sign_in_button).getChildAt(0).performClick()
        idle()
        // The activity asks for a result, so the launched intent is read from the
        // started-for-result record and later used to route each reply back.
        val launched = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(SignInHubActivity::class.java.name, launched.component!!.className)
        // With no Google Play services here, the library's own sign-in screen answers with a cancel.
        val hub = shadowOf(Robolectric.buildActivity(SignInHubActivity::class.java, launched).setup().get())
        assertEquals(Activity.RESULT_CANCELED, hub.resultCode)
        // The cancel is delivered as the activity's result, and nobody gets signed in.
        shadowOf(a).receiveResult(launched, hub.resultCode, hub.resultIntent)
        idle()
        assertNull(auth.currentUser)
        assertFalse(signedIn(a))

        // What the store's sign-in screen would return: an account with an id token.
        val claims = """{"email":"$email","name":"Gina"}""".toByteArray()
        // The id token has three dot-separated parts, with the claims base64-encoded URL-safe in
        // the middle part and fixed text in the outer two.
        val token = "h." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP) + ".s"
        val p = Parcel.obtain()
        // The account is written as a safe parcel by hand, with field 3 carrying the id token; the
        // parcel is then rewound so the creator reads it from the start.
        val h = SafeParcelWriter.beginObjectHeader(p)
        SafeParcelWriter.writeInt(p, 1, 3)
        SafeParcelWriter.writeString(p, 3, token, false)
        SafeParcelWriter.finishObjectHeader(p, h)
        p.setDataPosition(0)
        val account = GoogleSignInAccount.CREATOR.createFromParcel(p)
        // The account travels under the googleSignInAccount extra, and the signed-in profile takes
        // the name Gina from the token's claims.
        shadowOf(a).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        idle()
        assertEquals(email, auth.currentUser!!.email)
        assertTrue(signedIn(a))
        assertEquals("Gina", a.findViewById<TextView>(R.id.profilename).text)
        assertEquals(auth.currentUser!!.uid, prefs().getString("uid", null))
    }

    @Test
    fun signOutClearsProfileAndShowsSignedOutScreen() {
        account()
        prefs().edit().putLong("synctime", 1L).commit()
        val a = open()
        assertTrue(signedIn(a))
        a.tap(R.id.sign_out_button)
        assertNull(auth.currentUser)
        waitFor { !signedIn(a) }
        // Sign-out sets the four profile keys to empty strings rather than removing them, and
        // leaves synctime untouched.
        assertEquals(mapOf("email" to "", "uid" to "", "photourl" to "", "displayname" to "", "synctime" to 1L), prefs().all)
        assertFalse(signedIn(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emailSignin).visibility)
    }

    @Test
    fun deleteAccountReauthenticatesDeletesCloudAndLocalAndRestarts() {
        account()
        val uid = auth.currentUser!!.uid
        prefs().edit().putLong("synctime", 1L).commit()
        val a = open()
        // One note is placed locally, in the database under uid/1001, and in storage under
        // diary/uid/1001.aac, so the delete can be checked in all three places.
        val db = DatabaseHandler(a)
        db.addVoiceNote(1001, 1000, "note")
        FirebaseDatabase.getInstance().reference.child("$uid/1001").setValue(mapOf("duration" to 1000))
        val f = tmp.newFile().apply { writeText("rec") }
        FirebaseStorage.getInstance().reference.child("diary/$uid/1001.aac").putFile(android.net.Uri.fromFile(f))
        idle()

        a.tap(R.id.deleteAccount)
        // Cancel closes the confirmation dialog and keeps the account.
        dialog().tap(R.id.cancelbtn)
        assertFalse(dialog().isShowing)
        assertEquals(uid, auth.currentUser!!.uid)
        a.tap(R.id.deleteAccount)
        dialog().tap(R.id.deletebtn)
        val d = dialog()
        // The re-authentication dialog takes the password in its editname field; a wrong password
        // keeps the account and shows the wrong-password toast.
        d.fill(R.id.editname to "password2")
        d.tap(R.id.save)
        assertEquals(a.getString(R.string.wrong_password), latestToast())
        assertEquals(uid, auth.currentUser!!.uid)
        d.fill(R.id.editname to "password1")
        d.tap(R.id.save)

        // After the delete, the local notes and all prefs are gone, StartScreenActivity is started
        // and the activity is finishing.
        assertEquals(a.getString(R.string.account_deleted_2), latestToast())
        assertNull(auth.currentUser)
        assertEquals(0, db.countVoiceNotes())
        assertTrue(prefs().all.isEmpty())
        assertEquals(StartScreenActivity::class.java.name, a.startedClass())
        assertTrue(a.isFinishing)
        // Signing in again fails with an invalid-user error, which shows the account itself was
        // removed.
        val gone = auth.signInWithEmailAndPassword(email, "password1").also { idle() }
        assertTrue(gone.exception is FirebaseAuthInvalidUserException)
        auth.createUserWithEmailAndPassword("x$email", "password1") // someone to read the cloud as
        idle()
        // The deleted user's database node has no children, and its storage folder lists no files.
        assertEquals(0L, cloudNode(uid).childrenCount)
        assertEquals(emptyList<String>(), cloudFiles("diary/$uid"))
    }

    // The app and the auth stand-in read the clock Robolectric moves.
    @Test
    @Config(instrumentedPackages = ["com.elnoto.voicediarynotes", "com.google.firebase.auth"])
    fun deleteAccountLongAfterSignInOffersSignOut() {
        account()
        prefs().edit().putLong("synctime", 1L).commit()
        // Moving the clock 11 minutes past sign-in makes the delete ask the user to sign in again
        // instead of asking for the password.
        idle(11 * 60 * 1000)
        val a = open()
        a.tap(R.id.deleteAccount)
        dialog().tap(R.id.deletebtn)
        assertEquals(a.getString(R.string.signin_again_msg), message())
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting that prompt signs the user out, and the account is not deleted.
        assertNull(auth.currentUser)
        waitFor { !signedIn(a) }
        assertFalse(signedIn(a))
    }
}
