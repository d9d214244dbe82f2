/*
 * Tests the repeating reminder end to end: SettingsActivity's reminder dialog with its switch,
 * repeat spinner and time picker, BootReceiver, and the alarm that posts the notification. The
 * default time zone is forced to UTC, so a stored time of day in ms equals the alarm's
 * triggerAtTime; restore puts the zone back afterwards. Each check reads the next alarm from
 * AlarmManager's shadow and compares its trigger time and interval.
 */
package com.elnoto.voicediarynotes

import android.Manifest
import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val zone = TimeZone.getDefault()
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * One day in ms. 7 × day is the weekly interval and 31 × day the monthly one stored in
     * repeattime.
     */
    private val day = 86400000L

    @Before fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    @After fun restore() {
        TimeZone.setDefault(zone)
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    private fun openReminder(): Dialog {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<View>(R.id.reminder).performClick()
        idle(1000)
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Fails the test if no alarm is scheduled at all, then checks that alarm's time and interval.
     */
    private fun assertAlarm(at: Long, every: Long) = alarms.peekNextScheduledAlarm()!!.let {
        assertEquals(at, it.triggerAtTime); assertEquals(every, it.interval)
    }

    @Test
    fun reminderSwitchSchedulesAndCancels() {
        prefs().edit().putBoolean("setalarm", false).putLong("repeattime", 7 * day).commit()
        val dialog = openReminder()
        // With no remindertime stored, the dialog shows 03:30 PM. In UTC that is 15.5 h ×
        // 3,600,000 = 55,800,000 ms, the trigger time asserted below.
        assertEquals("03:30 PM", dialog.findViewById<TextView>(R.id.alarmtime).text)
        // A stored repeattime of 7 × day shows as Weekly.
        assertEquals("Weekly", dialog.findViewById<Spinner>(R.id.spinner).selectedItem)
        val switch = dialog.findViewById<SwitchMaterial>(R.id.alarmswitch)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(prefs().getBoolean("setalarm", false))
        assertAlarm(55800000, 7 * day)
        assertEquals(app.getString(R.string.sample_notification_will_be_shown), latestToast())
        switch.performClick()
        assertFalse(prefs().getBoolean("setalarm", true))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun repeatChoiceReschedulesButOpeningDoesNot() {
        // the real Spinner path, as a pick from its list takes (Robolectric's default calls back with no view)
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val dialog = openReminder()
        // Just opening the dialog must neither store a repeat time nor schedule an alarm.
        assertEquals(false, prefs().contains("repeattime"))
        assertNull(alarms.peekNextScheduledAlarm())
        val spinner = dialog.findViewById<Spinner>(R.id.spinner)
        // Positions 1, 2 and 0 map to weekly, 31-day and daily repeats. Each pick stores the
        // interval and reschedules at the default time.
        for ((pos, every) in listOf(1 to 7 * day, 2 to 31 * day, 0 to day)) {
            spinner.setSelection(pos)
            idle(600)
            assertEquals(every, prefs().getLong("repeattime", 0))
            assertAlarm(55800000, every)
        }
    }

    @Test
    fun timePickerStoresTimeAndReschedules() {
        val dialog = openReminder()
        dialog.findViewById<View>(R.id.alarmtime).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // 9:05 gives 9 × 3,600,000 + 5 × 60,000 = 32,700,000 ms. The interval is one day because
        // no repeattime was stored.
        picker.updateTime(9, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(600)
        assertEquals(32700000L, prefs().getLong("remindertime", 0))
        assertEquals("09:05 AM", dialog.findViewById<TextView>(R.id.alarmtime).text)
        assertAlarm(32700000, day)
    }

    @Test
    fun firstAlarmOnlyArmsLaterOnesPostTheReminder() {
        // Notification permission is granted so that posting is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        BootReceiver().turnonalarm(app)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The first firing only raises the notification counter to 1 and posts nothing.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idle()
        assertEquals(1, prefs().getInt("notification", 0))
        assertTrue(notifications.allNotifications.isEmpty())
        // The second firing posts exactly one notification. Its content intent opens
        // StartScreenActivity with notification set to "reminder".
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idle()
        notifications.allNotifications.single().contentIntent.send()
        idle()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(StartScreenActivity::class.java.name, tap.component!!.className)
        assertEquals("reminder", tap.getStringExtra("notification"))
    }

    @Test
    fun bootArmsTheStoredReminderOnlyWhenOn() {
        prefs().edit().putBoolean("setalarm", false).commit()
        // With setalarm false, the boot broadcast schedules nothing.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNull(alarms.peekNextScheduledAlarm())
        // The stored remindertime and repeattime are used as they are, on an RTC_WAKEUP alarm.
        prefs().edit().putBoolean("setalarm", true).putLong("remindertime", 1000).putLong("repeattime", 31 * day).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertAlarm(1000, 31 * day)
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm()!!.type)
    }
}
