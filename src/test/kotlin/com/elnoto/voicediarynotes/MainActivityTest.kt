/*
 * Exercises MainActivity under Robolectric: the home list and its rows, recording through the
 * record dialog, the start-up upload of pending audio, and the terms, rating and premium prompts.
 * setUp signs out and points storage at a temporary folder. It also makes every MediaPlayer report
 * a short sound, keeps each player created, and marks terms accepted and premium so those prompts
 * only appear when a test resets the keys. signIn5 and cloud5 prepare a signed-in user and read
 * back what the database holds.
 */
package com.elnoto.voicediarynotes

import android.Manifest.permission.RECORD_AUDIO
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.text.SimpleDateFormat

/** Signs a new user in, as AccountActivity leaves it: the stand-in's current user and the uid in prefs. */
fun signIn5(): String {
    FirebaseAuth.getInstance().createUserWithEmailAndPassword("u${System.nanoTime()}@e.com", "password1")
    idle()
    val uid = FirebaseAuth.getInstance().currentUser!!.uid
    prefs().edit().putString("uid", uid).commit()
    return uid
}

/** The cloud node at path as the stand-in holds it (signed in). */
fun cloud5(path: String): Any? {
    var value: Any? = null
    // A single-value listener reads the node once; idle lets its callback run before the value is
    // returned, and a cancel leaves the value null.
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        // Reading as Any yields plain maps and values, so a node can be compared directly with a
        // Kotlin map.
        override fun onDataChange(s: DataSnapshot) { value = s.getValue(Any::class.java) }
        override fun onCancelled(e: DatabaseError) {}
    })
    idle()
    return value
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val sounds = mutableListOf<MediaPlayer>()

    @Before fun setUp() {
        System.setProperty("stubs.storage.dir", tmp.root.path)
        FirebaseAuth.getInstance().signOut()
        // Every sound reports a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(200, 0) }
        // Each created player is kept, so played() can check the last sound the app started.
        ShadowMediaPlayer.setCreateListener { player, _ -> sounds += player }
        prefs().edit().putInt("termsaccept", 1).putInt("premiumuser", 1).commit()
    }

    @After fun tearDown() = FirebaseAuth.getInstance().signOut()

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.item(i: Int) = homeRecyclerview.findViewHolderForAdapterPosition(i) as RecyclerAdapterHome.ItemHolder

    /** Robolectric's clock moves a few ms while the dialog shows and closes. */
    private fun near(ms: Long, actual: Long) = assertTrue("$actual", actual in ms..ms + 100)

    /**
     * Passes only if the last created player uses the given raw resource and is playing.
     */
    private fun played(raw: Int) = sounds.last().let { assertTrue(raw == shadowOf(it).sourceResId && it.isPlaying) }

    private fun Drawable.res() = shadowOf(this).createdFromResId

    @Test
    fun homeListsNotesAndOpensScreens() {
        var a = home()
        assertEquals(View.VISIBLE, a.emptycontent.visibility)
        assertEquals(View.VISIBLE, a.signinandsync.visibility)
        a.findViewById<View>(R.id.accountButton).performClick()
        assertEquals(SettingsActivity::class.java.name, a.startedClass())
        a.findViewById<View>(R.id.syncButton).performClick()
        assertEquals(AccountActivity::class.java.name, a.startedClass())
        a.signinandsync.performClick()
        assertEquals(AccountActivity::class.java.name, a.startedClass())

        val now = System.currentTimeMillis()
        // Three days back, so that row shows a full date instead of Today.
        val old = now - 3 * 86400000L
        val db = DatabaseHandler(a)
        db.addVoiceNote(old, 3725000, "old")
        db.downloadVoiceNote(now, 1000, "new")
        db.updateVoicesyncstatus(now, 1)
        // now - 1 falls between the other two notes on the same day as the newest one, so its date
        // card is hidden.
        db.addVoiceNote(now - 1, 2000, "")
        // Any non-empty uid hides the sign-in-and-sync banner.
        prefs().edit().putString("uid", "someone").commit()
        a = home()
        assertEquals(View.GONE, a.emptycontent.visibility)
        assertEquals(View.GONE, a.signinandsync.visibility)
        val (first, second, third) = (0..2).map { a.item(it) }
        assertEquals(listOf("new", "", "old"), listOf(first, second, third).map { it.textcontentTextview.text.toString() })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(first, second, third).map { it.datecard.visibility })
        assertEquals("Today", first.dateTextview.text)
        assertEquals(SimpleDateFormat("dd MMM yyyy, EEEE").format(old), third.dateTextview.text)
        // The end-side compound drawable shows done for the note with both flags set to 1, and a
        // clock for the one still pending.
        assertEquals(R.drawable.ic_baseline_done_24, first.timeTextview.compoundDrawables[2].res())
        assertEquals(R.drawable.ic_baseline_access_time_24, second.timeTextview.compoundDrawables[2].res())
        // 3725000 ms is 3725 s, which is 62 minutes 5 seconds, shown as "62 : 05".
        assertEquals("62 : 05", third.durationTextview.text)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(first, second).map { it.soundwaveicon.visibility })
        second.itemcard.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ReadActivity::class.java.name, next.component!!.className)
        // ReadActivity receives the tapped note's database id as the long extra "id".
        assertEquals(db.getVoiceNotes()[1].id, next.getLongExtra("id", -1))
    }

    private fun MainActivity.record(): AlertDialog {
        idle(10)
        recordFab.performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun recordingSavesTheNoteAndItsCloudCopy() {
        val uid = signIn5()
        val a = home()
        a.recordFab.performClick()
        // Without the record permission, the tap only requests it and opens no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions)
        shadowOf(a.application).grantPermissions(RECORD_AUDIO)
        val dialog = a.record()
        // The recorder writes to cache/audio/<time>.aac, and the same time becomes the note's
        // timeMilli.
        assertEquals(File(a.cacheDir, "audio/${a.time}.aac"), ReflectionHelpers.getField(a.recorder, "mFile"))
        // 5 s of recording, 3 s paused and 2 s more: the saved duration counts only the 7 s of
        // recording, within near()'s 100 ms.
        idle(5000)
        a.playPause.performClick()
        idle(3000)
        a.playPause.performClick()
        idle(2000)
        a.textContent.setText("walk")
        dialog.findViewById<View>(R.id.doneFab)!!.performClick()
        idle()
        played(R.raw.stop)
        val note = DatabaseHandler(a).getVoiceNotes().single()
        assertEquals("${a.time} 1 0", "${note.timeMilli} ${note.textSyncstatus} ${note.voiceSyncstatus}")
        near(7000, note.duration)
        assertEquals("walk", note.textContent)
        // With a user signed in, the duration and text also go to uid/time in the database, the
        // text flag becomes 1 and the voice flag stays 0.
        assertEquals(mapOf("duration" to note.duration, "textContent" to "walk"), cloud5("$uid/${a.time}"))
        assertEquals("Saved", latestToast())
        assertEquals(1, a.homeRecyclerview.adapter!!.itemCount)
    }

    @Test
    fun recordingEndsByDeleteBackPauseAndLimits() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val a = home()
        val db = DatabaseHandler(a)
        // Delete plays the deleted sound and keeps no note.
        a.record().also { idle(1000) }.findViewById<View>(R.id.deleteButton)!!.performClick()
        idle()
        played(R.raw.deleted)
        assertEquals(0, db.countVoiceNotes())
        // Cancelling the dialog saves the recording. For the paused recording, the 4 s spent
        // paused are not counted, so its duration is still about 1000 ms.
        a.record().also { idle(1000) }.cancel()
        idle()
        near(1000, db.getVoiceNotes()[0].duration)
        val paused = a.record()
        idle(1000); a.playPause.performClick(); idle(4000)
        paused.cancel()
        idle()
        near(1000, db.getVoiceNotes()[0].duration)
        // Reaching the recorder's duration limit or file-size limit ends the recording and saves
        // it under the recorder's time.
        for (what in listOf(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
            a.record().also { idle(500) }
            shadowOf(a.recorder).infoListener.onInfo(a.recorder, what, 0)
            idle()
            assertEquals(a.time, db.getVoiceNotes()[0].timeMilli)
        }
        idle()
        // Two cancels and two limit stops make four notes, and with nobody signed in, none of them
        // is marked synced.
        assertEquals(4, db.countVoiceNotes())
        assertTrue(db.getVoiceNotes().all { it.textSyncstatus == 0 && it.voiceSyncstatus == 0 })
    }

    @Test
    fun startUpUploadsTheNewestPendingAudioWhenSignedIn() {
        val db = DatabaseHandler(app)
        val dir = File(app.cacheDir, "audio").apply { mkdirs() }
        for (t in listOf(1000L, 2000L)) {
            db.addVoiceNote(t, 1000, "n$t")
            File(dir, "$t.aac").writeBytes(ByteArray(8))
        }
        // The newest pending audio by id is 2000, so only its file is uploaded and 1000 stays
        // pending.
        db.updateTextsyncstatuswithtimeMilli(2000, 1)
        home()
        // With nobody signed in, start-up uploads nothing.
        assertEquals(listOf(0, 0), db.getVoiceNotes().map { it.voiceSyncstatus })
        val uid = signIn5()
        val a = home()
        assertEquals(listOf(1, 0), db.getVoiceNotes().map { it.voiceSyncstatus })
        // The upload lands as a file at diary/uid/2000.aac under the temporary storage folder.
        assertTrue(File(tmp.root, "diary/$uid/2000.aac").isFile)
        assertEquals(R.drawable.ic_baseline_done_24, a.item(0).timeTextview.compoundDrawables[2].res())
    }

    private fun Dialog.title() = findViewById<TextView>(R.id.textbox1).text.toString()

    @Test
    fun promptsTermsRateAndPremium() {
        prefs().edit().putInt("termsaccept", 0).putInt("premiumuser", 0).commit()
        home()
        var d = ShadowDialog.getLatestDialog()
        // Accepting the terms stores 1 and closes the dialog; the other button, dialogb4, stores 2
        // instead.
        d.findViewById<View>(R.id.dialogb1).performClick()
        assertEquals(1, prefs().getInt("termsaccept", 0))
        assertFalse(d.isShowing)
        prefs().edit().putInt("termsaccept", 0).commit()
        home()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogb4).performClick()
        assertEquals(2, prefs().getInt("termsaccept", 0))

        // With homepopup at 3 the next start shows the rating prompt; dialogb3 sets promote to 1,
        // and the counter moves to 4.
        prefs().edit().putInt("homepopup", 3).commit()
        var a = home()
        d = ShadowDialog.getLatestDialog()
        assertEquals(a.getString(R.string.love_using_app), d.title())
        d.findViewById<View>(R.id.dialogb3).performClick()
        assertEquals(1, prefs().getInt("promote", 0))
        assertEquals(4, prefs().getInt("homepopup", 0))

        // At counter 4, with premiumuser 0, the next start offers the discount; its button opens
        // PurchaseActivity and leaves premiumuser unchanged.
        a = home()
        d = ShadowDialog.getLatestDialog()
        assertEquals(a.getString(R.string.special_discount), d.title())
        d.findViewById<View>(R.id.dialogb3).performClick()
        assertEquals(PurchaseActivity::class.java.name, a.startedClass())
        assertEquals(0, prefs().getInt("premiumuser", -1))
    }
}
