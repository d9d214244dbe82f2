/*
 * Runs a two-step passcode entry from an on-screen keypad: digit buttons append to passtxt, the
 * back key drops the last digit, and a TextWatcher acts once the text reaches four characters. The
 * first complete entry is held in newPasscode and the second is compared with it. On a match the
 * passcode is committed to "pass_shared" in the shared "pref" file before the task restarts.
 * Whether newPasscode is empty tells the watcher which step it is on.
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

/**
 * Sets or changes the passcode: a new 4-digit passcode, then the same again. On a match it is
 * stored and the app restarts from StartScreenActivity; on a mismatch it asks again from the
 * start. It reuses the set-passcode layout and keypad of RemovePasscodeActivity.
 */
class SetPasscodeActivity : AppCompatActivity() {
    lateinit var txt: TextView
    lateinit var passtxt: EditText
    lateinit var backs: ImageView
    lateinit var finger: ImageView

    /**
     * The first entry, "" until it is typed.
     */
    var newPasscode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = getSharedPreferences("pref", MODE_PRIVATE)
        setTheme(pref.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_set_passcode)

        txt = findViewById(R.id.txt)
        passtxt = findViewById(R.id.passtxt)
        backs = findViewById(R.id.backs)
        finger = findViewById(R.id.finger)

        finger.setImageResource(R.drawable.ic_done_passcode)
        txt.setText(getString(R.string.enter_new_passcode))

        // The list order gives each button its digit: index 0 is R.id.zero and index 9 is
        // R.id.nine, so forEachIndexed's index is the digit that gets appended.
        val keys = listOf(R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine)
        keys.forEachIndexed { digit, key ->
            findViewById<Button>(key).setOnClickListener { passtxt.append(digit.toString()) }
        }
        backs.setOnClickListener {
            val str = passtxt.text.toString()
            if (str.isNotEmpty()) {
                passtxt.setText(str.substring(0, str.length - 1))
            }
            // After setText, the cursor is placed at the end of the shortened text.
            passtxt.setSelection(passtxt.length())
        }
        // The done key only warns about an entry shorter than four digits; a four-digit entry is
        // handled by the text watcher, not by this key.
        finger.setOnClickListener {
            if (passtxt.text.toString().length < 4) {
                Toast.makeText(this, getString(R.string.short_passcode), Toast.LENGTH_SHORT).show()
            }
        }

        passtxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val pass = s.toString()
                // Fires when the text reaches exactly four digits, for example on the fourth key
                // press.
                if (pass.length == 4) {
                    // The 200 ms delay lets the fourth digit show before the field is cleared; the
                    // captured pass is used, not whatever the field holds when the runnable runs.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Clearing the field fires afterTextChanged again with an empty string,
                        // which the length check ignores.
                        passtxt.setText("")
                        // An empty newPasscode marks the first step. For example, 1234 is held and
                        // confirmation is asked for; 1234 again saves it, while 1243 resets to the
                        // first step.
                        if (newPasscode == "") {
                            newPasscode = pass
                            txt.setText(getString(R.string.confirm_new_passcode))
                        } else if (pass == newPasscode) {
                            Toast.makeText(this@SetPasscodeActivity,
                                getString(R.string.passcode_set), Toast.LENGTH_SHORT).show()
                            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                            editor.putString("pass_shared", pass)
                            editor.commit()
                            startActivity(Intent(this@SetPasscodeActivity, StartScreenActivity::class.java))
                            // finishAffinity closes this task's activities, so the app starts
                            // again at the launcher screen with the new passcode stored.
                            finishAffinity()
                        } else {
                            Toast.makeText(this@SetPasscodeActivity,
                                getString(R.string.passcodes_not_match), Toast.LENGTH_SHORT).show()
                            newPasscode = ""
                            txt.setText(getString(R.string.enter_new_passcode))
                        }
                    }, 200)
                }
            }
        })
    }
}
