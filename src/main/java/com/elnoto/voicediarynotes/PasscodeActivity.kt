/*
 * Locks the app behind a four-digit passcode or a biometric prompt and opens MainActivity on
 * success, after an interstitial ad when one has loaded. It also runs a manual cloud sync and a
 * three-step reset for a forgotten passcode. The sync is one chain of callbacks.
 * cloudDatabaseDownload pages note entries from the Realtime Database, then syncDatabaseProcessing
 * and cloudDatabaseUpload push local entries the cloud lacks or that getPendingSyncStatusList
 * returns. Next, cloudStorageDownload and syncStorageProcessing list and compare audio files,
 * cloudStorageUpload sends the missing ones, downloadStorage fetches absent ones and
 * lastSyncDetailsSaver ends the run. Each step starts the next only from its completion callback,
 * so within one sync the steps run in order, sharing the list fields and dataRecoveryFlag.
 */
package com.elnoto.voicediarynotes

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ListResult
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.component1
import com.google.firebase.storage.ktx.component2
import com.google.firebase.storage.ktx.component3

import java.io.File
import java.util.Date
import java.util.concurrent.Executor

/**
 * Most state lives in fields rather than locals because the sync steps run in separate callbacks
 * and must see the lists, uid and dialog views that earlier steps filled.
 */
class PasscodeActivity : AppCompatActivity() {
    /**
     * Local note store that every sync step queries and updates; created in onCreate before any
     * listener can fire.
     */
    lateinit var db: DatabaseHandler
    lateinit var one: Button
    lateinit var two: Button
    lateinit var three: Button
    lateinit var four: Button
    lateinit var five: Button
    lateinit var six: Button
    lateinit var seven: Button
    lateinit var eight: Button
    lateinit var nine: Button
    lateinit var backs: ImageView
    lateinit var finger: ImageView
    lateinit var txt: TextView
    lateinit var passtxt: EditText
    lateinit var sync: ImageView
    lateinit var forgotpasscode: ImageView
    /**
     * Set by the load callbacks in loadAd; while it is null, an unlock goes straight to
     * MainActivity with no ad.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Read from prefs with an empty default, so it is empty for a signed-out user. When set, it is
     * the path segment under the database root and under "diary/" in storage.
     */
    var uid: String = ""
    /**
     * Filled only when the launching intent carries the extra; it is only ever compared to
     * "reminder".
     */
    var pass_extra: String = ""
    /**
     * The stored passcode that the four typed digits must equal exactly; commas are removed from
     * it in onCreate.
     */
    var pass_shared: String = ""

    /**
     * Every key seen in the cloud database pages, kept so syncDatabaseProcessing can find local
     * entries the cloud lacks.
     */
    var cloudCreatedList: ArrayList<String> = ArrayList()
    /**
     * Local entry keys from db.getDiaryCreatedList, read only in the mixed case of
     * syncDatabaseProcessing.
     */
    var offlineCreatedList: ArrayList<String> = ArrayList()
    /**
     * Keys to upload, walked by index in cloudDatabaseUpload; no key is added twice in the mixed
     * case.
     */
    var pendingCreatedList: ArrayList<String> = ArrayList()

    /**
     * Zero means the user gets ads, so loadAd requests an interstitial.
     */
    var premiumuser: Int = 0
    /**
     * A value of 2 makes loadAd request non-personalized ads.
     */
    var termsaccept = 0
    /**
     * The executor, prompt and prompt info are assigned only when biometrics are on, and they are
     * used only inside that branch.
     */
    lateinit var executor: Executor
    lateinit var biometricPrompt: BiometricPrompt
    lateinit var promptInfo: BiometricPrompt.PromptInfo

    /**
     * The progress dialog is shown when a sync starts and dismissed in lastSyncDetailsSaver; the
     * text view names the current stage or the count of files left.
     */
    lateinit var progressTextview: TextView
    lateinit var progressDialog: Dialog

    /**
     * Storage root; audio files live under "diary/<uid>/<name>".
     */
    lateinit var fStorage: StorageReference
    /**
     * Database root; note entries live under "<uid>/<key>".
     */
    lateinit var fDatabase: DatabaseReference

