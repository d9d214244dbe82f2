/*
 * Runs the home screen of a voice diary. It lists voice notes from the local DatabaseHandler,
 * records new AAC notes from the microphone inside a dialog, and saves each note locally; when a
 * uid is stored, it also writes the note's text to Firebase Realtime Database. Preferences are
 * read once in onCreate (uid, theme, terms answer, launch counter, rating and premium flags), and
 * they decide which dialogs appear and whether interstitial ads load. A recording starts in
 * recordFunction and ends in a dismiss listener that either saves or discards it, then rebuilds
 * the list adapter and may show a preloaded interstitial. A Play Billing client checks
 * subscriptions and then in-app purchases, writes the premium flag to preferences and acknowledges
 * purchases.
 */
package com.elnoto.voicediarynotes

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import java.io.File
import java.util.ArrayList

/**
 * Registers itself as the PurchasesUpdatedListener of its own BillingClient, so purchase updates
 * from that client arrive in onPurchasesUpdated below.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {
    public lateinit var db: DatabaseHandler
    /**
     * Replaced as a whole on every refresh, and each refresh also builds a new RecyclerAdapterHome
     * around the new list instead of updating the old adapter.
     */
    public lateinit var homedata: ArrayList<DataItemVoiceNote>
    public lateinit var homeRecyclerview: RecyclerView
    public lateinit var homelistAdapter: RecyclerAdapterHome
    public lateinit var gridLayoutManager: GridLayoutManager
    public lateinit var emptycontent: RelativeLayout

    public lateinit var toolbar: Toolbar
    public lateinit var accountButton: ImageView
    public lateinit var syncButton: ImageView
    public lateinit var recordFab: FloatingActionButton

    //recorder
    public lateinit var recorder: MediaRecorder
    /**
     * 0 while recording and 1 while paused; the pause button and the save path both branch on it.
     */
    var pauseFlag: Int = 0
    /**
     * elapsedRealtime at the last pause, or 0 to mean the next chronoStart begins a fresh count
     * instead of resuming.
     */
    var mLastStopTime: Long = 0
    public lateinit var doneFab: FloatingActionButton
    public lateinit var deleteButton: ImageView
    public lateinit var chronometer: Chronometer
    public lateinit var playPause: ImageView
    public lateinit var textContent: EditText
    public lateinit var signinandsync: MaterialButton

    /**
     * Holds a loaded interstitial until it is shown; it is null while nothing is loaded, after a
     * failed load and once an ad has been shown.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Recreated by every recordFunction call; the recorder's info listener and the done and delete
     * buttons all dismiss whichever dialog is current.
     */
    lateinit var theDialog: AlertDialog
    /**
     * Wall-clock start time of the current recording in milliseconds. It names the audio file and
     * keys the local row and the Firebase child.
     */
    var time: Long = 0

    // firebase vars
    public lateinit var fStorage: StorageReference
    public lateinit var fDatabase: DatabaseReference

    //prefvars
    public lateinit var prefs: SharedPreferences
    /**
     * An empty string means no signed-in account, and every cloud write and upload below is
     * skipped in that case.
     */
    var uid: String = ""
    /**
     * A style resource id stored in preferences, applied before the layout is inflated.
     */
    var themeint: Int = R.style.WhiteTheme
    /**
     * Read only in onCreate; the terms dialog buttons write the preference but not this field, so
     * an answer given now takes effect on the next launch.
     */
    var termsaccept: Int = 0 // 0 - no 1 - yes 2 - disagree
    /**
     * Launch counter read before onCreate stores it incremented, so the value here is the count of
     * earlier launches.
     */
    var homepopup: Int = 0
    var promote: Int = 0 // 0 - no 1 - yes
    /**
     * Read once here; queryPurchases writes only the preference, so a newly detected purchase
     * stops ad loading and the premium dialog only from the next launch.
     */
    var premiumuser: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //PREFERENCES LOAD
        prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // getString returns the non-null default when the key is missing, which keeps the
        // assertion from throwing.
        uid = prefs.getString("uid", "")!!
        themeint = prefs.getInt("theme", R.style.WhiteTheme)
        termsaccept = prefs.getInt("termsaccept", 0)
        homepopup = prefs.getInt("homepopup", 0)
        promote = prefs.getInt("promote", 0)
        premiumuser = prefs.getInt("premiumuser", 0)

        //THEME DETAILS
        setTheme(themeint)
        setContentView(R.layout.activity_main)

        // Started early so an ad may already be loaded by the first save; it relies on premiumuser
        // and termsaccept having just been read.
        loadAd()

        //INITIALIZATIONS
        val context = this
        db = DatabaseHandler(context)
        fDatabase = Firebase.database.reference
        fStorage = FirebaseStorage.getInstance().reference

        //ID LOADS
        toolbar = findViewById(R.id.toolbar)
        accountButton = findViewById(R.id.accountButton)
        recordFab = findViewById(R.id.recordFab)
        homeRecyclerview = findViewById(R.id.homeRecyclerview)
        signinandsync = findViewById(R.id.signinandsync)
        emptycontent = findViewById(R.id.emptycontent)
        syncButton = findViewById(R.id.syncButton)

        // The sign-in button is shown only while no account uid is stored.
        if(uid == ""){
            signinandsync.visibility = View.VISIBLE
        } else {
            signinandsync.visibility = View.GONE
        }


        //RECYCLERVIEW SETUP
        gridLayoutManager = GridLayoutManager(context, 1)
        homeRecyclerview.layoutManager = gridLayoutManager
        homedata = db.getVoiceNotes()

        // EMPTY CONTENT SETUP
        if (homedata.size != 0) {
            emptycontent.visibility = View.GONE
        } else {
            emptycontent.visibility = View.VISIBLE
        }

        homelistAdapter = RecyclerAdapterHome(
            this,
            context,
            homedata)
        homeRecyclerview.adapter = homelistAdapter


        // REQUEST NOTIFICATION PERMISSION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionUtils.requestPermission(this, 1, POST_NOTIFICATIONS)
        }

        // Listeners
        recordFab.setOnClickListener {
            recordFunction()
        }

        accountButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        signinandsync.setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        syncButton.setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }

        // Cloud upload pending record

        if(uid != "") {
            // Only the most recent pending recording is retried. A result of 0 is taken to mean
            // none, and the file name is rebuilt as timestamp plus ".aac", matching
            // recordFunction's naming.
            val latestPendingVoice = db.getLatestPendingVoiceTimemilli()
            if (latestPendingVoice != 0L) cloudStorageUpload(latestPendingVoice.toString() + ".aac")
        }


        // AGREE TO TERMS ACCEPTANCE
        if (termsaccept == 0) {
            // Shown while no answer is stored. The dialog is cancelable, so closing it without
            // pressing a button leaves 0 and it appears again on the next launch.
            val agreedialog = Dialog(context)
            agreedialog.setCancelable(true)
            agreedialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            agreedialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            agreedialog.setContentView(R.layout.dialogbox_policy_and_terms)
            agreedialog.show()
            val textbox1 = agreedialog.findViewById<TextView>(R.id.textbox1)
            val textbox2 = agreedialog.findViewById<TextView>(R.id.textbox2)
            textbox1.setText("Privacy Policy")
            textbox2.setText("Your privacy is important to us and we want to make it easy for you to understand. We will collect and use your data in accordance with our privacy policy and terms & conditions. Please go through our detailed privacy and terms articles to understand. Understanding these terms is important because, by using our services, you're agreeing to these terms.")
            val agreeButton = agreedialog.findViewById<MaterialButton>(R.id.dialogb1)
            val privacyButton = agreedialog.findViewById<TextView>(R.id.dialogb3)
            val disagreeButton = agreedialog.findViewById<MaterialButton>(R.id.dialogb4)
            disagreeButton.setText("Disagree")
            agreeButton.setText("Agree")
            privacyButton.setText("Privacy Policy")
            privacyButton.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.app-maker.example/privacy.html")
                        )
                    )
                } catch (e: Exception) {

                }
            }
            agreeButton.setOnClickListener {
                val mEditor =
                    context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                // commit writes synchronously; the value 1 stands for agree in the termsaccept
                // scheme.
                mEditor.putInt("termsaccept", 1).commit()
                agreedialog.dismiss()
            }
            disagreeButton.setOnClickListener{
                val mEditor =
                    context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                // Storing 2 makes loadAd add the non-personalized ads extra from the next launch
                // on.
                mEditor.putInt("termsaccept", 2).commit()
                agreedialog.dismiss()
            }
        }

        // RATE NOW AND PREMIUM USER ASK
        val mEditor =
            context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        mEditor.putInt("homepopup", homepopup + 1).commit()
        if(homepopup%3 == 0 && promote == 0 && homepopup != 0){
            appPromote()
        } else if (termsaccept != 0 && premiumuser != 1){
            premiumPurchaseRequest()
        }


        // INITIATE GOOGLE PURCHASE LISTENER
        try {
            // Pending purchases are enabled on the builder, and this activity is registered as the
            // listener for purchase updates.
            billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build()

            // queryPurchases runs only after a successful setup. A disconnect is ignored and not
            // retried here, so the premium flag is simply not refreshed on that launch.
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        queryPurchases()
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        } catch (e: Exception){}
    }

    /**
     * Shows the premium offer; Purchase opens PurchaseActivity and closes the dialog, and Later
     * only closes it. It stores nothing, so the offer can return on the next launch.
     */
    private fun premiumPurchaseRequest() {
        val promotionDialog = Dialog(this)
        promotionDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        promotionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        promotionDialog.setContentView(R.layout.dialogbox_premium_promotion)
        promotionDialog.show()
        val textbox1 = promotionDialog.findViewById<TextView>(R.id.textbox1)
        val textbox2 = promotionDialog.findViewById<TextView>(R.id.textbox2)
        textbox1.setText(getString(R.string.special_discount))
        textbox2.setText(getString(R.string.dont_miss_premium))
        val laterButton = promotionDialog.findViewById<MaterialButton>(R.id.dialogb2)
        val purchaseButton = promotionDialog.findViewById<MaterialButton>(R.id.dialogb3)
        laterButton.setText(getString(R.string.later))
        purchaseButton.setText(getString(R.string.purchase))
        purchaseButton.setOnClickListener {
            startActivity(Intent(this, PurchaseActivity::class.java))
            promotionDialog.dismiss()
        }
        laterButton.setOnClickListener {
            promotionDialog.dismiss()
        }
    }

    /**
     * Shows the rating prompt. Only Rate stores promote = 1, which stops future prompts; Later
     * leaves the flag at 0, so the prompt returns on the next launch whose counter is a multiple
     * of 3.
     */
    private fun appPromote() {
        val ratedialog = Dialog(this)
        ratedialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        ratedialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        ratedialog.setContentView(R.layout.dialogbox_app_promote)
        ratedialog.show()
        val textbox1 = ratedialog.findViewById<TextView>(R.id.textbox1)
        val textbox2 = ratedialog.findViewById<TextView>(R.id.textbox2)
        textbox1.setText(getString(R.string.love_using_app))
        textbox2.setText(getString(R.string.love_using_app_msg))
        val laterButton = ratedialog.findViewById<Button>(R.id.dialogb2)
        val rateButton = ratedialog.findViewById<Button>(R.id.dialogb3)
        laterButton.setText(getString(R.string.later))
        rateButton.setText(getString(R.string.rate_now))
        rateButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=com.elnoto.voicediarynotes")
            // The market: scheme needs an installed store app; when no activity handles it, the
            // same intent is retried with the web address of the listing.
            if (!tryStartActivity(intent)) {
                intent.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.elnoto.voicediarynotes")
                tryStartActivity(intent)
            }
            val mEditor =
                getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            // Written whether or not either intent could be started.
            mEditor.putInt("promote", 1).commit()
            ratedialog.dismiss()
        }
        laterButton.setOnClickListener {
            ratedialog.dismiss()
        }

    }


    /**
     * Turns a missing handler into a false result so callers can try a fallback; any other
     * exception still propagates.
     */
    private fun tryStartActivity(intent: Intent): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Proceeds only when PermissionUtils.requestPermission returns true for RECORD_AUDIO with
     * request code 2. It then sets up the recorder and the dialog, starts recording and the
     * chronometer together, and leaves saving or discarding to the dialog's dismiss listener.
     */
    private fun recordFunction() {
        if (PermissionUtils.requestPermission(this, 2, RECORD_AUDIO)) {
            // Creates cache/audio if needed; cloudStorageUpload reads files from the same folder
            // under the same naming.
            val folder = File(getApplication().cacheDir, "audio")
            folder.mkdirs()

            // The millisecond timestamp becomes the file name, for example 12345 gives 12345.aac.
            time = System.currentTimeMillis()
            val audiofilename: String = time.toString() + ".aac"
            val file = File(getApplication().cacheDir, "audio/" + audiofilename)
            val audiofileUri: Uri = Uri.fromFile(file)


            // The MediaRecorder(Context) constructor exists from API 31; older versions use the
            // no-argument constructor.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(this)
            } else {
                MediaRecorder()
            }
            // MediaRecorder requires this order: source before output format, format before
            // encoder, and all of them before prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setMaxDuration(1800000) // 30 Minutes
            recorder.setMaxFileSize(5000000) // Approximately 5 megabytes

            // The File overload of setOutputFile exists only from API 26, so older versions pass
            // the path string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                recorder.setOutputFile(file)
            } else {
                recorder.setOutputFile(audiofileUri.path)
            }

            // Reaching either limit dismisses the dialog. savedelete is still 0 then, so the
            // partial recording goes through the save branch.
            recorder.setOnInfoListener { mr, what, extra ->
                when (what) {
                    MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                        theDialog.dismiss()
                    }
                    MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                        theDialog.dismiss()
                    }
                }
            }

            // DIALOG SET UP
            val context = this
            val dialogView: View =
                LayoutInflater.from(context).inflate(R.layout.dialogbox_record, null)
            val builder = MaterialAlertDialogBuilder(context).setCancelable(true)
            builder.setView(dialogView)
            // The dialog is cancelable, so back presses and outside touches also dismiss it and
            // therefore save.
            theDialog = builder.create()

            // DIALOG ID LOAD
            deleteButton = dialogView.findViewById(R.id.deleteButton)
            chronometer = dialogView.findViewById(R.id.chronometer)
            playPause = dialogView.findViewById(R.id.playPause)
            textContent = dialogView.findViewById(R.id.textContent)
            doneFab = dialogView.findViewById(R.id.doneFab)

            //Starting recording and chrono
            recorder.prepare()
            recorder.start()
            chronoStart()

            theDialog.show()

            // MediaRecorder.pause and resume need API 24, so the toggle is hidden below that.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) playPause.visibility = View.GONE

            // Pause / resume toggle
            pauseFlag = 0
            playPause.setOnClickListener {
                if (pauseFlag == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        recorder.pause()
                        chronoPause()
                        pauseFlag = 1
                        playPause.setImageResource(R.drawable.ic_baseline_play_circle_outline_24)
                    }
                } else if (pauseFlag == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        recorder.resume()
                        chronoStart()
                        pauseFlag = 0
                        playPause.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24)
                    }
                }

            }

            // for catching the dismiss for save and not to save at delete
            var savedelete = 0
            theDialog.setOnDismissListener(DialogInterface.OnDismissListener {
                when (savedelete) {
                    0 -> {
                        /*save*/
                        // PLAY SOUND, STOP RECORDER AND CHRONO, SAVE NOTE
                        // UPDATE LIST
                        val mediaPlayer = MediaPlayer.create(context, R.raw.stop)
                        mediaPlayer.start()
                        mediaPlayer.setOnCompletionListener { it.release() }
                        // Stop, reset and release in this order. The recorder cannot be reused
                        // afterwards, so each recording builds a new one. stop throws when no
                        // audio was recorded yet; the note is still saved.
                        try { recorder.stop() } catch (e: RuntimeException) {}
                        recorder.reset()
                        recorder.release()


                        // While paused, chronoStart shifts the base forward by the paused interval
                        // so that timevalue below leaves out the pause. Example: base 1000, paused
                        // at 5000, saved at 8000 gives base 4000 and timevalue 4000 ms.
                        if (pauseFlag == 1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                chronoStart()
                                pauseFlag = 0
                                playPause.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24)
                            }
                        } else {
                            chronometer.stop()
                        }
                        mLastStopTime = 0

                        // Recorded length in milliseconds, measured on the chronometer's
                        // elapsedRealtime scale.
                        val timevalue = SystemClock.elapsedRealtime() - chronometer.base

                        /*Functions involved in saving voicenotes*/
                        db.addVoiceNote(time, timevalue, textContent.text.toString())
                        if(uid != ""){
                            val note = DataItemDurationText(timevalue, textContent.text.toString())

                            fDatabase
                                .child(uid)
                                .child(time.toString())
                                .setValue(note)
                                .addOnSuccessListener {

                                    db.updateTextsyncstatuswithtimeMilli(time, 1)

                                }
                        }


                        // Reloads from the database so the new note appears, then toggles the
                        // empty state again.
                        homedata = db.getVoiceNotes()
                        if (homedata.size != 0) {
                            emptycontent.visibility = View.GONE
                        } else {
                            emptycontent.visibility = View.VISIBLE
                        }
                        homelistAdapter = RecyclerAdapterHome(this,
                            context,
                            homedata)
                        homeRecyclerview.adapter = homelistAdapter


                        // Each path through adShowFunction shows the "saved" toast, either right
                        // away or after the ad closes.
                        adShowFunction()

                    }
                    1 -> {
                        /* delete */
                        val mediaPlayer = MediaPlayer.create(context, R.raw.deleted)
                        mediaPlayer.start()
                        mediaPlayer.setOnCompletionListener { it.release() }

                        // STOP RECORDER AND CHRONO WITHOUT ASSIGNING VALUES
                        try { recorder.stop() } catch (e: RuntimeException) {}
                        recorder.reset()
                        recorder.release()
                        chronometer.stop()
                        mLastStopTime = 0
                        savedelete = 0
                    }
                    else -> {}
                }
            })

            // Dismissing with savedelete at 0 lets the listener save.
            doneFab.setOnClickListener {
                theDialog.dismiss()
            }

            deleteButton.setOnClickListener {
                // Has to be set before dismiss, because the dismiss listener reads it to choose
                // the delete branch.
                savedelete = 1
                theDialog.dismiss()
            }
        }
    }

    /**
     * Runs the same stop, release, chronometer and save steps as the dialog's save branch, then
     * shows the toast itself and refreshes the list, without going through the ad.
     */
    fun saveFunction() {
        val context = this
        val mediaPlayer = MediaPlayer.create(context, R.raw.stop)
        mediaPlayer.start()
        mediaPlayer.setOnCompletionListener { it.release() }
        try { recorder.stop() } catch (e: RuntimeException) {}
        recorder.reset()
        recorder.release()

        if (pauseFlag == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                chronoStart()
                pauseFlag = 0
                playPause.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24)
            }
        } else {
            chronometer.stop()
        }
        mLastStopTime = 0

        val timevalue = SystemClock.elapsedRealtime() - chronometer.base

        db.addVoiceNote(time, timevalue, textContent.text.toString())
        if(uid != ""){
            val note = DataItemDurationText(timevalue, textContent.text.toString())

            fDatabase
                .child(uid)
                .child(time.toString())
                .setValue(note)
                .addOnSuccessListener {
                    db.updateTextsyncstatuswithtimeMilli(time, 1)
                }
        }
        Toast.makeText(context, getString(R.string.saved), Toast.LENGTH_SHORT).show()

        homedata = db.getVoiceNotes()
        if (homedata.size != 0) {
            emptycontent.visibility = View.GONE
        } else {
            emptycontent.visibility = View.VISIBLE
        }
        homelistAdapter = RecyclerAdapterHome(this,
            context,
            homedata)
        homeRecyclerview.adapter = homelistAdapter
    }

    /**
     * Shows the loaded interstitial and then sets its callbacks: closing it or failing to show it
     * gives the "saved" toast and loads the next ad, and a shown ad clears the reference so it is
     * not shown twice. Without a loaded ad, it shows the toast and starts loading one for the next
     * save.
     */
    fun adShowFunction() {
        // Show the ad if it's ready.
        if (mInterstitialAd != null) {
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(this)
            }
            if (mInterstitialAd != null) {
                mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Toast.makeText(this@MainActivity, getString(R.string.saved), Toast.LENGTH_SHORT).show()
                        loadAd()
                    }
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Toast.makeText(this@MainActivity, getString(R.string.saved), Toast.LENGTH_SHORT).show()
                        loadAd()
                    }
                    override fun onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        // Set the ad reference to null so you don't show the ad a second time.
                        mInterstitialAd = null
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
            loadAd()
        }
    }

    /**
     * Loads an ad only for non-premium users; the result is stored in mInterstitialAd for
     * adShowFunction.
     */
    fun loadAd() { //load ad
        if(premiumuser == 0) {
            var adRequest = AdRequest.Builder().build()
            // When the terms were refused (2), the request carries the AdMob non-personalized ads
            // extra through the adapter bundle.
            if(termsaccept  == 2){
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            }

            InterstitialAd.load(this,getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })
        }
    }

    /**
     * Uploads one cached recording to Firebase Storage. On success it marks the matching row's
     * voice sync status as 1 and refreshes the list, but only if that row exists and was still 0.
     */
    fun cloudStorageUpload(audiofilename:String){
        val file = File(getApplication().cacheDir, "audio/" + audiofilename)
        // Missing or empty files are skipped silently, leaving the row pending for a later launch.
        if(file.exists() && file.length() != 0L){
            try {
                val childReference = fStorage.child("diary/" + uid + "/" + audiofilename)
                val uploadTask = childReference.putFile(Uri.fromFile(file))
                uploadTask.addOnSuccessListener {
                    // CALL DATABASE MARK SYNC STATUS AS UPLOADED
                    val timemilli = audiofilename.dropLast(4).toLong()
                    // A note deleted before the upload finished leaves no row, so the status
                    // update and refresh are skipped.
                    if(db.CountTimemilli(timemilli) != 0){
                        if(db.getVoicesyncstatus(timemilli) == 0) {
                            db.updateVoicesyncstatus(timemilli, 1)

                            // IF UPLOADED - SHOW ON UI
                            homedata = db.getVoiceNotes()
                            if (homedata.size != 0) {
                                emptycontent.visibility = View.GONE
                            } else {
                                emptycontent.visibility = View.VISIBLE
                            }
                            homelistAdapter = RecyclerAdapterHome(
                                this,
                                this,
                                homedata
                            )
                            homeRecyclerview.adapter = homelistAdapter
                        }
                    }

                }
            } catch (e: Exception){}
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finishAffinity also finishes every activity below this one in the task, so back from
        // home leaves the app.
        finishAffinity()
    }

    /**
     * A zero mLastStopTime starts counting from now. Otherwise the base moves forward by the time
     * spent paused: base 1000, paused at 5000 and resumed at 8000 gives base 4000, and the display
     * continues from 4 seconds.
     */
    private fun chronoStart() {
        if (mLastStopTime == 0L) {
            chronometer.base = SystemClock.elapsedRealtime()
        } else {
            val intervalOnPause =
                SystemClock.elapsedRealtime() - mLastStopTime
            chronometer.base = chronometer.base + intervalOnPause
        }
        chronometer.start()
    }

    /**
     * Records the pause moment for chronoStart to measure the paused interval from.
     */
    private fun chronoPause() {
        chronometer.stop()
        mLastStopTime = SystemClock.elapsedRealtime()
    }

    /*Google Billing Conditions*/

    private var billingClient: BillingClient? = null

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }
    }

    /**
     * Checks subscriptions first and in-app purchases only when no subscription is in the
     * PURCHASED state. It stores premiumuser 1 if either list has one and 0 otherwise, and passes
     * each purchase of the matching list to handlePurchase.
     */
    fun queryPurchases() {
        val mEditor =
            getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        // The same editor instance is captured by the nested callbacks, and each branch commits
        // one value.
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)

        billingClient!!.queryPurchasesAsync(params.build()) { billingResult, subscriptionsList ->
            if (subscriptionsList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                mEditor.putInt("premiumuser", 1).commit()
                for (purchase in subscriptionsList) {
                    handlePurchase(purchase)
                }
            } else {
                // refer to inapppurchases
                val inappparams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)

                billingClient!!.queryPurchasesAsync(
                    inappparams.build()
                ) { billingResult, inAppPurchasesList ->
                    if (inAppPurchasesList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                        mEditor.putInt("premiumuser", 1).commit()
                        for (purchase in inAppPurchasesList) {
                            handlePurchase(purchase)
                        }
                    } else {
                        mEditor.putInt("premiumuser", 0).commit()
                    }
                }
            }
        }
    }

    /**
     * Acknowledges purchases that are PURCHASED but not yet acknowledged; purchases in other
     * states are left alone. The acknowledge response is received by an empty listener, so its
     * result is not checked.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            // Acknowledge purchase
            val acknowledgePurchaseResponseListener =
                AcknowledgePurchaseResponseListener { }
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient!!.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener
                )
            }
        }
    }


}
