package com.elnoto.voicediarynotes

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Helpers shared by the tests: the app's prefs, the main looper, the keypad and toasts. */
fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

private val keypad = listOf(R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
    R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine)

/** Taps the digits on a passcode keypad and waits for the 200 ms check. */
fun Activity.typePasscode(digits: String) {
    digits.forEach { findViewById<Button>(keypad[it - '0']).performClick() }
    idle(300)
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun Activity.startedClass(): String? = shadowOf(this).nextStartedActivity?.component?.className