    /**
     * Reads all settings first, because the theme must be set before inflation and loadAd needs
     * premiumuser and termsaccept.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every read and write in this class uses the same "pref" file.
        val sPreferences = getSharedPreferences("pref", MODE_PRIVATE)

        //Shared Prefernce ***Read
        var theme = sPreferences.getInt("theme", R.style.WhiteTheme)
        // A missing key yields the empty default, so the !! never meets null here.
        uid = sPreferences.getString("uid", "")!!
        pass_shared = sPreferences.getString("pass_shared", "")!!
        premiumuser = sPreferences.getInt("premiumuser", 0)
        termsaccept = sPreferences.getInt("termsaccept", 0)
        // Biometrics default to on when the setting was never saved.
        var fingerprintstatus = sPreferences.getBoolean("biometricstatus", true)

        // The theme must be applied before setContentView, or the inflated views keep the default
        // theme.
        setTheme(theme)
        setContentView(R.layout.activity_passcode)
        // Started early so the ad may be loaded by the time the user unlocks; loading is
        // asynchronous.
        loadAd()

        // Any analytics failure is swallowed so the lock screen still opens.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PasscodeActivity")
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PasscodeActivity")
            firebaseAnalytics.logEvent("PasscodeActivity", bundle)
        } catch (e: Exception) {

        }

        //Initializing DB
        db = DatabaseHandler(this)

        //Initializing ids
        one = findViewById(R.id.one)
        two = findViewById(R.id.two)
        three = findViewById(R.id.three)
        four = findViewById(R.id.four)
        five = findViewById(R.id.five)
        six = findViewById(R.id.six)
        seven = findViewById(R.id.seven)
        eight = findViewById(R.id.eight)
        nine = findViewById(R.id.nine)
        zero = findViewById(R.id.zero)
        backs = findViewById(R.id.backs)
        finger = findViewById(R.id.finger)
        txt = findViewById(R.id.txt)
        passtxt = findViewById(R.id.passtxt)
        sync = findViewById(R.id.sync)
        forgotpasscode = findViewById(R.id.forgotpasscode)

        //Getting data from intent
        // Both the "reminder" path and the default path open MainActivity the same way.
        if (intent.hasExtra("pass_extra")) {
            // The extra is read only when present, so pass_extra stays empty otherwise.
            pass_extra = intent.getStringExtra("pass_extra")!!
        }

        //Initializing
        txt.text = getString(R.string.enter_passcode2)
        // Each digit only appends; the TextWatcher below reacts once the field reaches four
        // characters.
        one.setOnClickListener({ passtxt.append("1") })
        two.setOnClickListener({ passtxt.append("2") })
        three.setOnClickListener({ passtxt.append("3") })
        four.setOnClickListener({ passtxt.append("4") })
        five.setOnClickListener({ passtxt.append("5") })
        six.setOnClickListener({ passtxt.append("6") })
        seven.setOnClickListener({ passtxt.append("7") })
        eight.setOnClickListener({ passtxt.append("8") })
        nine.setOnClickListener({ passtxt.append("9") })
        zero.setOnClickListener({ passtxt.append("0") })
        // Backspace drops the last character, so "123" becomes "12" and an empty field is left
        // unchanged. setText moves the caret, so the selection is put back at the end.
        backs.setOnClickListener({
            var setoff = passtxt.getText().toString()
            if (setoff.length > 0) {
                setoff = setoff.substring(0, setoff.length - 1)
                passtxt.setText(setoff)
            }
            passtxt.setSelection(passtxt.length())
        })

        fDatabase = Firebase.database.reference
        fStorage = FirebaseStorage.getInstance().reference

        // Strips commas from the saved passcode and writes it back, so "1,2,3,4" becomes "1234"
        // and later compares match a typed "1234". commit writes synchronously.
        if (pass_shared.contains(",")) {

            pass_shared = pass_shared.replace(",".toRegex(), "")
            val editor = sPreferences.edit()
            editor.putString("pass_shared", pass_shared)
            editor.commit()
        }
        // The prompt exists only in this branch; in the other branch the icon never touches
        // biometricPrompt.
        if (fingerprintstatus) {
            finger.setImageResource(R.drawable.ic_baseline_fingerprint_24)
            // The main executor runs the callbacks on the UI thread, where starting an activity
            // and finishing are allowed.
            executor = ContextCompat.getMainExecutor(this)
            biometricPrompt = BiometricPrompt(
                this, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult
                    ) {
                        super.onAuthenticationSucceeded(result)

                        // With an interstitial loaded, MainActivity opens only after the ad is
                        // dismissed or fails to show. Without one it opens at once.
                        if (mInterstitialAd != null) {

                            // When the ad shows, navigation waits for one of the two full-screen
                            // callbacks below, and each starts MainActivity and finishes.
                            mInterstitialAd?.show(this@PasscodeActivity)
                            mInterstitialAd?.fullScreenContentCallback =
                                object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        val inte = Intent(this@PasscodeActivity, MainActivity::class.java)
                                        startActivity(inte)
                                        finish()
                                    }
                                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                        val inte = Intent(this@PasscodeActivity, MainActivity::class.java)
                                        startActivity(inte)
                                        finish()
                                    }
                                }
                        } else if (pass_extra == "reminder") {

                            val inte = Intent(this@PasscodeActivity, MainActivity::class.java)
                            startActivity(inte)
                            finish()

                        } else {
                            val inte = Intent(this@PasscodeActivity, MainActivity::class.java)
                            startActivity(inte)
                            finish()

                        }
                    }
                })
            // The prompt library requires negative button text when device credentials are not
            // allowed; here that button lets the user fall back to the keypad.
            promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.app_name) + " - " + getString(R.string.biometric_unlock))
                .setSubtitle(getString(R.string.biometric_message))
                .setNegativeButtonText(getString(R.string.use_passcode))
                .build()
            // The prompt appears as soon as the screen opens, and tapping the fingerprint icon
            // shows it again.
            biometricPrompt.authenticate(promptInfo);

            finger.setOnClickListener({
                biometricPrompt.authenticate(promptInfo);
            })
        } else {

            // Without biometrics the icon only warns when fewer than four digits are typed; the
            // actual check always happens in the TextWatcher at length four.
            finger.setImageResource(R.drawable.ic_done_passcode_24dp)
            finger.setOnClickListener({

                if (passtxt.text.toString().length < 4) {
                    Toast.makeText(this, getString(R.string.short_passcode), Toast.LENGTH_SHORT)
                        .show()
                }
            })
        }
        //TextChangeListener for Password
        passtxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Runs on every edit, including the setText("") in the delayed block, which gives
            // length 0 and so posts nothing. Typing 1, 2, 3, 4 posts one check when the fourth
            // digit arrives.
            override fun afterTextChanged(s: Editable) {
                val typed = s.toString()
                if (typed.length == 4) {

                    val handler = Handler(Looper.getMainLooper())
                    // typed is captured now, so the 200 ms delay compares what was typed. The field
                    // is cleared before the result is known, on success or failure.
                    handler.postDelayed({
                        passtxt.setText("")
                        // An exact string compare: "1234" against a stored "1234" unlocks, and any
                        // other four digits fall to the toast.
                        if (typed == pass_shared) {

                            if (mInterstitialAd != null) {

                                mInterstitialAd?.show(this@PasscodeActivity)
                                mInterstitialAd?.fullScreenContentCallback =
                                    object : FullScreenContentCallback() {
                                        override fun onAdDismissedFullScreenContent() {
                                            val inte = Intent(this@PasscodeActivity, MainActivity::class.java)
                                            startActivity(inte)
                                            finish()
                                        }
                                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                            val inte = Intent(this@PasscodeActivity, MainActivity::class.java)
                                            startActivity(inte)
                                            finish()
                                        }
                                    }
                            } else if (pass_extra == "reminder") {

                                val inte = Intent(this@PasscodeActivity, MainActivity::class.java)
                                startActivity(inte)
                                finish()

                            } else {
                                val inte = Intent(this@PasscodeActivity, MainActivity::class.java)
                                startActivity(inte)
                                finish()

                            }


                        } else {

                            // The field is already empty at this point, so the user can type a
                            // fresh attempt at once.
                            Toast.makeText(
                                this@PasscodeActivity,
                                getString(R.string.incorrect_passcode),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }, 200)


                }
            }
        })

        // The icon reflects whether a uid is stored, which decides whether sync can run.
        if (uid.length > 0) {
            sync.setImageResource(R.drawable.ic_sync_passcode_24dp)
        } else {
            sync.setImageResource(R.drawable.ic_cloud_off_passcode_24dp)
        }

        // Built once and reused by every sync, including the one from the reset dialog.
        progressDialog = Dialog(this)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.dialogbox_progress)
        progressTextview = progressDialog.findViewById(R.id.progressTextview)

        sync.setOnClickListener({
            // A manual sync clears the flag, so finishing it never enables step 2 of the reset
            // dialog.
            dataRecoveryFlag = 0
            if (uid.isNotEmpty()) {
                progressDialog.show()
                progressTextview.text = getString(R.string.syncing_notes)
                // An empty cursor asks for the first page of keys.
                cloudDatabaseDownload("")
            } else {
                // Signed-out users get only a warning, and no sync starts.
                var warningDialog = MaterialAlertDialogBuilder(this)
                    .setCancelable(true)
                    .setTitle(R.string.cloud_off_warning_title)
                    .setMessage(R.string.cloud_off_warning_message)
                    .setPositiveButton(R.string.okay) { dialog, which ->

                    }
                warningDialog.create().show()
            }
        })

        // The three reset steps unlock in order: step 2 is enabled by syncComplete after a step-1
        // sync, and step 3 by step 2.
        forgotpasscode.setOnClickListener({
            var dialogbox = LayoutInflater.from(this)
                .inflate(R.layout.dialogbox_forgot_passcode, null)
            var messageTextview = dialogbox.findViewById<TextView>(R.id.messageTextview)
            var stepsLayout = dialogbox.findViewById<LinearLayout>(R.id.stepsLinearlayout)
            // Kept in fields because syncComplete, reached from the sync callbacks, enables
            // step2Button. Each opening of the dialog rebinds them to the new views.
            step1Button = dialogbox.findViewById<MaterialButton>(R.id.step1Button)
            step2Button = dialogbox.findViewById<MaterialButton>(R.id.step2Button)
            step3Button = dialogbox.findViewById<MaterialButton>(R.id.step3Button)
            step2Button.isEnabled = false
            step3Button.isEnabled = false
            step2Button.alpha = 0.3f
            step3Button.alpha = 0.3f

            if (uid.isNotEmpty()) {
                messageTextview.setText(R.string.forgot_passcode_signedin_message)
            } else {
                messageTextview.setText(R.string.forgot_passcode_not_signedin_message)
                // Without a uid there is nothing to recover, so the steps are hidden and only the
                // message shows.
                stepsLayout.visibility = View.GONE
            }

            var dialog = AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(dialogbox)
                .create()
            dialog.show()


            // Sets the flag before syncing, so a run that completes without a clearing failure
            // enables step 2.
            step1Button.setOnClickListener({
                dataRecoveryFlag = 1
                progressDialog.show()
                progressTextview.text = getString(R.string.syncing_notes)
                cloudDatabaseDownload("")

            })

            // Deletes all local notes, clears every pref (passcode, uid, theme, sync time) and
            // signs out of Firebase. uid is also emptied in memory, so this instance treats the
            // user as signed out afterwards.
            step2Button.setOnClickListener({
                uid = ""
                db.deleteAllNotes()
                val prefs = getSharedPreferences("pref", MODE_PRIVATE)
                val editor = prefs.edit()
                editor.clear()
                editor.commit()
                val mAuth = FirebaseAuth.getInstance()
                mAuth.signOut()
                step3Button.isEnabled = true
                step3Button.alpha = 1f
                Toast.makeText(this, getString(R.string.cleared_success), Toast.LENGTH_SHORT)
                    .show()
            })

            // finishAffinity closes this task's activities, so Back cannot return to the lock
            // screen.
            step3Button.setOnClickListener({
                var startScreenActivity = Intent(this, StartScreenActivity::class.java)
                startActivity(startScreenActivity)
                finishAffinity()
            })


        })

    }

    /**
     * Pages the user's entries by key, 256 at a time. str is the last key of the previous page and
     * startAfter excludes it, so a page ending at key K continues from just after K. Any non-empty
     * page triggers another request, so paging ends only when a request returns no children.
     */
    private fun cloudDatabaseDownload(str: String) {

        val myRef = if (str == "") {
            fDatabase.child(uid + "/").orderByKey().limitToFirst(256)
        } else {
            fDatabase.child(uid + "/").orderByKey().startAfter(str).limitToFirst(256)
        }
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.childrenCount > 0) {
                    var strNew: String = ""
                    for (items in dataSnapshot.children) {
                        // Every key is recorded, including ones already stored locally, so the
                        // later comparison sees the whole cloud set.
                        cloudCreatedList.add(items.key!!)
                        // Each child is mapped to FirebaseDataItemDurationText. Keys must parse as
                        // Long, because both the check and the insert use the key as a number.
                        val diaryItem = items.getValue(FirebaseDataItemDurationText::class.java)
                        // Only when isContentPresent returns 0 is the entry inserted; a null text
                        // is stored as "".
                        if (db.isContentPresent(items.key!!.toLong()) == 0) {
                            if (diaryItem != null) {
                                if (diaryItem.textContent == null) {
                                    db.downloadVoiceNote(
                                        items.key!!.toLong(),
                                        diaryItem.duration!!,
                                        ""
                                    )
                                } else {
                                    db.downloadVoiceNote(
                                        items.key!!.toLong(),
                                        diaryItem.duration!!,
                                        diaryItem.textContent
                                    )
                                }
                            }
                        }
                        // The last non-null key becomes the cursor for the next page; a null key
                        // would print as "null" and is skipped.
                        if (items.key.toString() != "null") {
                            strNew = items.key!!
                        }
                    }
                    cloudDatabaseDownload(strNew)
                } else {
                    syncDatabaseProcessing()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(
                    this@PasscodeActivity,
                    getString(R.string.something_went_wrong) + " Error 201",
                    Toast.LENGTH_SHORT
                ).show()
                // A failed read skips all uploads and goes straight to the storage download pass,
                // which still ends in lastSyncDetailsSaver. Notes may be left unsynced, so step 2
                // of the reset dialog stays off.
                dataRecoveryFlag = 0
                startDownloadStorage()
            }
        })
    }

    /**
     * Picks one of three cases. With local notes and an empty cloud, every local key is uploaded.
     * With both empty, the run finishes at once and skips the storage passes. Otherwise the
     * pending keys are the local ones not in the cloud plus those from getPendingSyncStatusList.
     * For example, local [a,b,c], cloud [b] and pending [c] give [a,c].
     */
    private fun syncDatabaseProcessing() {

        if (db.countVoiceNotes() != 0 && cloudCreatedList.size == 0) {
            pendingCreatedList = db.getDiaryCreatedList()
            cloudDatabaseUpload(0)
        } else if (db.countVoiceNotes() == 0 && cloudCreatedList.size == 0) {
            lastSyncDetailsSaver()
        } else {
            offlineCreatedList = db.getDiaryCreatedList()
            for (i in offlineCreatedList.indices) {
                if (!cloudCreatedList.contains(offlineCreatedList[i])) {
                    pendingCreatedList.add(offlineCreatedList[i])
                }
            }
            // Entries the database reports as pending are added too, skipping ones already queued.
            var reStoredList = db.getPendingSyncStatusList()
            for (i in reStoredList.indices) {
                if (!pendingCreatedList.contains(reStoredList[i])) {
                    pendingCreatedList.add(reStoredList[i])
                }
            }
            // With nothing to upload, the run moves straight to listing storage files.
            if (pendingCreatedList.size == 0) {
                progressTextview.text = getString(R.string.syncing_photos)
                cloudStorageDownload(null)
            } else {
                cloudDatabaseUpload(0)
            }
        }
    }

    /**
     * Uploads pending entries one at a time, each starting only from the previous write's
     * callback. A successful write sets the entry's text sync status to 1 through its row id. A
     * failed write clears dataRecoveryFlag and moves on. Past the last index, the storage listing
     * starts.
     */
    private fun cloudDatabaseUpload(index: Int) {

        if (index < pendingCreatedList.size) {
            // Only the first returned row is used; an empty result is skipped with a toast and,
            // unlike a failed write, leaves dataRecoveryFlag unchanged.
            val pendingContent = db.getPendingSingleContent(pendingCreatedList[index])
            if (pendingContent.size != 0) {
                val diaryItems = DataItemDurationText(
                    pendingContent[0].duration,
                    pendingContent[0].textContent
                )
                fDatabase.child(uid).child(pendingCreatedList[index]).setValue(diaryItems)
                    .addOnSuccessListener {
                        db.updateTextsyncstatus(pendingContent[0].id, 1)
                        cloudDatabaseUpload(index + 1)
                    }.addOnFailureListener {
                        Toast.makeText(
                            this,
                            getString(R.string.entries_ignored) + " Error 101",
                            Toast.LENGTH_SHORT
                        ).show()
                        dataRecoveryFlag = 0
                        cloudDatabaseUpload(index + 1)
                    }
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.entries_ignored) + " Error 102",
                    Toast.LENGTH_SHORT
                ).show()
                cloudDatabaseUpload(index + 1)
            }
        } else {
            progressTextview.text = getString(R.string.syncing_photos)
            cloudStorageDownload(null)
        }
    }

    /**
     * Lists files under "diary/<uid>" in pages of 256. A null token means the first page. Each
     * name is kept in cloudAudioList for the download pass.
     */
    fun cloudStorageDownload(pageToken: String?) {
        try {

            val listRef = fStorage.child("diary/" + uid)
            val listPageTask: Task<ListResult> =
                if (pageToken != null) listRef.list(256, pageToken) else listRef.list(256)

            // The ktx component functions destructure ListResult into items, prefixes and the next
            // page token; prefixes are ignored.
            listPageTask.addOnSuccessListener { (items, _, nextPageToken) ->
                items.forEach { item ->
                    cloudAudioList.add(item.name)
                    // dropLast(4) strips the last four characters of the name, so "12345.abc"
                    // gives "12345". The rest must parse as a Long.
                    var timemilli = item.name.dropLast(4)

                    // A file already in the cloud sets the voice sync status of a matching local
                    // row to 1, but only while it is still 0.
                    if (db.CountTimemilli(timemilli.toLong()) != 0 && (db.getVoicesyncstatus(timemilli.toLong())) == 0) {
                        db.updateVoicesyncstatus(timemilli.toLong(), 1)
                    }
                }

                // Check if there is more data to fetch with the next page token
                if (nextPageToken != null) {
                    cloudStorageDownload(nextPageToken)
                } else {
                    syncStorageProcessing()
                }
            }.addOnFailureListener {
                // A failed listing skips all audio uploads and downloads only the names collected
                // from the earlier pages.
                Toast.makeText(
                    this,
                    getString(R.string.something_went_wrong) + " Error 202",
                    Toast.LENGTH_SHORT
                ).show()
                dataRecoveryFlag = 0
                startDownloadStorage()
            }


        } catch (e: Exception) {
            // Catches synchronous errors thrown while building the list request and falls through
            // to the download pass in the same way.
            Toast.makeText(
                this,
                getString(R.string.something_went_wrong) + " Error 203",
                Toast.LENGTH_SHORT
            ).show()
            dataRecoveryFlag = 0
            startDownloadStorage()
        }
    }

    /**
     * A local audio name is queued only if the cloud lacks it and its cached file exists and is
     * non-empty. For example, local [x,y] and cloud [x] with y at zero bytes queue nothing, and
     * the run goes to the download pass.
     */
    private fun syncStorageProcessing() {
        try {
            offlineAudioList = db.getDiaryCreatedListAudios()
            for (i in offlineAudioList.indices) {
                if (!cloudAudioList.contains(offlineAudioList[i])) {
                    val file = File(
                        application.cacheDir,
                        "audio/" + offlineAudioList[i]
                    )
                    if (file.exists() && file.length() != 0L) {
                        pendingAudioList.add(offlineAudioList[i])
                    }
                }
            }
            if (pendingAudioList.size > 0) {
                // Shows the full queue size before the first upload; cloudStorageUpload counts it
                // down.
                progressTextview.text =
                    (pendingAudioList.size).toString() + " " + getString(R.string.photos_remaining)
                cloudStorageUpload(0)
            } else {
                startDownloadStorage()
            }
        } catch (e: Exception) {
            Toast.makeText(
                this,
                getString(R.string.something_went_wrong) + " Error 204",
                Toast.LENGTH_SHORT
            ).show()
            dataRecoveryFlag = 0
            startDownloadStorage()
        }

    }

    /**
     * These fields are initialized at construction, whatever their position in the class.
     * pendingAudioList is filled by syncStorageProcessing, cloudAudioList by the listing pages,
     * and offlineAudioList from the local database.
     */
    var pendingAudioList: ArrayList<String> = ArrayList()
    var cloudAudioList: ArrayList<String> = ArrayList()
    var offlineAudioList: ArrayList<String> = ArrayList()

    /**
     * Uploads queued files one at a time from cacheDir/audio to "diary/<uid>/<name>", each
     * starting from the previous callback. The remaining count is size minus (index + 1), so with
     * 5 queued, finishing index 1 shows 3.
     */
    fun cloudStorageUpload(index: Int) {
        if (index < pendingAudioList.size) {
            val file = File(
                application.cacheDir,
                "audio/" + pendingAudioList[index]
            )
            // The file is checked again at upload time, not only when it was queued.
            if (file.exists() && file.length() != 0L) {
                try {
                    val audioRef =
                        fStorage.child("diary/" + uid + "/" + pendingAudioList[index])
                    val uploadTask = audioRef.putFile(Uri.fromFile(file))

                    uploadTask.addOnSuccessListener {

                        progressTextview.text =
                            (pendingAudioList.size - (index + 1)).toString() + " " + getString(R.string.photos_remaining)
                        var timemilli = pendingAudioList[index].dropLast(4)

                        // Uses the same status rule as the listing: set to 1 only for an existing
                        // local row whose status is still 0.
                        if (db.CountTimemilli(timemilli.toLong()) != 0 && (db.getVoicesyncstatus(timemilli.toLong())) == 0) {
                            db.updateVoicesyncstatus(timemilli.toLong(), 1)
                        }

                        cloudStorageUpload(index + 1)
                    }.addOnFailureListener {
                        // A failed upload still counts down, clears dataRecoveryFlag and goes on
                        // to the next file.
                        progressTextview.text =
                            (pendingAudioList.size - (index + 1)).toString() + " " + getString(R.string.photos_remaining)
                        dataRecoveryFlag = 0
                        cloudStorageUpload(index + 1)
                    }
                } catch (e: Exception) {
                    // A thrown exception abandons the remaining uploads and jumps to the download
                    // pass.
                    Toast.makeText(
                        this,
                        getString(R.string.something_went_wrong) + " Error 205",
                        Toast.LENGTH_SHORT
                    ).show()
                    dataRecoveryFlag = 0
                    startDownloadStorage()
                }

            } else {
                // A file that is missing or empty at this point is still counted down and gets its
                // status set by the same rule, with no upload.
                progressTextview.text =
                    (pendingAudioList.size - (index + 1)).toString() + " " + getString(R.string.photos_remaining)
                var timemilli = pendingAudioList[index].dropLast(4)

                if (db.CountTimemilli(timemilli.toLong()) != 0 && (db.getVoicesyncstatus(timemilli.toLong())) == 0) {
                    db.updateVoicesyncstatus(timemilli.toLong(), 1)
                }

                cloudStorageUpload(index + 1)
            }
        } else {
            progressTextview.text = getString(R.string.downloading_voice_records)
            startDownloadStorage()
        }
    }

    /**
     * Only starts the download pass at index 0.
     */
    fun startDownloadStorage() {
        downloadStorage(0)
    }

    /**
     * Walks cloudAudioList in order. A name already cached with non-empty content is skipped; any
     * other is fetched into cacheDir/audio. Success and failure both continue to the next name,
     * and a failure here leaves dataRecoveryFlag unchanged. Past the end, the run finishes in
     * lastSyncDetailsSaver.
     */
    fun downloadStorage(index: Int) {
        if (index < cloudAudioList.size) {

            val file = File(
                application.cacheDir,
                "audio/" + cloudAudioList[index]
            )
            if (file.exists() && file.length() != 0L) {
                downloadStorage(index + 1)
            } else {

                val audioRef =
                    fStorage.child("diary/" + uid + "/" + cloudAudioList[index])
                // mkdirs does nothing if the folder exists, but it must run before createNewFile,
                // which throws when the parent folder is missing.
                File(
                    application.cacheDir,
                    "audio"
                ).mkdirs()
                val myFile = File(
                    application.cacheDir,
                    "audio/" + cloudAudioList[index]
                )
                myFile.createNewFile()
                audioRef.getFile(myFile).addOnSuccessListener {
                    downloadStorage(index + 1)
                }.addOnFailureListener {
                    downloadStorage(index + 1)
                }
            }
        } else {
            progressTextview.text = getString(R.string.sync_finishing)
            lastSyncDetailsSaver()
        }

    }

    /**
     * Stores the finish time in epoch milliseconds as "synctime", reports success and dismisses
     * the progress dialog unless the activity is finishing; any dismissal error is swallowed.
     */
    fun lastSyncDetailsSaver() {
        val date = Date().time
        val sPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        val editor = sPreferences.edit()
        editor.putLong("synctime", date)
        editor.commit()
        Toast.makeText(this, getString(R.string.synced_successfully), Toast.LENGTH_SHORT).show()
        try {
            if (!this.isFinishing) {
                progressDialog.dismiss()
            }
        } catch (ex: java.lang.Exception) {

        }

        // Only a sync started from step 1 of the reset dialog sets the flag to 1, and a failed
        // read or upload clears it, so only a recovery sync that completed enables step 2.
        if (dataRecoveryFlag == 1) {
            syncComplete()
        }
    }

    /**
     * step2Button is set here only when dataRecoveryFlag is 1. Only step 1 sets that flag, after
     * the dialog has bound the buttons, so the lateinit field is assigned by then.
     */
    fun syncComplete() {
        step2Button.isEnabled = true
        step2Button.alpha = 1f
    }

    /**
     * 1 marks a recovery sync from step 1. A manual sync resets it, and database upload failures,
     * listing failures, storage upload failures and processing errors clear it.
     */
    var dataRecoveryFlag = 0
    lateinit var step1Button: MaterialButton
    lateinit var step2Button: MaterialButton
    lateinit var step3Button: MaterialButton
    /**
     * Declared here, but assigned in onCreate with the other digit buttons, before any listener
     * uses it.
     */
    lateinit var zero: Button

    /**
     * Requests an interstitial only for non-premium users and stores the result in
     * mInterstitialAd; a failed load leaves it null. One load is made per onCreate.
     */
    fun loadAd() {

        if (premiumuser == 0) {


            // For termsaccept 2, the extras bundle sets the AdMob "npa" flag to "1", which asks
            // for non-personalized ads.
            val adRequest = if (termsaccept != 2) {
                AdRequest.Builder().build()
            } else {

                val extras = Bundle()
                extras.putString("npa", "1")
                AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            }
            InterstitialAd.load(
                this,
                getString(R.string.full_ad_unit_id),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }
                })
        }
    }

}
