/*
 * Shows one saved voice note: it loads the record from DatabaseHandler using the "id" extra and
 * plays the matching cached .aac file with MediaPlayer. A Handler runnable reposts itself every
 * second to keep the SeekBar and elapsed-time label in step with playback. Editing and deleting
 * change the local database and, when prefs hold a non-empty uid, the Firebase Realtime Database
 * node and Storage file keyed by uid and the note's timeMilli. For non-premium users an
 * interstitial is requested in onCreate and may be shown before a delete, after an edit or on
 * back, with the real action run from the ad callbacks. A native ad fills ad_frame when one
 * arrives.
 */
package com.elnoto.voicediarynotes

import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import kotlin.random.Random

class ReadActivity : AppCompatActivity() {

    lateinit var voiceSeekbar: SeekBar
    lateinit var passTextView: TextView
    lateinit var dueTextView: TextView
    lateinit var playPauseImageview: ImageView
    lateinit var dateTextView: TextView
    lateinit var timeTextView: TextView
    lateinit var textcontentTextview: TextView
    lateinit var toolbar: Toolbar
    lateinit var deleteButton: ImageView
    lateinit var shareButton: ImageView
    lateinit var editButton: ImageView
    lateinit var ad_frame: FrameLayout
    /**
     * Stays null until the load callback in loadAd succeeds, and is set back to null once shown,
     * so a loaded ad is shown at most once. Each show path checks it and otherwise runs its action
     * directly.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Read from prefs; 0 means both the interstitial and the native ad are requested.
     */
    var premiumuser:Int = 0
    /**
     * A value of 2 makes every ad request carry the AdMob "npa" extra, which asks for
     * non-personalized ads.
     */
    var termsaccept:Int = 0
    lateinit var prefs: SharedPreferences
    lateinit var db: DatabaseHandler
    /**
     * Local row id of the note, or -1 when the intent has no "id" extra.
     */
    var idValue:Long = 0
    /**
     * The note's timeMilli. It names the cached audio file, the Realtime Database child and the
     * Storage object, so all three stay linked through this one value.
     */
    var journalMilli:Long = 0

    /**
     * Tracks whether the UI shows the playing state; the ticker checks it so the end-of-track icon
     * switch happens only once.
     */
    var playBoolean = true
    /**
     * Taken from the stored duration rather than from the player, and compared with player
     * position in the ticker.
     */
    var totalseconds:Long = 0

    private lateinit var mediaPlayer: MediaPlayer
    lateinit var handler: Handler
    private lateinit var runnable: Runnable

    lateinit var theDialog: AlertDialog
    lateinit var textContent: EditText
    lateinit var doneFab: FloatingActionButton

    var uid = ""
    lateinit var fStorage: StorageReference
    lateinit var fDatabase: DatabaseReference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Prefs must be read before loadAd below, because loadAd decides on premiumuser and
        // termsaccept.
        prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // An empty uid means the note is kept only locally; edit and delete then skip Firebase.
        uid = prefs.getString("uid", "")!!
        premiumuser = prefs.getInt("premiumuser", 0)
        termsaccept = prefs.getInt("termsaccept", 0)
        setContentView(R.layout.activity_read)

        idValue = intent.getLongExtra("id", -1)
        db = DatabaseHandler(this)
        fDatabase = Firebase.database.reference
        fStorage = FirebaseStorage.getInstance().reference

        // Requested early so the interstitial has time to load before the user taps delete, edit
        // or back.
        loadAd()

