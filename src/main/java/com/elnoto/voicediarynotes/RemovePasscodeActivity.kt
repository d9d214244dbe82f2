/*
 * Lets the user clear the stored passcode by typing the current one on an on-screen keypad. The
 * saved passcode is read once in onCreate. Digit buttons and a backspace edit the field, and a
 * text watcher checks the entry as soon as it reaches four characters. A match empties the stored
 * value, opens StartScreenActivity and finishes the task's activities, while a mismatch clears the
 * field and shows an error.
 */
package com.elnoto.voicediarynotes

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

class RemovePasscodeActivity : AppCompatActivity() {
    lateinit var backs: ImageView
    lateinit var eight: Button
    lateinit var finger: ImageView
    lateinit var five: Button
    lateinit var four: Button
    lateinit var nine: Button
    lateinit var one: Button
    lateinit var passtxt: EditText
    lateinit var seven: Button
    lateinit var six: Button
    lateinit var three: Button
    lateinit var two: Button
    lateinit var txt: TextView
    lateinit var zero: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme and the saved passcode come from the private pref store. The theme is applied
        // before setContentView so the inflated views use it.
        val pref = getSharedPreferences("pref", MODE_PRIVATE)
        val theme: Int = pref.getInt("theme", R.style.WhiteTheme)
        val passstr = pref.getString("pass_shared", "")
        setTheme(theme)
        // Reuses the set-passcode layout; the done icon and prompt text set below adapt it to
        // entering the old passcode.
        setContentView(R.layout.activity_set_passcode)


        // Any exception from analytics logging is swallowed, so the screen still opens.
        try {
            val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "RemovePasscodeActivity")
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RemovePasscodeActivity")

            firebaseAnalytics.logEvent("RemovePasscodeActivity", bundle)

        } catch (e: java.lang.Exception) {
        }




        txt = findViewById(R.id.txt);
        passtxt = findViewById(R.id.passtxt);
        one = findViewById(R.id.one);
        two = findViewById(R.id.two);
        three = findViewById(R.id.three);
        four = findViewById(R.id.four);
        five = findViewById(R.id.five);
        six = findViewById(R.id.six);
        seven = findViewById(R.id.seven);
        eight = findViewById(R.id.eight);
        nine = findViewById(R.id.nine);
        zero = findViewById(R.id.zero);
        backs = findViewById(R.id.backs);
        finger = findViewById(R.id.finger);

        finger.setImageResource(R.drawable.ic_done_passcode)

        txt.setText(getString(R.string.enter_old_passcode))

        one.setOnClickListener { passtxt.append("1") }
        two.setOnClickListener { passtxt.append("2") }
        three.setOnClickListener { passtxt.append("3") }
        four.setOnClickListener { passtxt.append("4") }
        five.setOnClickListener { passtxt.append("5") }
        six.setOnClickListener { passtxt.append("6") }
        seven.setOnClickListener { passtxt.append("7") }
        eight.setOnClickListener { passtxt.append("8") }
        nine.setOnClickListener { passtxt.append("9") }
        zero.setOnClickListener { passtxt.append("0") }
        // Backspace drops the last digit, so 123 becomes 12, and keeps the cursor at the end.
        backs.setOnClickListener {
            val str = passtxt.text.toString()
            if (str.isNotEmpty()) {
                val ex = str.substring(0, str.length - 1)
                passtxt.setText(ex.toString())
            }
            passtxt.setSelection(passtxt.length())
        }
        // The done button only warns about short input. The actual check happens in the text
        // watcher once four digits are typed.
        finger.setOnClickListener {
            val s = passtxt.text.toString()
            if (s.length < 4) {
                Toast.makeText(this, getString(R.string.short_passcode), Toast.LENGTH_SHORT)
                    .show()
            }
        }

        passtxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                val pass = s.toString()

                // Only an entry of exactly four characters triggers a check. Clearing the field
                // fires this watcher again with an empty string, which does nothing.
                if (pass.length == 4) {
                    // Check the full passcode shortly after the fourth digit is entered
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The comparison uses pass, captured at the fourth digit, so clearing the
                        // field first doesn't change what is checked.
                        passtxt.setText("")

                        if (pass == passstr) {
                            Toast.makeText(
                                this@RemovePasscodeActivity,
                                getString(R.string.passcode_removed),
                                Toast.LENGTH_SHORT
                            ).show()

                            // Writing an empty string removes the passcode. commit saves
                            // synchronously, before the next screen starts.
                            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                            editor.putString("pass_shared", "")
                            editor.commit()
                            startActivity(
                                Intent(
                                    this@RemovePasscodeActivity,
                                    StartScreenActivity::class.java
                                )
                            )

                            // finishAffinity finishes this activity and those beneath it in the
                            // task, so the new start screen is left to run on its own.
                            finishAffinity()

                        } else {
                            Toast.makeText(
                                this@RemovePasscodeActivity,
                                getString(R.string.incorrect_passcode),
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    }, 200)

                }
            }

        })
    }
}
