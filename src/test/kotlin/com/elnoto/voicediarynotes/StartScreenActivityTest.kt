/*
 * Checks StartScreenActivity's routing. launch() builds it from an intent, takes the activity it
 * starts and builds that activity from the same intent. With no passcode it opens MainActivity and
 * schedules the reminder alarm. With a passcode it opens PasscodeActivity and passes the
 * notification extra on as pass_extra.
 */
package com.elnoto.voicediarynotes

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartScreenActivityTest {
    /** Starts the launcher as the system does, follows it to the screen it opens and prints that. */
    private fun launch(intent: Intent): Pair<Intent, Activity> {
        val start = Robolectric.buildActivity(StartScreenActivity::class.java, intent).setup().get()
        val next = shadowOf(start).nextStartedActivity
        // The screen class is loaded from the started intent's component name and cast unchecked
        // to an Activity class.
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
            .setup().get()
        println("Opened: " + screen.javaClass.simpleName)
        return Pair(next, screen)
    }

    @Test
    fun opensHomeWithoutPasscodeAndArmsTheReminder() {
        val (_, screen) = launch(Intent(Intent.ACTION_MAIN))
        assertEquals(MainActivity::class.java, screen.javaClass)
        val alarms = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // No reminder prefs were set, yet starting the app still leaves an alarm scheduled.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm())
    }

    @Test
    fun opensLockScreenWithPasscodeAndHandsOnTheReminder() {
        prefs().edit().putString("pass_shared", "1234").commit()
        val (next, screen) = launch(Intent().putExtra("notification", "reminder"))
        assertEquals(PasscodeActivity::class.java, screen.javaClass)
        assertEquals("reminder", next.getStringExtra("pass_extra"))
        // The extra is both on the intent and read into the lock screen's pass_extra field.
        assertEquals("reminder", (screen as PasscodeActivity).pass_extra)
    }
}