        voiceSeekbar = findViewById(R.id.voiceSeekbar)
        passTextView = findViewById(R.id.passTextview)
        dueTextView = findViewById(R.id.dueTextview)
        playPauseImageview = findViewById(R.id.playPauseImageview)
        dateTextView = findViewById(R.id.dateTextview)
        timeTextView = findViewById(R.id.timeTextview)
        textcontentTextview = findViewById(R.id.textcontentTextview)
        toolbar = findViewById(R.id.toolbar)
        deleteButton = findViewById(R.id.deleteButton)
        shareButton = findViewById(R.id.shareButton)
        editButton = findViewById(R.id.editButton)
        ad_frame =findViewById(R.id.ad_frame)
        ad_frame.visibility = View.GONE

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)


        // Fetched by its own query, while the display below uses journal.timeMilli from the full
        // record.
        journalMilli = db.getTimemilli(idValue)
        handler = Handler(Looper.getMainLooper())

        val journal = db.getaVoiceNote(idValue)
        val dateFormat = SimpleDateFormat("dd MMM yyyy, EEEE")
        val dateString = dateFormat.format(journal.timeMilli)
        val timeFormat = SimpleDateFormat("hh:mm aa")
        val timeString = timeFormat.format(journal.timeMilli)
        dateTextView.setText(dateString)
        timeTextView.setText(timeString)
        textcontentTextview.setText(journal.textContent)

        // Duration is in milliseconds; for example 125000 gives 125 s, minutes 2 and seconds 5,
        // shown as "02 : 05".
        val minutes: Long = ((journal.duration / 1000) / 60)
        val seconds: Long = ((journal.duration / 1000) % 60)
        totalseconds = journal.duration / 1000
        dueTextView.setText((DecimalFormat("00").format(minutes))
                + " : "
                + (DecimalFormat("00").format(seconds)))
        mediaPlayer = MediaPlayer()
        try {
            // Audio lives at cacheDir/audio/<timeMilli>.aac. Any failure here is caught and
            // printed, so the date, time and text still show.
            val audioFileLocation = Uri.fromFile(File(application.cacheDir, "audio/"+journal.timeMilli+".aac"))
            mediaPlayer.setDataSource(audioFileLocation.toString())
            mediaPlayer.prepare()
            mediaPlayer.start()
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Must run after prepare, since it reads the player's duration to set the seekbar max.
        initializeSeekBar()
        voiceSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is in seconds, hence the factor of 1000. The fromUser check matters
                // because the ticker sets progress every second, and without it every tick would
                // trigger a seek.
                if (fromUser) {
                    mediaPlayer.seekTo(progress * 1000)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        playPauseImageview.setOnClickListener {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause()
                playPauseImageview.setImageResource(R.drawable.ic_baseline_play_circle_outline_24)
                playBoolean = false
            } else {
                mediaPlayer.start()
                playPauseImageview.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24)
                playBoolean = true
            }
        }

        // When an interstitial is ready, deletion waits for the ad to be dismissed or to fail;
        // otherwise it runs at once.
        deleteButton.setOnClickListener {
            if(mInterstitialAd!= null){
                mInterstitialAd?.show(this)
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        deleteFunction()
                    }

                    override fun onAdDismissedFullScreenContent() {
                        deleteFunction()
                    }
                }
            }else{
                deleteFunction()
            }

        }

        shareButton.setOnClickListener {

            // Built the same way as the playback path, but from journalMilli.
            val file = File(application.cacheDir.toString()+"/audio/" + journalMilli +".aac")
            if (file.exists() && file.length()!=0L) {   // .exists() and file.length() !=0 is to ensure file exists
                // The authority string must match a FileProvider declared for the app; the
                // provider turns the cache file into a content URI that other apps can open.
                val uri = FileProvider.getUriForFile(
                    this,
                    "com.elnoto.voicediarynotes.provider",
                    file
                )

                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, "")
                // Gives the receiving app temporary read access to that content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(uri, contentResolver.getType(uri))
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                startActivity(Intent.createChooser(intent, "SEND"))   // SEND is the title of window that will popup
            } else {
                Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show()
            }

        }

            // The frame stays hidden unless a native ad actually loads, so there is no empty gap
            // on screen.
            ad_frame.visibility = View.GONE
            if(premiumuser == 0) {
                //Loading native ad in read activity
                val adLoader = AdLoader.Builder(this, getString(R.string.native_ad_unit_content))
                    .forNativeAd { nativeContentAd ->

                        ad_frame.visibility = View.VISIBLE
                        // Show the ad.
                        val adView = layoutInflater
                            .inflate(
                                R.layout.nativead_detail,
                                null
                            ) as MaterialCardView
                        populateNativeAdView(nativeContentAd, adView)
                        ad_frame.removeAllViews()
                        ad_frame.addView(adView)
                    }.build()

                // Same consent rule as loadAd, but read straight from prefs rather than from the
                // termsaccept field.
                if (prefs.getInt("termsaccept", 0) == 2) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adLoader.loadAd(
                        AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                    )
                } else {
                    adLoader.loadAd(AdRequest.Builder().build())
                }
            }

        editButton.setOnClickListener{
            val dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialogbox_edit, null
            )
            val builder: MaterialAlertDialogBuilder =  MaterialAlertDialogBuilder(this)
            builder.setCancelable(true)
            builder.setView(dialogView)
            theDialog = builder.create()
            textContent = dialogView.findViewById(R.id.textContent)
            doneFab = dialogView.findViewById(R.id.doneFab)

            // Re-read from the database on each tap, so the dialog shows text saved by earlier
            // edits in this session.
            val note: DataItemVoiceNote =db.getaVoiceNote(idValue)
            textContent.setText(note.textContent)

            theDialog.show()

            doneFab.setOnClickListener{
                theDialog.dismiss()
            }

            // Saving happens on dismiss, so tapping done, tapping outside or pressing back all
            // store the current text.
            theDialog.setOnDismissListener {
                db.updateVoiceNote(idValue, textContent.text.toString())
                // The remote write is only attempted with a uid. The text sync status becomes 1
                // only when Firebase reports success; otherwise it is left unchanged.
                if (uid!=""){
                    fDatabase.child(uid).child(journalMilli.toString()).child("textContent").setValue(textContent.text.toString()).addOnSuccessListener {
                        db.updateTextsyncstatuswithtimeMilli(journalMilli, 1)
                    }

                }
                // Same deferral as delete: editFinished runs after the ad closes or fails to show,
                // or at once if no ad is loaded.
                if(mInterstitialAd!= null){
                    mInterstitialAd?.show(this)
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            mInterstitialAd = null
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            editFinished()
                        }

                        override fun onAdDismissedFullScreenContent() {
                            editFinished()
                        }
                    }
                }else{
                    editFinished()
                }

            }

        }
    }



    /**
     * Required for to get current seconds of a mediaplayer to feed seekbar
     */
    private fun getCurrentSeconds(player: MediaPlayer) = player.currentPosition/1000

    /**
     * Required for to get total seconds of a mediaplayer to feed seekbar
     */
    private fun getSeconds(player: MediaPlayer) = player.duration/1000

    /**
     * Sets the seekbar max in whole seconds and starts a one-second ticker that mirrors the player
     * position into the seekbar and passTextView.
     */
    private fun initializeSeekBar() {
        voiceSeekbar.max = getSeconds(mediaPlayer)
        runnable = Runnable {
            // Do something repetitive here
            val currentPosition = getCurrentSeconds(mediaPlayer)
            voiceSeekbar.progress = currentPosition
            // Flips the icon one second before the stored end, since the integer-second position
            // may never reach totalseconds. For a 125 s note this fires at 124 s, and playBoolean
            // stops it repeating.
            if(currentPosition >= totalseconds -1 && playBoolean){
                playBoolean = false
                playPauseImageview.setImageResource(R.drawable.ic_baseline_play_circle_outline_24)
            }

            // For example, position 75 gives minutes 1 and seconds 15, shown as "01 : 15".
            val minutes: Int = currentPosition / 60
            val seconds: Int = currentPosition % 60
            passTextView.text = (DecimalFormat("00").format(minutes)
                    + " : "
                    + DecimalFormat("00").format(seconds))

            // The runnable reposts itself and is only removed in onDestroy, so it keeps ticking
            // while playback is paused.
            handler.postDelayed(runnable, 1*1000L)
        }
        handler.postDelayed(runnable, 1*1000L)
    }

    /**
     * Releases the player and then removes the pending ticker, so no later tick reads the released
     * player.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.stop()
        mediaPlayer.reset()
        mediaPlayer.release()
        handler.removeCallbacks(runnable)
        playBoolean = false
    }

    /**
     * Pausing on leave keeps audio from playing in the background; the icon and flag are reset to
     * match.
     */
    override fun onPause() {
        super.onPause()
        mediaPlayer.pause()
        playBoolean = false
        playPauseImageview.setImageResource(R.drawable.ic_baseline_play_circle_outline_24)
    }


    /**
     * Registers the headline, media and call-to-action views with the NativeAdView, fills in their
     * text, and then hands over the ad. setNativeAd comes last so that the registered asset views
     * are in place when the ad is attached.
     */
    private fun populateNativeAdView(
        nativeContentAd: NativeAd,
        adCardView: MaterialCardView
    ) {
        val nativeAdView: NativeAdView = adCardView.findViewById(R.id.nativecontentad)
        nativeAdView.headlineView = nativeAdView.findViewById(R.id.contentad_headline)
        nativeAdView.mediaView = nativeAdView.findViewById(R.id.contentad_image)
        nativeAdView.callToActionView = nativeAdView.findViewById(R.id.contentad_call_to_action)


        (nativeAdView.headlineView as TextView).text = nativeContentAd.headline
        (nativeAdView.callToActionView as Button).text = nativeContentAd.callToAction
        nativeAdView.setNativeAd(nativeContentAd)
    }


    /**
     * Only non-premium users get a request. The result lands in mInterstitialAd asynchronously,
     * and a failed load leaves it null, so callers fall back to acting directly.
     */
    fun loadAd(){
        if(premiumuser == 0){
            var adRequest = AdRequest.Builder().build()
            if(termsaccept==2){
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()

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

    /**
     * Remote removal of the database node and the Storage file is started but not awaited. The
     * local row is deleted regardless, and the activity moves on at once.
     */
    fun deleteFunction() {
        if (uid.length >0){
            val mDatabase = FirebaseDatabase.getInstance().getReference("$uid/$journalMilli")
            mDatabase.removeValue()
            val storageRef = fStorage.child("diary/$uid/$journalMilli.aac")
            storageRef.delete().addOnSuccessListener {
            }
        }
        db.deleteNote(idValue)
        Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, MainActivity::class.java))
        // Starts MainActivity and clears this task's activities, so the list reopens fresh instead
        // of returning to a note that no longer exists.
        finishAffinity()
    }

    /**
     * Same navigation as after a delete, so the list reloads and shows the edited text.
     */
    fun editFinished() {
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, MainActivity::class.java))
        finishAffinity()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Routes the toolbar up arrow through onBackPressed, so it gets the same chance of an
        // interstitial as the back button.
        if(item.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Closes the screen only after the interstitial is dismissed or fails to show, or at once when
     * none is loaded.
     */
    fun adShowFunctionBack(){
        if(mInterstitialAd!= null){
            mInterstitialAd?.show(this)
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mInterstitialAd = null
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    finish()
                }

                override fun onAdDismissedFullScreenContent() {
                    finish()
                }
            }
        }else{
            finish()
        }
    }

    override fun onBackPressed() {
        // nextInt(1,4) returns 1, 2 or 3, and only 2 tries an ad, so one back press in three
        // attempts to show one.
        val adRandom = Random.nextInt(1,4) // 66% chance of not showing interstitial
        if(adRandom ==2 ) {
            adShowFunctionBack()
        }else{
            finish()
        }
    }


}
