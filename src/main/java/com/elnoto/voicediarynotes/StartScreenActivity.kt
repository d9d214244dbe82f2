package com.elnoto.voicediarynotes

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher. It arms the reminder from the stored settings, then opens the lock screen when a
 * passcode is stored, else the home screen. The reminder notification's "notification" extra is
 * handed on to the lock screen as "pass_extra".
 */
class StartScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // AlarmReceiver swallows the first alarm, which this arming fires.
        BootReceiver().turnonalarm(this)

        val next = if (prefs.getString("pass_shared", "") != "") {
            val lock = Intent(this, PasscodeActivity::class.java)
            intent.getStringExtra("notification")?.let { lock.putExtra("pass_extra", it) }
            lock
        } else {
            Intent(this, MainActivity::class.java)
        }
        startActivity(next)
        finish()
    }
}
