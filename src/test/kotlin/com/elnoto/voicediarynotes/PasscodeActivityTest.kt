/*
 * Drives PasscodeActivity under Robolectric through four paths: unlocking with the typed code,
 * unlocking with the biometric prompt, the signed-out warnings and the forgot-passcode recovery.
 * Each test seeds the stored passcode and biometric flag with lock() before the activity is built.
 * It then taps views and checks toasts, dialogs and the next started activity. The recovery test
 * creates an account, stores its uid and one note, then clicks the three dialog steps in order,
 * because each step only enables the one after it.
 */
package com.elnoto.voicediarynotes

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PasscodeActivityTest {
    /**
     * The prefs are committed synchronously before buildActivity, because the activity reads the
     * passcode and biometric flag during setup. idle() afterwards lets posted work, such as
     * showing the biometric prompt, run before the test looks.
     */
    private fun lock(pass: String = "1234", biometric: Boolean = false): PasscodeActivity {
        prefs().edit().putString("pass_shared", pass).putBoolean("biometricstatus", biometric).commit()
        return Robolectric.buildActivity(PasscodeActivity::class.java).setup().get().also { idle() }
    }
    /**
     * Clicks a view by id, then idles so any toast or dialog the click posts is visible to the
     * next assertion.
     */
    private fun PasscodeActivity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }

    @Test
    fun storedPasscodeUnlocks() {
        val a = lock()
        a.typePasscode("1234")
        assertEquals(MainActivity::class.java.name, a.startedClass())
        assertTrue(a.isFinishing)
    }

    @Test
    fun wrongPasscodeBackSpaceAndShortWarning() {
        val a = lock()
        // "1243" has the right digits in the wrong order, so it shows that only an exact match
        // unlocks.
        a.typePasscode("1243")
        assertEquals(a.getString(R.string.incorrect_passcode), latestToast())
        assertNull(a.startedClass())
        a.typePasscode("12")
        // With only two digits entered, the finger key gives the short-passcode toast instead of
        // an unlock.
        a.tap(R.id.finger)
        assertEquals(a.getString(R.string.short_passcode), latestToast())
        // The back key drops one digit, so "12" becomes "1". Typing "234" then completes "1234"
        // and unlocks, which proves the remaining digit was kept.
        a.tap(R.id.backs)
        assertEquals("1", a.findViewById<EditText>(R.id.passtxt).text.toString())
        a.typePasscode("234")
        assertEquals(MainActivity::class.java.name, a.startedClass())
    }

    @Test
    fun oldCommaPasscodeIsRewrittenAndAccepted() {
        val a = lock("1,2,3,4")
        // The stored value is already rewritten during setup, before any digit is typed.
        assertEquals("1234", prefs().getString("pass_shared", ""))
        a.typePasscode("1234")
        assertEquals(MainActivity::class.java.name, a.startedClass())
    }

    @Test
    fun biometricSuccessUnlocks() {
        val a = lock(biometric = true)
        // A prompt exists right after setup only because the biometric flag was stored as true.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(MainActivity::class.java.name, a.startedClass())
    }

    @Test
    fun signedOutSyncWarnsAndForgotShowsNoSteps() {
        val a = lock()
        a.tap(R.id.sync)
        assertEquals(a.getString(R.string.cloud_off_warning_message),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        a.tap(R.id.forgotpasscode)
        val d = ShadowDialog.getLatestDialog()
        assertEquals(a.getString(R.string.forgot_passcode_not_signedin_message), d.findViewById<TextView>(R.id.messageTextview).text)
        assertEquals(View.GONE, d.findViewById<View>(R.id.stepsLinearlayout).visibility)
    }

    @Test
    fun forgotPasscodeStepsSyncWipeAndRestart() {
        // nanoTime keeps the address unique, so creating the user never collides with an earlier
        // run.
        val mail = "forgot${System.nanoTime()}@example.com"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mail, "password1")
        idle()
        // With a uid stored, the forgot dialog takes its signed-in form with steps, unlike the
        // previous test where the steps are hidden.
        prefs().edit().putString("uid", FirebaseAuth.getInstance().currentUser!!.uid).commit()
        val a = lock()
        DatabaseHandler(a).addVoiceNote(1700000000000, 5000, "note")
        a.tap(R.id.forgotpasscode)
        val d = ShadowDialog.getLatestDialog()
        val (step1, step2, step3) = listOf(R.id.step1Button, R.id.step2Button, R.id.step3Button).map { d.findViewById<Button>(it) }
        // The wipe step starts disabled until a step-1 sync succeeds.
        assertFalse(step2.isEnabled)
        // A refused cloud read leaves the note unsynced, so the wipe step stays off.
        FirebaseAuth.getInstance().signOut()
        step1.performClick()
        // idle(1000) gives the step-1 sync time to settle before the button state is checked.
        idle(1000)
        assertFalse(step2.isEnabled)
        // Signed in again, the second step-1 sync succeeds. That enables only the wipe step; the
        // restart step stays off until the wipe runs.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(mail, "password1")
        step1.performClick()
        idle(1000)
        assertTrue(step2.isEnabled)
        assertFalse(step3.isEnabled)
        step2.performClick()
        idle()
        // The wipe removes every note and every pref and signs the user out, and only then enables
        // step 3.
        assertEquals(0, DatabaseHandler(a).countVoiceNotes())
        assertTrue(prefs().all.isEmpty())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(step3.isEnabled)
        step3.performClick()
        // Step 3 starts StartScreenActivity. With prefs now empty, so no passcode is stored, that
        // screen goes straight on to MainActivity.
        val start = Robolectric.buildActivity(StartScreenActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals(MainActivity::class.java.name, start.startedClass())
    }
}
