/*
 * Manages the user's cloud account on one screen: Google or email/password sign-in through
 * Firebase Authentication, sign-out, email verification, account deletion, and a two-way sync of
 * local notes and audio files. The sync is a chain of asynchronous callbacks, each step starting
 * the next. It pages note keys down from the Realtime Database, uploads local notes the cloud
 * lacks, and pages the audio file names in Storage. It then uploads local audio the cloud lacks,
 * downloads cloud audio missing from the cache, and records the sync time. The list fields and uid
 * are shared across the chain, and uid must be non-empty before any step runs. updateUI runs from
 * onStart and after every sign-in change, and starts the first sync when no sync time is stored.
 */
package com.elnoto.voicediarynotes

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds views, Firebase handles and sync state for one screen. Every sync path ends in
 * lastSyncDetailsSaver, which finishes the whole task, so the sync lists live only as long as one
 * run.
 */
class AccountActivity : AppCompatActivity() {

    /**
     * Local note store; the sync compares and updates its rows by note id, the numeric form of the
     * cloud keys.
     */
    lateinit var db: DatabaseHandler
    /**
     * Root of the Realtime Database; each note is written under uid/<note id>.
     */
    lateinit var fDatabase: DatabaseReference
    lateinit var fStorage: StorageReference
    lateinit var auth: FirebaseAuth
    lateinit var sign_in_button: SignInButton
    lateinit var googleSignInClient: GoogleSignInClient
    lateinit var progressBar: ProgressBar
    lateinit var sign_out_button: MaterialButton
    lateinit var profileimage: ImageView
    lateinit var profileback: ImageView
    lateinit var cloudtxt0: TextView
    lateinit var cloudtxt: TextView
    lateinit var cloudtxt2: TextView
    lateinit var profilename: TextView
    lateinit var profilemailid: TextView
    lateinit var sync: MaterialButton
    lateinit var emailSignin: MaterialButton
    /**
     * Stays up for the whole sync chain; its text view is updated at each stage, and
     * lastSyncDetailsSaver dismisses it.
     */
    lateinit var progressDialog: Dialog
    lateinit var progressTextview: TextView
    /**
     * Created only when emailSignInDialog runs; emailSignIn dismisses it on success, so that path
     * must be reached through the dialog.
     */
    private lateinit var signInDialog: Dialog
    /**
     * Created only when emailSignUpDialog runs; createAccount dismisses it after the profile
     * update succeeds.
     */
    private lateinit var signUpDialog: Dialog
    lateinit var verifyEmailButton: MaterialButton
    lateinit var verifyemaillin: LinearLayout
    lateinit var logedindetailslin: LinearLayout
    lateinit var deleteAccount: TextView
    lateinit var privacy: TextView
    /**
     * Set to the local note count whenever a sync starts.
     */
    var redirectFlag = 0

    lateinit var toolbar: Toolbar
    lateinit var prefs: SharedPreferences

    /**
     * Firebase user id, or empty when signed out. It is used as a path segment for both database
     * and storage, so an empty value would point at the roots; the sync button checks for it.
     */
    var uid = ""
    var themeint: Int = R.style.WhiteTheme

    /**
     * Keys of notes found in the cloud, filled page by page in cloudDatabaseDownload.
     */
    var cloudCreatedList = arrayListOf<String>()
    /**
     * Note ids still to upload, built in syncDatabaseProcessing and walked by index in
     * cloudDatabaseUpload.
     */
    var pendingCreatedList = arrayListOf<String>()
    /**
     * Ids of every local note, used only to find which ones the cloud lacks.
     */
    var offlineCreatedList = arrayListOf<String>()

    /**
     * Audio file names seen in Storage. The name minus its last four characters must parse as a
     * note id.
     */
    var cloudAudioList = arrayListOf<String>()
    /**
     * Local audio file names as reported by the database.
     */
    var offlineAudioList = arrayListOf<String>()
    /**
     * Local audio names whose cache file exists and is non-empty but is absent from the cloud;
     * cloudStorageUpload walks it by index.
     */
    var pendingAudioList = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All account and theme state lives in the private "pref" file; the "" default keeps the
        // !! below from failing when uid was never stored.
        prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        themeint = prefs.getInt("theme", R.style.WhiteTheme)
        uid = prefs.getString("uid", "")!!

        // The theme must be applied before setContentView so the layout inflates with it.
        setTheme(themeint)
        setContentView(R.layout.activity_account)
        val context = this@AccountActivity
        db = DatabaseHandler(context)
        progressBar = findViewById(R.id.progressBar)
        sign_in_button = findViewById(R.id.sign_in_button)
        sign_out_button = findViewById(R.id.sign_out_button)
        profileimage = findViewById(R.id.profileimage)
        profileback = findViewById(R.id.profileback)
        cloudtxt0 = findViewById(R.id.cloudtxt0)
        cloudtxt = findViewById(R.id.cloudtxt)
        cloudtxt2 = findViewById(R.id.cloudtxt2)
        profilename = findViewById(R.id.profilename)

