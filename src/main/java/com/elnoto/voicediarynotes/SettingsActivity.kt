/*
 * Runs the settings screen: it applies the saved theme, then wires each row to a screen, a dialog
 * or an external store page. All state lives in the "pref" SharedPreferences file, which the
 * listeners read and write directly. The theme and premium flag are read once in onCreate, before
 * the layout is set. The reminder dialog keeps the stored time, repeat interval and on/off flag in
 * step with one repeating AlarmManager broadcast to AlarmReceiver. turnonalarm is the shared path
 * that cancels that broadcast and schedules it again after the dialog's spinner or time picker
 * changes a value.
 */
package com.elnoto.voicediarynotes

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SettingsActivity : AppCompatActivity() {
    /**
     * Style resource applied in onCreate. It is loaded from the "theme" key before setTheme and
     * falls back to WhiteTheme when no theme is stored.
     */
    var themeint = R.style.WhiteTheme
    /**
     * Gate for the repeat spinner. The reminder row sets it to false before building the dialog,
     * so the first onItemSelected call only turns it back to true; only selections after that one
     * store an interval and reschedule.
     */
    var spinnercheck = true
    /**
     * Premium flag, read only in onCreate. A value changed while this screen is open shows only
     * after the activity is created again.
     */
    var premiumuser = 0
    lateinit var toolbar: Toolbar
    lateinit var account: TextView
    lateinit var theme: TextView
    lateinit var privacy: TextView
    lateinit var passcode: TextView
    lateinit var reminder: TextView
    lateinit var specialeventRelativelayout: RelativeLayout
    lateinit var chatdiarypromorel: RelativeLayout
    lateinit var purchase: TextView
    /**
     * Handle to the "pref" file, assigned first in onCreate; every listener below depends on that
     * order.
     */
    lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setTheme must run before setContentView, so the theme is read before the layout is
        // inflated.
        prefs = getSharedPreferences("pref", MODE_PRIVATE)
        themeint = prefs.getInt("theme",R.style.WhiteTheme)
        premiumuser = prefs.getInt("premiumuser",0)
        setTheme(themeint)

        setContentView(R.layout.activity_settings)
        toolbar = findViewById(R.id.toolbar)
        account = findViewById(R.id.account)
        theme = findViewById(R.id.theme)
        privacy = findViewById(R.id.privacy)
        passcode = findViewById(R.id.passcode)
        reminder = findViewById(R.id.reminder)
        specialeventRelativelayout = findViewById(R.id.specialeventRelativelayout)
        chatdiarypromorel = findViewById(R.id.chatdiarypromorel)
        purchase = findViewById(R.id.purchase)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.settings)
  // Premium members see a different label and lose both promotion rows; any other value keeps the
  // purchase label.
  if (premiumuser==1){
      purchase.text=getString(R.string.premium_member)
      specialeventRelativelayout.visibility= View.GONE
      chatdiarypromorel.visibility= View.GONE
  }else{
      purchase.text=getString(R.string.purchase_premium)
  }
        account.setOnClickListener {
            startActivity(Intent(this,AccountActivity::class.java))
        }
        // Each of the four images stores its style and restarts the app through setThemeClick,
        // closing the chooser first.
        theme.setOnClickListener {
            val view1 = LayoutInflater.from(this).inflate(R.layout.dialogbox_theme_chooser, null)
            val dialogbox1 = MaterialAlertDialogBuilder(this).setCancelable(true)
                .setView(view1).create()
           val img1=view1.findViewById<ImageView>(R.id.img1)
            val img2=view1.findViewById<ImageView>(R.id.img2)
            val img3=view1.findViewById<ImageView>(R.id.img3)
            val img4=view1.findViewById<ImageView>(R.id.img4)
            dialogbox1.show()
            img1.setOnClickListener {
                dialogbox1.dismiss()
                setThemeClick(R.style.WhiteTheme)
            }
            img2.setOnClickListener {
                dialogbox1.dismiss()
                setThemeClick(R.style.DarkTheme)
            }
            img3.setOnClickListener {
                dialogbox1.dismiss()
                setThemeClick(R.style.BlueTheme)
            }
            img4.setOnClickListener {
                dialogbox1.dismiss()
                setThemeClick(R.style.GreenTheme)
            }
        }
        // The window background is made transparent so only the layout's own shape shows.
        // requestWindowFeature must come before setContentView, or the framework throws.
        privacy.setOnClickListener {
            val dialog = Dialog(this)
            dialog.setCancelable(true)
            dialog.getWindow()!!.setBackgroundDrawable( ColorDrawable(android.graphics.Color.TRANSPARENT))
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialogbox_policy_and_terms)
            dialog.show()
            dialog.findViewById<TextView>(R.id.textbox1).text = "Privacy Policy"
            dialog.findViewById<TextView>(R.id.textbox2).text = "Your privacy is important to us and we want to make it easy for you to understand. We will collect and use your data in accordance with our privacy policy and terms & conditions. Please go through our detailed privacy and terms articles to understand. Understanding these terms is important because, by using our services, you're agreeing to these terms."
            val dialogb1 = dialog.findViewById<MaterialButton>(R.id.dialogb1)
            val dialogb3 = dialog.findViewById<TextView>(R.id.dialogb3)
            val dialogb4 = dialog.findViewById<MaterialButton>(R.id.dialogb4)
            dialogb4.text = "Disagree"
            dialogb1.text = "Agree"
            dialogb3.text = "Privacy Policy"

            // Opens the policy page in a browser; any failure, including no app to handle the
            // link, is swallowed and the dialog stays open.
            dialogb3.setOnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/voicediaryprivacy.html"))
                    startActivity(intent)
                } catch (e: Exception) {
                }
            }

            // Agree stores termsaccept = 1 and Disagree stores 2. commit writes synchronously, so
            // the value is on disk before the dialog closes.
            dialogb1.setOnClickListener {
                val shared = getSharedPreferences("pref", MODE_PRIVATE)
                val editor = shared.edit()
                editor.putInt("termsaccept", 1)
                editor.commit()
                dialog.dismiss()
            }
            dialogb4.setOnClickListener {
                val shared = getSharedPreferences("pref", MODE_PRIVATE)
                val editor = shared.edit()
                editor.putInt("termsaccept", 2)
                editor.commit()
                dialog.dismiss()
            }
        }
        passcode.setOnClickListener{
            // pass_shared is read on each tap, so a passcode set or removed on another
            // screen is seen.
            val pass_shared = prefs.getString("pass_shared","")
            // With nothing stored, the default "" makes this true and the set-passcode screen
            // opens; otherwise a dialog offers remove and change.
            if (pass_shared.equals("")){
                startActivity(Intent(this,SetPasscodeActivity::class.java))
            }else{
                val view1 = LayoutInflater.from(this).inflate(R.layout.dialogbox_passcode, null)
                val remove=view1.findViewById<MaterialButton>(R.id.remove)
                val change=view1.findViewById<MaterialButton>(R.id.change)
                val biometriclin=view1.findViewById<LinearLayout>(R.id.biometriclin)
                val biometriccheck=view1.findViewById<CheckBox>(R.id.biometriccheck)

                val dialogbox1 = MaterialAlertDialogBuilder(this).setCancelable(true)
                    .setView(view1).create()
                dialogbox1.show()
                val biometricManager = BiometricManager.from(this)
                // The biometric row is shown only when strong biometrics can authenticate right
                // now; any other result, such as none enrolled, hides it.
                if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                    biometriclin.visibility= View.VISIBLE
                } else {
                    biometriclin.visibility= View.GONE
                }

                remove.setOnClickListener {
                    startActivity(Intent(this,RemovePasscodeActivity::class.java))
                    dialogbox1.cancel()
                }
                change.setOnClickListener {
                    startActivity(Intent(this,SetPasscodeActivity::class.java))
                    dialogbox1.cancel()
                }
                // Defaults to true, so the box starts checked until the user clears it. Each click
                // stores the box's new state.
                val biometric_status = prefs.getBoolean("biometricstatus", true)
                biometriccheck.isChecked=biometric_status
                biometriccheck.setOnClickListener{
                    if (biometriccheck.isChecked){
                        val shared = getSharedPreferences("pref", MODE_PRIVATE)
                        val editor = shared.edit()
                        editor.putBoolean("biometricstatus", true)
                        editor.commit()
                    }else{
                        val shared = getSharedPreferences("pref", MODE_PRIVATE)
                        val editor = shared.edit()
                        editor.putBoolean("biometricstatus", false)
                        editor.commit()
                    }
                }
            }
        }
        reminder.setOnClickListener {
            val shared = getSharedPreferences("pref", MODE_PRIVATE)
            // Both defaults must match those used in the switch listener and in turnonalarm.
            val alarm_time = shared.getLong("remindertime", 55800000)
            val repeat_time = shared.getLong("repeattime", AlarmManager.INTERVAL_DAY)
            // These values are read when the row is tapped and only seed the dialog; the listeners
            // below re-read the file before acting.
            val setalarm = shared.getBoolean("setalarm", true)
            spinnercheck=false
            val view1 = LayoutInflater.from(this).inflate(R.layout.dialogbox_reminder, null)
            val dialogbox1 = MaterialAlertDialogBuilder(this).setCancelable(true)
                .setView(view1).create()

            val spinner = view1.findViewById<Spinner>(R.id.spinner)
            val spinnerAdapter = ArrayAdapter(this, R.layout.item_spinner,  resources.getStringArray(R.array.repeat))
            spinnerAdapter.setDropDownViewResource(R.layout.item_spinner)
            spinner.adapter = spinnerAdapter

            val alarmswitch = view1.findViewById<SwitchMaterial>(R.id.alarmswitch)
            if (setalarm){
                alarmswitch.text=getString(R.string.on)
            }else{
                alarmswitch.text=getString(R.string.off)
            }
            alarmswitch.isChecked=setalarm
            // Calling isChecked with the same value inside this listener does not fire it again,
            // because the switch reports only real changes.
            alarmswitch.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
                if (b) {
                    alarmswitch.text = getString(R.string.on)
                    alarmswitch.isChecked=true
                    val shared = getSharedPreferences("pref", MODE_PRIVATE)
                    var alarmtime = shared.getLong("remindertime", 55800000)
                    var repeatime = shared.getLong("repeattime", AlarmManager.INTERVAL_DAY)

                    // Request code 0 and an intent for AlarmReceiver identify the one reminder
                    // alarm. Building the same pair later returns a matching PendingIntent, so
                    // cancel and reschedule hit this alarm. FLAG_IMMUTABLE is required on newer
                    // Android versions.
                    var pendingIntent = PendingIntent.getBroadcast(this, 0,  Intent(this, AlarmReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    var alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                    // RTC_WAKEUP uses wall-clock millis. Inexact repeating lets the system batch
                    // deliveries, so the reminder can arrive later than the stored time.
                    alarmManager.setInexactRepeating(
                        AlarmManager.RTC_WAKEUP,
                        alarmtime,
                        repeatime,
                        pendingIntent
                    )
                    val editor = shared.edit()
                    editor.putBoolean("setalarm", true)
                    editor.commit()

                    Toast.makeText(this, getString(R.string.sample_notification_will_be_shown), Toast.LENGTH_SHORT).show()

                } else {
                    alarmswitch.text = getString(R.string.off)
                    alarmswitch.isChecked=false
                    // Cancelling needs a PendingIntent equal to the scheduled one, built with the
                    // same request code, target and flags as above.
                    var alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                    var intent = Intent(this, AlarmReceiver::class.java)
                    alarmManager.cancel(
                        PendingIntent.getBroadcast(
                            this,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    val editor = shared.edit()
                    editor.putBoolean("setalarm", false)
                    editor.commit()
                }

            }
            // Maps the stored interval to a spinner row. 24*60*60*1000 = 86,400,000 (the same as
            // INTERVAL_DAY) gives row 0, 604,800,000 gives row 1, and 2,678,400,000 gives row 2.
            // Any other value leaves the adapter's default row.
            if (repeat_time == 24 * 60 * 60 * 1000.toLong()) {
                spinner.setSelection(0)
            } else if (repeat_time == 7 * 24 * 60 * 60 * 1000.toLong()) {
                spinner.setSelection(1)
            } else if (repeat_time == 31 * 24 * 60 * 60 * 1000.toLong()) {
                spinner.setSelection(2)
            }
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override  fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {

                    // Matching is on the displayed string, so the R.array.repeat entries must read
                    // exactly "Daily", "Weekly" and "Monthly" for a pick to be stored.
                    when (parent.getItemAtPosition(pos).toString()) {

                        "Weekly" -> {
                            // The first call after the dialog opens comes from the initial layout
                            // or setSelection, not from the user. It only re-arms spinnercheck, so
                            // the reminder is not rescheduled just by opening the dialog.
                            if  (!spinnercheck){spinnercheck=true}else{
                                val prefs = getSharedPreferences("pref", MODE_PRIVATE)
                                val edit = prefs.edit()
                                edit.putLong("repeattime", 7 * 24 * 60 * 60 * 1000.toLong())
                                edit.commit()
                                turnonalarm(alarmswitch)
                            }
                        }
                        "Monthly" -> {
                            if (!spinnercheck){spinnercheck=true}else{
                            val prefs = getSharedPreferences("pref", MODE_PRIVATE)
                            val edit = prefs.edit()
                            edit.putLong("repeattime", 31 * 24 * 60 * 60 * 1000.toLong())
                            edit.commit()
                            turnonalarm(alarmswitch)
                            }
                        }
                        "Daily" -> {
                            if (!spinnercheck){spinnercheck=true}else{
                            val prefs = getSharedPreferences("pref", MODE_PRIVATE)
                            val edit = prefs.edit()
                            edit.putLong("repeattime", 24 * 60 * 60 * 1000.toLong())
                            edit.commit()
                            turnonalarm(alarmswitch)
                            }
                        }
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}

            }

            val alarmtime = view1.findViewById<TextView>(R.id.alarmtime)
            val date = Date(alarm_time)
            // "hh:mm aa" gives a 12-hour time with a marker; for example, 15:05 shows as "03:05
            // PM".
            val format = SimpleDateFormat("hh:mm aa")
            val time: String = format.format(date)
            alarmtime.text = time

            // The picker opens at the current clock time, not the stored reminder time, in 12-hour
            // mode (false).
            alarmtime.setOnClickListener {
                val dateFormat = SimpleDateFormat("HH:mm") //Alarm Time

                val c: Calendar = Calendar.getInstance()
                val hourTimePicker = c.get(Calendar.HOUR_OF_DAY)
                val minTimePicker = c.get(Calendar.MINUTE)
                val timePickerDialog =
                    TimePickerDialog(this, { view, hourOfDay, minute ->
                        val pickedTime = "$hourOfDay:$minute"
                        try {
                            val dt = dateFormat.parse(pickedTime)
                            val pickedMillis = dt.time

                            val outputFormat = SimpleDateFormat("hh:mm aa")
                            val time = outputFormat.format(dt)
                            alarmtime.text = time

                            val shared = getSharedPreferences("pref", MODE_PRIVATE)
                            val editor = shared.edit()
                            editor.putLong("remindertime", pickedMillis)
                            editor.commit()
                            // The new time is committed before turnonalarm runs, because its
                            // delayed task reads remindertime from the file. A parse failure skips
                            // the save and the reschedule without a message.
                            turnonalarm(alarmswitch)
                        } catch (e: Exception) {
                        }
                    }, hourTimePicker, minTimePicker, false)
                timePickerDialog.show()
                // AlertDialog creates its buttons only during show(), so the colours can be set
                // only after it.
                timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(Color.BLACK)
                timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(Color.BLACK)
            }
            dialogbox1.show()
        }

        //special event app

        specialeventRelativelayout.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=com.elnoto.minidiarynotes")
            // Tries the store app's market scheme first. Only when no activity handles it does the
            // same intent retry with the web store address.
            if (!tryStartActivity(intent)) {
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.elnoto.minidiarynotes")
                tryStartActivity(intent)
            }
        }


        //chat diary

        chatdiarypromorel.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=com.elnoto.chatdiary")
            if (!tryStartActivity(intent)) {
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.elnoto.chatdiary")
                tryStartActivity(intent)
            }
        }


        //purchase
        purchase.setOnClickListener{

if (premiumuser==1){
    val view1 = layoutInflater.inflate(R.layout.dialogbox_premium_member, null)
    val manage_subscription = view1.findViewById<TextView>(R.id.manage_subscription)
    val premium_user_dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
        .setCancelable(true)
        .setView(view1)
        .create()
    premium_user_dialog.show()
    // The subscriptions page is started without the tryStartActivity guard, so a missing handler
    // throws here.
    manage_subscription.setOnClickListener{
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/account/subscriptions")
        startActivity(intent)
    }
}else{
    startActivity(Intent(this,PurchaseActivity::class.java))
}
        }

    }

    /**
     * Only ActivityNotFoundException maps to false; any other exception from startActivity still
     * propagates.
     */
    private fun tryStartActivity(intent: Intent):Boolean {

        try {
            startActivity(intent)
            return true
        }
        catch (e:ActivityNotFoundException) {
            return false
        }
    }

    /**
     * Cancels the current reminder broadcast, shows the switch as on, then schedules it again 500
     * ms later on the main thread. The delayed task reads the time and interval from prefs at run
     * time, so callers must commit their new values before calling this.
     */
    fun turnonalarm(alarmswitch: SwitchMaterial) {
        var alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        var intent = Intent(this, AlarmReceiver::class.java)

        alarmManager.cancel(
            PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        // If the switch was off, setting it checked fires its listener, which schedules with the
        // stored values and shows the toast. The delayed task then schedules the same
        // PendingIntent again, replacing that alarm.
        alarmswitch.text = getString(R.string.on)
        alarmswitch.isChecked = true

        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)
        // The Handler keeps this activity referenced until the task runs, even if the screen
        // closes within the 500 ms.
        handler.postDelayed({

            val shared = getSharedPreferences("pref", MODE_PRIVATE)
            var alarmtime = shared.getLong("remindertime", 55800000)
            var repeatime = shared.getLong("repeattime", AlarmManager.INTERVAL_DAY)

            var pendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                Intent(this, AlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            var alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            // Setting an alarm for a PendingIntent that is already scheduled replaces the earlier
            // one, so only one reminder alarm exists at a time.
            alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                alarmtime,
                repeatime,
                pendingIntent
            )

            val editor = shared.edit()
            editor.putBoolean("setalarm", true)
            editor.commit()
        }, 500)
    }


    /**
     * Stores the chosen style, starts MainActivity and closes every activity in this task with
     * finishAffinity. Each screen opened afterwards reads the new "theme" value before its layout
     * is inflated.
     */
    fun setThemeClick(themeint: Int){
        val shared = getSharedPreferences("pref", MODE_PRIVATE)
        val editor = shared.edit()
        editor.putInt("theme", themeint)
        editor.commit()
        startActivity(Intent(this, MainActivity::class.java))
        finishAffinity()
    }
    /**
     * The toolbar's up arrow acts as back; the call still falls through to super, and its result
     * is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
