/*
 * Schedules the repeating reminder alarm that delivers to AlarmReceiver whenever this receiver
 * gets a broadcast. The reminder time, repeat interval and on/off switch are read from the "pref"
 * SharedPreferences. turnonalarm is public, so code holding a Context can also reschedule the
 * alarm directly.
 */
package com.elnoto.voicediarynotes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    turnonalarm(context)
  }

  fun turnonalarm(context: Context) {
    val sharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val myalarmsetting = sharedPreferences.getBoolean("setalarm", true)
    // Default reminder time is 15:30
    val time = sharedPreferences.getLong("remindertime", (((15 * 60 * 60) + (30 * 60)) * 1000).toLong())
    val repeattime = sharedPreferences.getLong("repeattime", AlarmManager.INTERVAL_DAY)
    // "setalarm" defaults to true, so the alarm is scheduled unless it was explicitly turned off.
    if (myalarmsetting) {
      val alarmIntent = Intent(context, AlarmReceiver::class.java)
      // The same request code and target give the same PendingIntent each time, so a new schedule
      // replaces the previous one instead of adding another.
      val pendingIntent =
          PendingIntent.getBroadcast(
              context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // Inexact repeating lets the system shift delivery to batch alarms; RTC_WAKEUP wakes the
      // device.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, repeattime, pendingIntent)
    }
  }

  companion object {
    private const val TAG = "BootReceiver"
  }
}
