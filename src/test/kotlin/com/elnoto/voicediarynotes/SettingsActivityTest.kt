/*
 * Tests the SettingsActivity rows: navigation to other screens, theme choice, privacy consent,
 * promotion links, premium state, and the dialog shown when a passcode is already stored.
 * RemovePasscodeActivity is tested here too, since the passcode dialog leads to it. Prefs are
 * seeded before settings() builds the activity, because the rows take their state from them during
 * setup.
 */
package com.elnoto.voicediarynotes

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Clicks a view by id, then idles so the dialog or activity start it causes can be checked
     * next.
     */
    private fun SettingsActivity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * Reads a view from the latest dialog, so it must be called only after the click that opened
     * that dialog.
     */
    private fun <T : View> dialogView(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun rowsOpenAccountPurchaseAndSetPasscode() {
        val a = settings()
        a.tap(R.id.account)
        assertEquals(AccountActivity::class.java.name, a.startedClass())
        a.tap(R.id.purchase)
        assertEquals(PurchaseActivity::class.java.name, a.startedClass())
        a.tap(R.id.passcode)
        assertEquals(SetPasscodeActivity::class.java.name, a.startedClass())
    }

    @Test
    fun chosenThemeIsStoredAndMainRestartsInIt() {
        val a = settings()
        a.tap(R.id.theme)
        // img2 stores DarkTheme and finishes Settings. Building Main from the started intent shows
        // that colorPrimary then resolves to colorPrimary2.
        dialogView<View>(R.id.img2).performClick()
        assertEquals(R.style.DarkTheme, prefs().getInt("theme", 0))
        assertTrue(a.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val color = TypedValue().also { main.theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        assertEquals(main.getColor(R.color.colorPrimary2), color.data)
    }

    @Test
    fun privacyAgreeAndDisagreeStoreTermsaccept() {
        val a = settings()
        // dialogb1 stores 1 and dialogb4 stores 2 in termsaccept, and both close the dialog.
        for ((button, value) in listOf(R.id.dialogb1 to 1, R.id.dialogb4 to 2)) {
            a.tap(R.id.privacy)
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(button).performClick()
            assertEquals(value, prefs().getInt("termsaccept", 0))
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun promotionRowsOpenTheStoreElseTheWebLink() {
        val a = settings()
        // With activity checks on, starting an intent that nothing resolves fails. Only the URIs
        // registered through handled() can therefore open.
        shadowOf(a.application).checkActivities(true)
        fun handled(uri: String) = shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app"; name = "App" } })
        val web = "https://play.google.com/store/apps/details?id="
        // At first only the web links resolve, so both rows fall back to them. Once the market URI
        // resolves, the chat diary row uses it instead.
        handled(web + "com.elnoto.minidiarynotes")
        handled(web + "com.elnoto.chatdiary")
        a.tap(R.id.specialeventRelativelayout)
        assertEquals(web + "com.elnoto.minidiarynotes", shadowOf(a).nextStartedActivity.dataString)
        a.tap(R.id.chatdiarypromorel)
        assertEquals(web + "com.elnoto.chatdiary", shadowOf(a).nextStartedActivity.dataString)
        handled("market://details?id=com.elnoto.chatdiary")
        a.tap(R.id.chatdiarypromorel)
        assertEquals("market://details?id=com.elnoto.chatdiary", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun premiumMemberSeesMembershipAndNoPromotions() {
        // A premium user sees the membership label and no promotion rows. Tapping purchase opens
        // the manage-subscription dialog instead of PurchaseActivity.
        prefs().edit().putInt("premiumuser", 1).commit()
        val a = settings()
        assertEquals(a.getString(R.string.premium_member), a.findViewById<TextView>(R.id.purchase).text)
        assertEquals(View.GONE, a.findViewById<View>(R.id.specialeventRelativelayout).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.chatdiarypromorel).visibility)
        a.tap(R.id.purchase)
        assertNull(a.startedClass())
        assertNotNull(dialogView<View>(R.id.manage_subscription))
    }

    @Test
    fun storedPasscodeDialogOffersChangeRemoveAndBiometrics() {
        prefs().edit().putString("pass_shared", "1234").commit()
        val a = settings()
        val biometrics = Shadow.extract<ShadowBiometricManager>(a.getSystemService(BiometricManager::class.java))
        // When the device cannot authenticate, the biometric row is hidden.
        biometrics.setCanAuthenticate(false)
        a.tap(R.id.passcode)
        assertEquals(View.GONE, dialogView<View>(R.id.biometriclin).visibility)
        dialogView<View>(R.id.change).performClick()
        assertEquals(SetPasscodeActivity::class.java.name, a.startedClass())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        biometrics.setCanAuthenticate(true)
        a.tap(R.id.passcode)
        assertEquals(View.VISIBLE, dialogView<View>(R.id.biometriclin).visibility)
        val check = dialogView<CheckBox>(R.id.biometriccheck)
        // The box starts checked although biometricstatus was never stored. Each click then writes
        // the new state: false, then true.
        assertTrue(check.isChecked)
        check.performClick()
        assertFalse(prefs().getBoolean("biometricstatus", true))
        check.performClick()
        assertTrue(prefs().getBoolean("biometricstatus", false))
        dialogView<View>(R.id.remove).performClick()
        assertEquals(RemovePasscodeActivity::class.java.name, a.startedClass())
    }

    @Test
    fun removePasscodeNeedsTheRightOldOne() {
        prefs().edit().putString("pass_shared", "1234").commit()
        val r = Robolectric.buildActivity(RemovePasscodeActivity::class.java).setup().get()
        r.typePasscode("1243")
        assertEquals(r.getString(R.string.incorrect_passcode), latestToast())
        assertEquals("1234", prefs().getString("pass_shared", ""))
        r.typePasscode("1234")
        // The "x" default proves that the key was written as empty rather than removed.
        assertEquals("", prefs().getString("pass_shared", "x"))
        assertEquals(StartScreenActivity::class.java.name, r.startedClass())
        assertTrue(r.isFinishing)
    }
}
