/*
 * Posts the diary reminder notification each time the alarm scheduled by BootReceiver fires,
 * except on the very first delivery. The first delivery only changes the "notification" int in the
 * "pref" SharedPreferences from 0 to 1. Every later delivery makes sure the "life_diary" channel
 * exists, picks a random message from a prompt list, and posts notification 0. Tapping that
 * notification opens StartScreenActivity with the extra "notification" set to "reminder".
 */
package com.elnoto.voicediarynotes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Random

class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // The first alarm only marks the reminder as armed; later alarms post the notification
    if (context.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("notification", 0) == 0
    ) {
      val editor = context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
      editor.putInt("notification", 1)
      // commit writes synchronously, so the flag is stored before onReceive returns and the next
      // alarm takes the notification branch.
      editor.commit()
    } else {
      createNotificationChannel(context)
      val listprompt = ArrayList<String>()
      listprompt.add((context.resources.getString(R.string.notification_msg1)))
      val n = 0
      val upperbond = listprompt.size - 1
      val MyRandom = Random()
      // This picks an index in the inclusive range [n, upperbond]. With the single prompt,
      // upperbond is 0, so nextInt(1) + 0 always gives 0. The list must hold at least one message,
      // because nextInt(0) throws.
      val rand = MyRandom.nextInt(upperbond - n + 1) + n
      // Create an explicit intent for an Activity in your app
      val intent = Intent(context, StartScreenActivity::class.java)
      // These flags start StartScreenActivity in a fresh task, clearing any activities already in
      // it.
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      intent.putExtra("notification", "reminder")
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras
      // on each alarm. FLAG_IMMUTABLE satisfies the mutability flag required from Android 12.
      val pendingIntent: PendingIntent =
          PendingIntent.getActivity(
              context,
              0,
              intent,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      // The channel id must match the one registered in createNotificationChannel, or the
      // notification won't show on API 26+.
      val builder =
          NotificationCompat.Builder(
              context,
              "life_diary")
      // Both branches set the same icon; only API 21+ also gets the accent color.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        builder.setSmallIcon(R.drawable.ic_baseline_library_books_24)
        builder.color = ContextCompat.getColor(context, R.color.colorPrimary1)
      } else {
        builder.setSmallIcon(R.drawable.ic_baseline_library_books_24)
      }
      builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
      builder
          .setContentTitle(context.resources.getString(R.string.reminder))
          .setStyle(NotificationCompat.BigTextStyle().bigText(listprompt[rand]))
          .setContentIntent(pendingIntent)
          .priority = NotificationCompat.PRIORITY_DEFAULT
      builder.setAutoCancel(true)
      with(NotificationManagerCompat.from(context)) {
        // The fixed id 0 makes each new reminder replace one still showing instead of stacking.
        notify(0, builder.build())
      }
    }
  }

  /**
   * This is called on every alarm; creating a channel that already exists with the same id does
   * not add a duplicate.
   */
  private fun createNotificationChannel(context: Context) {
    // Notification channels only exist on API 26+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val name: CharSequence = "Life diary"
      val description = "Life diary reminder"
      val importance = NotificationManager.IMPORTANCE_DEFAULT
      val channel = NotificationChannel("life_diary", name, importance)
      channel.description = description
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      val notificationManager = context.getSystemService(NotificationManager::class.java)
      notificationManager.createNotificationChannel(channel)
    }
  }

  companion object {
    private const val DEBUG_TAG = "AlarmReceiver"
  }
}
