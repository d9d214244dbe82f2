/*
 * Covers SetPasscodeActivity's two-entry flow. A first four-digit entry switches the prompt to
 * confirm; a matching second entry stores pass_shared, shows a toast and starts
 * StartScreenActivity. A mismatch stores nothing and resets the prompt, so the next two entries
 * start a fresh pair.
 */
package com.elnoto.voicediarynotes

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetPasscodeActivityTest {
    @Test
    fun storesTheConfirmedPasscodeAndRestarts() {
        val activity = Robolectric.buildActivity(SetPasscodeActivity::class.java).setup().get()
        activity.typePasscode("1234")
        assertEquals(activity.getString(R.string.confirm_new_passcode), activity.findViewById<TextView>(R.id.txt).text)
        activity.typePasscode("1234")
        assertEquals("1234", prefs().getString("pass_shared", ""))
        assertEquals(activity.getString(R.string.passcode_set), latestToast())
        assertEquals(StartScreenActivity::class.java.name, activity.startedClass())
    }

    @Test
    fun aMismatchStoresNothingAndStartsOver() {
        val activity = Robolectric.buildActivity(SetPasscodeActivity::class.java).setup().get()
        activity.typePasscode("1234")
        activity.typePasscode("5678")
        assertEquals(activity.getString(R.string.passcodes_not_match), latestToast())
        // An empty default here shows the key was never written after the mismatch.
        assertEquals("", prefs().getString("pass_shared", ""))
        assertEquals(activity.getString(R.string.enter_new_passcode), activity.findViewById<TextView>(R.id.txt).text)
        // After the reset, two matching entries of the new code are needed before it is stored.
        activity.typePasscode("5678")
        activity.typePasscode("5678")
        assertEquals("5678", prefs().getString("pass_shared", ""))
    }
}