        profilemailid = findViewById(R.id.profilemailid)
        sync = findViewById(R.id.sync)
        emailSignin = findViewById(R.id.emailSignin)
        verifyEmailButton = findViewById(R.id.verifyEmailButton)
        verifyemaillin = findViewById(R.id.verifyemaillin)
        logedindetailslin = findViewById(R.id.logedindetailslin)
        deleteAccount = findViewById(R.id.deleteAccount)
        privacy = findViewById(R.id.privacy)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.your_account)

        // A title-less dialog reused as the sync progress box; progressTextview is its only
        // updated view.
        progressDialog = Dialog(context)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.dialogbox_progress)
        progressTextview = progressDialog.findViewById(R.id.progressTextview)

        // Requesting an ID token for the web client id makes the Google result carry the token
        // that firebaseAuthWithGoogle turns into a Firebase credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id_firebase))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)
        auth = Firebase.auth
        fDatabase = Firebase.database.reference
        fStorage = FirebaseStorage.getInstance().reference

        sign_in_button.setOnClickListener { signIn() }
        emailSignin.setOnClickListener { emailSignInDialog() }
        sign_out_button.setOnClickListener { signOut() }
        deleteAccount.setOnClickListener { accountDeleteFunction() }
        verifyEmailButton.setOnClickListener { sendEmailVerification() }

        // Opens the privacy page in a browser; any exception, such as no app able to handle the
        // view intent, is ignored.
        privacy.setOnClickListener {
            try {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://www.diaryapp.example/privacy.html"
                    )
                )
                startActivity(browserIntent)
            } catch (e: Exception) {
                // Do Nothing
            }
        }

        // Manual sync; does nothing while signed out. Passing "" starts cloudDatabaseDownload at
        // the first page of keys.
        sync.setOnClickListener {
            if (uid != "") {
                progressBar.visibility = View.VISIBLE
                progressDialog.show()
                progressTextview.text = getString(R.string.syncing_notes)
                redirectFlag = db.countVoiceNotes()
                cloudDatabaseDownload("")
            }
        }
    }

    /**
     * Pages through the user's notes in the database, 256 keys at a time in key order, and copies
     * any note the local store lacks. Each page records its keys in cloudCreatedList, then
     * recurses with the last key as the cursor. An empty page ends the paging and hands over to
     * syncDatabaseProcessing. For example, 600 cloud notes give pages of 256, 256 and 88, then an
     * empty page.
     */
    private fun cloudDatabaseDownload(next: String) {
            var lastitem = ""
            val query: Query
            // "" selects the first page; any other value resumes strictly after that key, so no
            // key is read twice.
            query = if (next == "") {
                fDatabase.child(uid+"/").orderByKey().limitToFirst(256)
            } else {
                fDatabase.child(uid+"/").orderByKey().startAfter(next).limitToFirst(256)
            }
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Zero children means the previous page was the last one, or the user has no
                    // notes.
                    if (dataSnapshot.childrenCount > 0) {
                        for (postSnapshot in dataSnapshot.children) {
                            cloudCreatedList.add(postSnapshot.key!!)
                            // Keys are parsed with toLong, so every key under the user must be
                            // numeric.
                            val savedText = postSnapshot.getValue(FirebaseDataItemDurationText::class.java)
                            // Only notes absent locally are inserted, so a local copy is never
                            // overwritten by the cloud one. A value that fails to map to the data
                            // class is skipped, though its key still counts as present in the
                            // cloud.
                            if (db.isContentPresent(postSnapshot.key!!.toLong()) == 0 && savedText != null) {
                                // A missing text is stored as an empty string; duration is assumed
                                // present.
                                if (savedText.textContent == null) {
                                    db.downloadVoiceNote(
                                        postSnapshot.key!!.toLong(),
                                        savedText.duration!!,
                                        ""
                                    )
                                } else {
                                    db.downloadVoiceNote(
                                        postSnapshot.key!!.toLong(),
                                        savedText.duration!!,
                                        savedText.textContent
                                    )
                                }
                            }
                            // The last key of the page becomes the startAfter cursor for the next
                            // request.
                            lastitem = if (postSnapshot.key.toString() == "null") "" else postSnapshot.key!!
                        }
                        cloudDatabaseDownload(lastitem)
                    } else {
                        syncDatabaseProcessing()
                    }
                }

                // A failed or denied read skips the note upload and audio upload steps and goes
                // straight to downloading audio.
                override fun onCancelled(databaseError: DatabaseError) {
                    Toast.makeText(
                        this@AccountActivity,
                        getString(R.string.something_went_wrong) + " Error 201",
                        Toast.LENGTH_SHORT
                    ).show()
                    startDownloadStorage()
                }
            })
    }

    /**
     * Decides which local notes to upload, comparing local ids with the cloud keys. It has three
     * cases: local notes with an empty cloud upload everything; no notes on either side skips
     * straight to finishing, audio included; otherwise it uploads notes missing from the cloud
     * plus notes the database flags as pending.
     */
    private fun syncDatabaseProcessing(){
        if (db.countVoiceNotes() != 0 && cloudCreatedList.size == 0) {
            pendingCreatedList =
                db.getDiaryCreatedList()
            cloudDatabaseUpload(0)

        } else if (db.countVoiceNotes() == 0 && cloudCreatedList.size == 0) {
            lastSyncDetailsSaver()
        } else {
            // Example: local ids [1, 2, 3], cloud keys [2, 3, 4] and pending-status ids [3] give
            // pendingCreatedList [1, 3]. Note 4 is not handled here, because cloudDatabaseDownload
            // already copied it.
            offlineCreatedList =
                db.getDiaryCreatedList()
            for (i in 0 until offlineCreatedList.size) {
                if (!cloudCreatedList.contains(offlineCreatedList[i])) {
                    pendingCreatedList
                        .add(offlineCreatedList[i])
                }
            }

            // Ids with a pending sync flag are added even when the cloud has them, so edited notes
            // are written again; the contains check keeps each id once.
            val temppendinglist =
                db.getPendingSyncStatusList()
            for (i in temppendinglist.indices) {
                if (!pendingCreatedList.contains(temppendinglist[i])) {
                    pendingCreatedList.add(temppendinglist[i])
                }
            }

            // When nothing needs uploading, the chain moves straight on to listing audio in
            // Storage.
            if (pendingCreatedList.size != 0) {
                cloudDatabaseUpload(0)
            } else {
                progressTextview.text = getString(R.string.syncing_photos)
                cloudStorageDownload(null)
            }
        }
    }

    /**
     * Uploads pending notes one at a time; the next call starts only from this write's callback,
     * so at most one write is in flight and the order follows the list. A failed or empty entry
     * shows a toast and is skipped, so one bad note never stops the chain. After the last index it
     * moves on to listing audio.
     */
    private fun cloudDatabaseUpload(i: Int) {
        if (i < pendingCreatedList.size) {
            val textcontent = db.getPendingSingleContent(pendingCreatedList[i])
            if (textcontent.size != 0) {

                // The row's duration and text are wrapped in the shape stored under uid/<note id>,
                // replacing whatever was there.
                val text = DataItemDurationText(
                    textcontent[0].duration,
                    textcontent[0].textContent
                )

                fDatabase.child(uid)
                    .child(pendingCreatedList[i])
                    .setValue(text)
                    .addOnSuccessListener {
                        // The row is marked synced (status 1) only after the write succeeds, so a
                        // failed note stays pending for the next sync.
                        db.updateTextsyncstatus(
                            textcontent[0].id,
                            1
                        )
                        cloudDatabaseUpload(i + 1)
                    }
                    .addOnFailureListener {
                        Toast.makeText(
                            this@AccountActivity,
                            getString(R.string.entries_ignored) + " Error 101",
                            Toast.LENGTH_SHORT
                        ).show()
                        cloudDatabaseUpload(i + 1)
                    }
            } else {
                Toast.makeText(
                    this@AccountActivity,
                    getString(R.string.entries_ignored) + " Error 102",
                    Toast.LENGTH_SHORT
                ).show()
                cloudDatabaseUpload(i + 1)
            }
        } else {
            progressTextview.text = getString(R.string.syncing_photos)
            cloudStorageDownload(null)
        }
    }

    /**
     * Lists the user's audio folder in Storage, 256 names per page, using the page token from the
     * previous result; null requests the first page. Each name is recorded in cloudAudioList. A
     * matching local note whose voice status is 0 is marked 1, since its file is already in the
     * cloud. A null page token marks the last page and hands over to syncStorageProcessing. On
     * failure it skips uploads and goes straight to downloading audio.
     */
    fun cloudStorageDownload(next: String?) {
        // The try covers only building and starting the request; the success and failure listeners
        // run later, outside it.
        try {
            val listRef = fStorage.child( "diary/"+uid)
            if (next != null) {
                listRef.list(256, next).addOnSuccessListener { result ->
                    for (item in result.items) {
                        cloudAudioList.add(item.name)
                        // For a name of "12345" followed by a four-character suffix, dropLast(4)
                        // leaves "12345", which becomes note id 12345.
                        val voiceId: Long = item.name.dropLast(4).toLong()
                        // The status is only raised, never lowered, and only for notes that exist
                        // locally.
                        if (db.CountTimemilli(voiceId) != 0) {
                            if (db.getVoicesyncstatus(voiceId) == 0) {
                                db.updateVoicesyncstatus(voiceId, 1)
                            }
                        }
                    }
                    val nextPageToken: String? = result.pageToken
                    if (nextPageToken == null) {
                        syncStorageProcessing()
                    } else {
                        cloudStorageDownload(nextPageToken)
                    }
                }
                    .addOnFailureListener {
                        Toast.makeText(
                            this@AccountActivity,
                            getString(R.string.something_went_wrong) + " Error 202",
                            Toast.LENGTH_SHORT
                        ).show()
                        startDownloadStorage()
                    }
            } else {
                // Same handling as the paged branch above, for the first page.
                listRef.list(256).addOnSuccessListener { result ->
                    for (item in result.items) {
                        cloudAudioList.add(item.name)
                        val id: Long = item.name.dropLast(4).toLong()
                        if (db.CountTimemilli(id) != 0) {
                            if (db.getVoicesyncstatus(id) == 0) {
                                db.updateVoicesyncstatus(id, 1)
                            }
                        }
                    }
                    val nextPageToken: String? = result.pageToken
                    if (nextPageToken == null) {
                        syncStorageProcessing()
                    } else {
                        cloudStorageDownload(nextPageToken)
                    }
                }
                    .addOnFailureListener {
                        Toast.makeText(
                            this@AccountActivity,
                            getString(R.string.something_went_wrong) + " Error 202",
                            Toast.LENGTH_SHORT
                        ).show()
                        startDownloadStorage()
                    }
            }
        } catch (e: Exception) {
            Toast.makeText(
                this@AccountActivity,
                getString(R.string.something_went_wrong) + " Error 203",
                Toast.LENGTH_SHORT
            ).show()
            startDownloadStorage()
        }
    }

    /**
     * Picks local audio files to upload: those the cloud listing lacks and whose cache copy under
     * cacheDir/audio exists with non-zero length. For example, local [a, b, c], cloud [b] and an
     * empty cache file for c leave pending [a]. With nothing pending it goes straight to
     * downloading.
     */
    private fun syncStorageProcessing() {
        try {
            offlineAudioList = db.getDiaryCreatedListAudios()
            for (i in 0 until offlineAudioList.size) {
                if (!cloudAudioList.contains(offlineAudioList[i])) {
                    // Empty files are excluded, which also keeps the empty placeholders left by a
                    // failed download from being uploaded.
                    val file = File(application.cacheDir, "audio/" + offlineAudioList[i])
                    if (file.exists() && file.length() != 0L) {
                        pendingAudioList.add(offlineAudioList[i])
                    }
                }
            }

            if (pendingAudioList.size > 0) {
                progressTextview.text =
                    pendingAudioList.size.toString() + " " + getString(R.string.photos_remaining)
                cloudStorageUpload(0)
            } else {
                startDownloadStorage()
            }
        } catch (e: Exception) {
            Toast.makeText(
                this@AccountActivity,
                getString(R.string.something_went_wrong) + " Error 204",
                Toast.LENGTH_SHORT
            ).show()
            startDownloadStorage()
        }
    }

    /**
     * Uploads pending audio one file at a time, starting the next only from this upload's
     * callback. The remaining count shown is size minus (i + 1): with 5 pending, finishing index 0
     * shows 4. A failed upload still advances but leaves the note's status unchanged. After the
     * last index the chain moves to downloads.
     */
    fun cloudStorageUpload(i: Int) {
        if (i < pendingAudioList.size) {
            val file = File(application.cacheDir, "audio/" + pendingAudioList[i])
            // A file removed or emptied since syncStorageProcessing is not uploaded, and its note
            // is still marked synced when it exists with status 0.
            if (file.exists() && file.length() != 0L) {
                try {
                    // The object name matches the local file name, so the Storage listing of later
                    // syncs finds it under the same name.
                    val audioRef = fStorage.child( "diary/"+uid+"/"+pendingAudioList[i])

                    val uploadTask = audioRef.putFile(Uri.fromFile(file))
                    uploadTask.addOnSuccessListener {
                        progressTextview.text =
                            (pendingAudioList.size - (i + 1)).toString() + " " + getString(R.string.photos_remaining)
                        val id: Long = pendingAudioList[i].dropLast(4).toLong()
                        if (db.CountTimemilli(id) != 0) {if (db.getVoicesyncstatus(id) == 0) {db.updateVoicesyncstatus(id, 1)}}
                        cloudStorageUpload(i + 1)
                    }.addOnFailureListener { // Handle unsuccessful uploads
                        progressTextview.text =
                            (pendingAudioList.size - (i + 1)).toString() + " " + getString(R.string.photos_remaining)
                        cloudStorageUpload(i + 1)
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        this@AccountActivity,
                        getString(R.string.something_went_wrong) + " Error 205",
                        Toast.LENGTH_SHORT
                    ).show()
                    startDownloadStorage()
                }
            } else {
                progressTextview.text =
                    (pendingAudioList.size - (i + 1)).toString() + " " + getString(R.string.photos_remaining)
                val id: Long = pendingAudioList[i].dropLast(4).toLong()
                if (db.CountTimemilli(id) != 0) {if (db.getVoicesyncstatus(id) == 0) {db.updateVoicesyncstatus(id, 1)}}
                cloudStorageUpload(i + 1)
            }
        } else {
            progressTextview.text = getString(R.string.downloading_voice_records)
            startDownloadStorage()
        }
    }

    /**
     * Starts the download chain from the first cloud name; every error path earlier in the sync
     * falls back to this, so a sync always ends through downloadStorage.
     */
    fun startDownloadStorage() {
        downloadStorage(0)
    }

    /**
     * Downloads cloud audio missing from the cache, one file at a time. A cached non-empty file is
     * skipped without any request. Success and failure both advance, so one failed file never
     * stops the chain. After the last index the chain reaches lastSyncDetailsSaver.
     */
    fun downloadStorage(i: Int) {
        if (i < cloudAudioList.size) {
            progressTextview.text = getString(R.string.downloading_voice_records)
            val file = File(application.cacheDir, "audio/" + cloudAudioList[i])
            if (file.exists() && file.length() != 0L) {
                downloadStorage(i + 1)
            } else {
                val audioRef = fStorage.child( "diary/"+uid+"/"+cloudAudioList[i])
                // The audio folder may not exist yet on a fresh install; mkdirs creates it and is
                // harmless when it exists.
                val rootPath = File(application.cacheDir, "audio")
                rootPath.mkdirs()
                val newfile = File(application.cacheDir, "audio/" + cloudAudioList[i])
                // The empty file is created before the download, so a failed download leaves a
                // zero-length file. The length checks here and in syncStorageProcessing treat such
                // a file as missing and never upload it.
                newfile.createNewFile()
                audioRef.getFile(newfile).addOnSuccessListener {
                    downloadStorage(i + 1)
                }.addOnFailureListener {
                    downloadStorage(i + 1)
                }
            }
        } else {
            progressTextview.text = getString(R.string.sync_finishing)
            lastSyncDetailsSaver()
        }
    }

    /**
     * Ends every sync path. It saves the current time as "synctime", shows it, closes the progress
     * UI, and restarts into MainActivity with this task's activities finished.
     */
    fun lastSyncDetailsSaver() {
        val date = Date()
        val lastSyncLong = date.time
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        editor.putLong("synctime", lastSyncLong)
        // commit writes synchronously, so the non-zero "synctime" is stored before leaving;
        // updateUI reads it later to decide whether to start the first sync.
        editor.commit()
        val stringTime =
            SimpleDateFormat("dd MMM yyyy hh:mm aa").format(date)
        cloudtxt2.text = getString(R.string.synced_on) + ": " + stringTime
        Toast.makeText(this@AccountActivity, getString(R.string.synced_successfully), Toast.LENGTH_LONG).show()
        progressBar.visibility = View.GONE

        // The dismiss is skipped while the activity is finishing, and any exception from it is
        // ignored.
        try {
            if (!this@AccountActivity.isFinishing) {
                progressDialog.dismiss()
            }
        } catch (e: Exception) {
            // Do Nothing
        }
        val intent = Intent(this@AccountActivity, MainActivity::class.java)
        startActivity(intent)
        // finishAffinity closes this activity and those below it in the task, so MainActivity
        // starts as the only screen and back does not return here.
        finishAffinity()
    }

    /**
     * Launches the Google account picker; the outcome arrives in resultLauncher.
     */
    private fun signIn() {
        val signInIntent = googleSignInClient.signInIntent
        resultLauncher.launch(signInIntent)
    }

    /**
     * Signs out of Firebase at once and clears uid, so the sync button stops working immediately.
     * The Google client is signed out too, so its cached account is cleared. Stored profile fields
     * are blanked only after that completes, and "synctime" is kept.
     */
    private fun signOut() {
        auth.signOut()
        uid = ""
        googleSignInClient.signOut().addOnCompleteListener(this) {
            val editor = prefs.edit()
            editor.putString("email", "")
            editor.putString("uid", "")
            editor.putString("photourl", "")
            editor.putString("displayname", "")
            editor.commit()
            updateUI(null)
        }
    }

    /**
     * Registered as a property initializer, which runs during construction, before the activity is
     * started, as registerForActivityResult requires. Only RESULT_OK is handled; a cancelled
     * picker leaves the screen unchanged.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val task =
                    GoogleSignIn.getSignedInAccountFromIntent(result.data)
                try {
                    // Google Sign In was successful, authenticate with Firebase
                    val account = task.getResult(ApiException::class.java)!!
                    // The ID token exists because the options in onCreate requested it.
                    val idToken = account.idToken!!
                    firebaseAuthWithGoogle(idToken)
                } catch (e: ApiException) {
                    // Google Sign In failed, update UI appropriately
                    updateUI(null)
                }
            }
        }

    /**
     * Exchanges the Google ID token for a Firebase credential, with no access token, and signs in.
     * updateUI gets the user on success or null on failure, and may then start the first sync.
     */
    private fun firebaseAuthWithGoogle(idToken: String) {
        progressBar.visibility = View.VISIBLE
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    updateUI(user)
                } else {
                    updateUI(null)
                }
                progressBar.visibility = View.GONE
            }
    }

    /**
     * Shows either the signed-in or the signed-out layout. With a user, it stores email, uid,
     * photo address and display name in prefs, loads the avatar and shows the verification row
     * when needed. It also shows the last sync time or, if none is stored, starts the first sync.
     * With null, it shows only the sign-in controls.
     */
    private fun updateUI(user: FirebaseUser?) {
        if (user != null) {
            uid = user.uid
            val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putString("email", user.email)
            editor.putString("uid", user.uid)

            if (user.photoUrl != null) {
                editor.putString("photourl", user.photoUrl.toString())
            }else{
                // Users without a photo get the same fixed default address that createAccount
                // assigns, and the avatar check below compares against it.
                editor.putString("photourl", "http://203.0.113.10/images/default.jpg")
            }

            editor.putString("displayname", user.displayName)
            editor.commit()
            progressBar.visibility = View.GONE
            sign_in_button.visibility = View.GONE
            emailSignin.visibility = View.GONE
            privacy.visibility = View.GONE
            cloudtxt.visibility = View.GONE
            cloudtxt0.visibility = View.GONE
            profileback.visibility = View.GONE
            deleteAccount.visibility = View.VISIBLE
            sign_out_button.visibility = View.VISIBLE
            logedindetailslin.visibility = View.VISIBLE

            if (user.photoUrl != null) {
                // The default address or an empty one shows the launcher icon instead of fetching
                // an image.
                if (user.photoUrl.toString() == "http://203.0.113.10/images/default.jpg" || user.photoUrl.toString() == "") {
                    Glide.with(this)
                        .load(R.mipmap.ic_launcher)
                        .circleCrop()
                        .into(profileimage)
                } else {
                    Glide.with(this)
                        .load(user.photoUrl.toString())
                        .circleCrop()
                        .into(profileimage)
                }
            }else{
                Glide.with(this)
                    .load(R.mipmap.ic_launcher)
                    .circleCrop()
                    .into(profileimage)
            }

            profilename.text = user.displayName
            profilemailid.text = user.email

            if (user.isEmailVerified) {
                verifyemaillin.visibility = View.GONE
            } else {
                verifyemaillin.visibility = View.VISIBLE
            }

            // 0 means no sync has been recorded in this app's prefs, which is also the case after
            // deleteUser clears them.
            val loadedlonglong: Long = prefs.getLong("synctime", 0)

            if (loadedlonglong == 0L) {
                cloudtxt2.text = ""
                // A first sync still running keeps its dialog up, so returning to the screen does
                // not start a second one.
                if (!progressDialog.isShowing) {
                    progressBar.visibility = View.VISIBLE
                    progressDialog.show()
                    progressTextview.text = getString(R.string.syncing_notes)
                    redirectFlag = db.countVoiceNotes()
                    cloudDatabaseDownload("")
                }
            } else {
                val date = Date(loadedlonglong)
                val stringTime =
                    SimpleDateFormat("dd MMM yyyy hh:mm aa").format(date)
                cloudtxt2.text = getString(R.string.synced_on) + ": " + stringTime
            }
        } else {
            progressBar.visibility = View.GONE
            sign_in_button.visibility = View.VISIBLE
            emailSignin.visibility = View.VISIBLE
            privacy.visibility = View.VISIBLE
            cloudtxt.visibility = View.VISIBLE
            cloudtxt0.visibility = View.VISIBLE
            profileback.visibility = View.VISIBLE
            deleteAccount.visibility = View.GONE
            sign_out_button.visibility = View.GONE
            verifyemaillin.visibility = View.GONE
            logedindetailslin.visibility = View.GONE
        }
    }

    /**
     * Builds a new email sign-in dialog each time it is opened. The input is checked locally
     * before any network call: both fields filled, an email containing "@" and ".", and a password
     * of at least 8 characters. For example, "a@b" fails for lack of a dot, and "a.b@c" passes.
     */
    private fun emailSignInDialog(){
        signInDialog = Dialog(this)
        signInDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        signInDialog.setContentView(R.layout.dialogbox_signin)
        signInDialog.show()

        val usersigninemail = signInDialog.findViewById<EditText>(R.id.usersigninemail)
        val usersigninpass = signInDialog.findViewById<EditText>(R.id.usersigninpass)
        // This local shadows the activity's Google sign-in button field; inside this method the
        // name means the dialog's button.
        val sign_in_button = signInDialog.findViewById<MaterialButton>(R.id.sign_in_button)
        val forgotPassword = signInDialog.findViewById<TextView>(R.id.forgotPassword)
        val dontHaveAccount = signInDialog.findViewById<TextView>(R.id.dontHaveAccount)

        sign_in_button.setOnClickListener(View.OnClickListener {
            val inputemail= usersigninemail.text.toString()
            val inputpass= usersigninpass.text.toString()
            if (inputemail.isNotEmpty() && inputpass.isNotEmpty()) {
                if (!inputemail.contains("@") || !inputemail.contains(".")) {
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                } else {
                    // Passwords shorter than 8 cannot have been accepted at sign-up, which
                    // requires 8, so they are rejected without asking Firebase.
                    if (inputpass.length < 8) {
                        Toast.makeText(this, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show()
                    } else {
                        progressBar.visibility = View.VISIBLE
                        emailSignIn(inputemail, inputpass)
                    }
                }
            }else{
                Toast.makeText(this, getString(R.string.enter_email_password), Toast.LENGTH_SHORT).show()
            }
        })

        dontHaveAccount.setOnClickListener {
            signInDialog.dismiss()
            emailSignUpDialog()
        }

        // A reset needs only a plausible email, read from the same field as sign-in; the dialog
        // closes before the request.
        forgotPassword.setOnClickListener {
            val inputemail= usersigninemail.text.toString()
            if (inputemail.isEmpty()) {
                Toast.makeText(this,getString(R.string.enter_email),Toast.LENGTH_SHORT).show()
            } else {
                if (!inputemail.contains("@") || !inputemail.contains(".")) {
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                } else {
                    signInDialog.dismiss()
                    progressBar.visibility = View.VISIBLE
                    sendPasswordReset(inputemail)
                }
            }
        }
    }

    /**
     * Builds the sign-up dialog and validates its fields in order: username present, other fields
     * filled, email containing "@" and ".", both passwords at least 8 characters, and the
     * passwords matching. Only input that passes every check reaches createAccount; each failure
     * shows its own toast and leaves the dialog open.
     */
    private fun emailSignUpDialog(){
        signUpDialog = Dialog(this)
        signUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        signUpDialog.setContentView(R.layout.dialogbox_signup)
        signUpDialog.show()
        val username = signUpDialog.findViewById<EditText>(R.id.username)
        val useremailid = signUpDialog.findViewById<EditText>(R.id.useremail)
        val userpass1 = signUpDialog.findViewById<EditText>(R.id.userpass1)
        val userpass2 = signUpDialog.findViewById<EditText>(R.id.userpass2)
        val sign_up_button = signUpDialog.findViewById<MaterialButton>(R.id.sign_up_button)

        sign_up_button.setOnClickListener(View.OnClickListener {
            val inputusername = username.text.toString()
            val inputemail = useremailid.text.toString()
            val inputpas1 = userpass1.text.toString()
            val inputpas2 = userpass2.text.toString()
            if (inputusername.isNotEmpty()) {
                if (inputemail.isNotEmpty() && inputpas1.isNotEmpty() && inputpas2.isNotEmpty()) {
                    if (!inputemail.contains("@") || !inputemail.contains(".")) {
                        Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                    } else {
                        if (inputpas1.length < 8 || inputpas2.length < 8) {
                            Toast.makeText(this,
                                getString(R.string.weak_password),Toast.LENGTH_SHORT).show()
                        } else {
                            if (inputpas1 != inputpas2) {
                                Toast.makeText(this,
                                    getString(R.string.passwords_not_match), Toast.LENGTH_SHORT).show()
                            } else {
                                progressBar.visibility = View.VISIBLE
                                createAccount(inputemail, inputpas1, inputusername)
                            }
                        }
                    }
                }else{
                    Toast.makeText(this,getString(R.string.fill_the_fields), Toast.LENGTH_SHORT).show()
                }
            }else{
                Toast.makeText(this,getString(R.string.fill_the_fields), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Signs in with email and password. On success it closes the sign-in dialog and refreshes the
     * screen, which may start the first sync. On failure it hides the progress bar and picks a
     * toast by the exception type.
     */
    private fun emailSignIn(email: String, password: String) {
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this)
        { task ->
            if (task.isSuccessful) {
                signInDialog.dismiss()
                updateUI(auth.currentUser)
            } else {
                progressBar.visibility = View.GONE
                try {
                    // The task's exception is rethrown so the catch blocks can pick a message by
                    // its type. signInDialog stays open on failure so the user can try again.
                    throw task.exception!!
                }
                // if user enters wrong password.
                catch (malformedEmail: FirebaseAuthInvalidCredentialsException) {
                    Toast.makeText(this,getString(R.string.incorrect_password),Toast.LENGTH_SHORT).show()
                }
                // if no account exists for the email.
                catch (malformedEmail: FirebaseAuthInvalidUserException) {
                    Toast.makeText(this,getString(R.string.account_not_found),Toast.LENGTH_SHORT).show()
                }
                catch (e: Exception) {
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Asks Firebase to email a password reset link; the progress bar is hidden whichever way the
     * request ends.
     */
    fun sendPasswordReset(useremail: String) {
        auth.sendPasswordResetEmail(useremail).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Toast.makeText(this, getString(R.string.password_reset_mail_sent), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
            }
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Creates an email account, then sets its display name and the default photo address. Only
     * after that profile update succeeds does it close the dialog, request a verification email
     * and show the signed-in layout. A duplicate email gets its own message; any failure returns
     * to the signed-out layout.
     */
    private fun createAccount(email: String, password: String, username: String) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    // to change profile information.
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setDisplayName(username)
                        .setPhotoUri(Uri.parse("http://203.0.113.10/images/default.jpg"))
                        .build()
                    user!!.updateProfile(profileUpdates)
                        .addOnCompleteListener { updateTask ->
                            if (updateTask.isSuccessful) {
                                signUpDialog.dismiss()
                                // This only starts the request, so updateUI runs before it
                                // completes. The signOut in its callback later returns the screen
                                // to the signed-out layout.
                                sendEmailVerification()
                                updateUI(user)
                                Toast.makeText(this, getString(R.string.welcome)+" "+user.displayName,Toast.LENGTH_SHORT).show()
                            } else {
                                progressBar.visibility = View.GONE
                                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                            }
                        }
                } else { // if the sign-up fails, display a message to the user.
                    try {
                        throw task.exception!!
                    }
                    // if the email is already registered.
                    catch (existEmail: FirebaseAuthUserCollisionException) {
                        Toast.makeText(this, getString(R.string.already_registered), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }

                    progressBar.visibility = View.GONE
                    updateUI(null)
                }
            }
    }

    /**
     * Requires a signed-in user. On success it shows the address the link went to and signs out,
     * so the user signs in again after verifying; signOut also hides the progress bar through
     * updateUI(null).
     */
    private fun sendEmailVerification() {
        progressBar.visibility = View.VISIBLE
        // Send verification email
        val user = auth.currentUser
        user!!.sendEmailVerification()
            .addOnCompleteListener { task ->
                // Email sent
                if (task.isSuccessful) {
                    val builder = MaterialAlertDialogBuilder(this)
                    builder.setMessage(
                        getString(R.string.verification_mail_to) + " " +
                                user.email + "\n\n" + getString(R.string.click_to_verify))
                    builder.setPositiveButton(
                        getString(R.string.okay)
                    ) { _, _ ->

                    }

                    builder.show()
                    signOut()
                } else {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * Asks for confirmation and then checks how recently the user signed in. Ten minutes is 10 ×
     * 60 × 1000 = 600000 ms. A sign-in 4 minutes ago gives 240000, which is within the limit and
     * goes to reAuthenticate. An older or unknown sign-in time instead offers to sign out so the
     * user can sign in afresh.
     */
    fun accountDeleteFunction() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_delete)
        dialog.show()
        val delbtn_dia = dialog.findViewById<TextView>(R.id.deletebtn)
        val canbtn_dia = dialog.findViewById<TextView>(R.id.cancelbtn)
        canbtn_dia.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        delbtn_dia.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            progressBar.visibility = View.VISIBLE
            val mAuth = FirebaseAuth.getInstance()
            val theCurrentUser = mAuth.currentUser
            val currentTimestamp = System.currentTimeMillis()

            val lastSignInTime =
                theCurrentUser?.metadata?.lastSignInTimestamp
            // Checking that if the last login time is before the
            // last 10 mins or not
            if (lastSignInTime != null && currentTimestamp - lastSignInTime <= 10 * 60 * 1000) {
                reAuthenticate(theCurrentUser!!)
            } else {
                val builder = MaterialAlertDialogBuilder(this)
                builder.setMessage(getString(R.string.signin_again_msg))
                builder.setPositiveButton(
                    getString(R.string.sign_in_again)
                ) { _, _ ->
                    progressBar.visibility = View.GONE
                    signOut()
                }
                builder.setNegativeButton(
                    getString(R.string.cancel)
                ) { _, _ ->
                    progressBar.visibility = View.GONE
                }

                builder.show()
            }
        })
    }

    /**
     * Re-authenticates once for each provider linked to the user. Password accounts get a dialog
     * asking for the password, checked against the account email; a wrong password shows a toast
     * and keeps the dialog open. Google accounts reuse the last signed-in Google account's ID
     * token without asking. Entries with other provider ids are passed over, and success in either
     * branch goes on to deleteData.
     */
    fun reAuthenticate(theCurrentUser: FirebaseUser) {
            for (profile in theCurrentUser.providerData) {
                if (profile.providerId == "password") {
                    val view = layoutInflater.inflate(R.layout.dialogbox_password, null)
                    val password = view.findViewById<EditText>(R.id.editname)
                    val save = view.findViewById<TextView>(R.id.save)
                    val cancel = view.findViewById<TextView>(R.id.cancel)
                    val builder = MaterialAlertDialogBuilder(this)
                        .setCancelable(true).setView(view).create()
                    builder.show()
                    cancel.setOnClickListener {
                        builder.dismiss()
                        progressBar.visibility = View.GONE
                    }
                    save.setOnClickListener {
                        val authCredential = EmailAuthProvider
                            .getCredential(theCurrentUser.email!!, password.text.toString())
                        theCurrentUser.reauthenticate(authCredential)
                            .addOnCompleteListener(
                                OnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        deleteData()
                                        builder.dismiss()
                                    } else if (task.exception is FirebaseAuthInvalidCredentialsException) {
                                        Toast
                                            .makeText(
                                                this,
                                                getString(R.string.wrong_password),
                                                Toast.LENGTH_SHORT
                                            )
                                            .show()
                                    }
                                })
                    }
                } else if (profile.providerId == "google.com") {
                    val account = GoogleSignIn
                        .getLastSignedInAccount(this)
                    if (account != null) {
                        val authCredential = GoogleAuthProvider
                            .getCredential(account.idToken, null)
                        theCurrentUser.reauthenticate(authCredential)
                            .addOnCompleteListener(
                                OnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        deleteData()
                                    } else {
                                        progressBar.visibility = View.GONE
                                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                                    }
                                })
                    }
                }
            }
    }

    /**
     * Deletes the user's database node and then their stored files; the database removal is not
     * awaited, so file deletion and the account removal that follows proceed whatever its outcome.
     */
    fun deleteData() {
        fDatabase.child(uid).removeValue()
        deleteFilesInPath()
    }

    /**
     * Lists the direct items under diary/<uid> and deletes each one, counting completions so that
     * deleteUser runs once, after the last finishes. Failed deletions count too, so they never
     * block account removal. For example, with 3 files the third callback, success or failure,
     * calls deleteUser. The listeners run on the main thread, so the counter is not updated
     * concurrently.
     */
    fun deleteFilesInPath() {
        val storageRef = fStorage.child("diary/"+uid)
        storageRef.listAll()
            .addOnSuccessListener { listResult ->
                val totalFiles = listResult.items.size
                var deletedFiles = 0
                // With no files the loop below does nothing, so the account is removed here
                // directly.
                if(totalFiles==0){
                    deleteUser()
                }
                for (item in listResult.items) {
                    item.delete()
                        .addOnSuccessListener {
                            deletedFiles++
                            if (deletedFiles == totalFiles) {
                                deleteUser()
                            }
                        }
                        .addOnFailureListener {
                            deletedFiles++
                            if (deletedFiles == totalFiles) {
                                deleteUser()
                            }
                        }
                }
            }
            .addOnFailureListener { exception ->
                Toast.makeText(this, getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.GONE
            }
    }

    /**
     * Removes the Firebase account, which must still be signed in. On success it wipes local notes
     * and every pref, theme and sync time included, then restarts at the start screen with the
     * task cleared. If Firebase demands a recent login, the user is offered a sign-out; other
     * errors just show a toast.
     */
    fun deleteUser() {
        val theCurrentUser = auth.currentUser!!
        theCurrentUser.delete()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    db.deleteAllNotes()
                    Toast.makeText(this@AccountActivity,
                        getString(R.string.account_deleted_2),
                        Toast.LENGTH_SHORT).show()
                    uid = ""
                    val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                    editor.clear()
                    editor.commit()
                    updateUI(null)
                    progressBar.visibility = View.GONE

                    val intent = Intent(this@AccountActivity, StartScreenActivity::class.java)
                    startActivity(intent)
                    finishAffinity()
                }else{
                    try {
                        throw task.exception!!
                    } catch (nt_login: FirebaseAuthRecentLoginRequiredException) {
                        val builder = MaterialAlertDialogBuilder(this@AccountActivity)
                        builder.setMessage(getString(R.string.signin_again_msg))
                        builder.setPositiveButton(
                            getString(R.string.sign_in_again)
                        ) { dialog, which ->
                            signOut()
                        }
                        builder.setNegativeButton(
                            getString(R.string.cancel)
                        ) { dialog, which ->

                        }

                        builder.show()
                    } catch (e: Exception) {
                        Toast.makeText(this, getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show()
                    }
                }
                progressBar.visibility = View.GONE
            }
    }

    /**
     * Refreshes the layout from the current Firebase user each time the screen becomes visible;
     * updateUI's own dialog check keeps this from starting a second first sync.
     */
    override fun onStart() {
        super.onStart()
        val currentUser: FirebaseUser? = auth.currentUser
        updateUI(currentUser)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
