/*
 * Tests ReadActivity on a single stored note: the date and text it shows, playback and seeking,
 * sharing, editing and deletion. setUp writes an 8-byte audio file named after the note's
 * timestamp, makes the media player report 125400 ms and inserts the note with downloadVoiceNote.
 * read() can then open that note by the first note's id. The cloud tests sign in with signIn5 and
 * read the database back with cloud5.
 */
package com.elnoto.voicediarynotes

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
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
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class ReadActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHandler(app)
    /**
     * t is both the note's timestamp and the audio file's name, so the database row and the file
     * match.
     */
    private val t = 1700000000000L
    private val audio = File(app.cacheDir, "audio/$t.aac")

    @Before fun setUp() {
        // Storage files go under the temporary folder; the delete test relies on this to find the
        // stored copy at diary/uid/t.aac.
        System.setProperty("stubs.storage.dir", tmp.root.path)
        FirebaseAuth.getInstance().signOut()
        // 125400 ms is 2 min 5.4 s. The duration label therefore reads "02 : 05" and the seek
        // bar's max is 125 whole seconds.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(125400, 0) }
        audio.parentFile!!.mkdirs()
        // The file starts non-empty because the share test later checks that an empty file is
        // refused.
        audio.writeBytes(ByteArray(8))
        db.downloadVoiceNote(t, 125400, "hello")
    }

    @After fun tearDown() = FirebaseAuth.getInstance().signOut()

    private fun read() = Robolectric.buildActivity(ReadActivity::class.java,
        Intent(app, ReadActivity::class.java).putExtra("id", db.getVoiceNotes()[0].id)).setup()

    private fun ReadActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The resource id a drawable was created from is what tells the play icon from the pause icon.
     */
    private fun ImageView.res() = shadowOf(drawable).createdFromResId

    @Test
    fun showsPlaysSharesAndLeaves() {
        val c = read()
        val a = c.get()
        assertEquals(SimpleDateFormat("dd MMM yyyy, EEEE").format(t), a.text(R.id.dateTextview))
        assertEquals(SimpleDateFormat("hh:mm aa").format(t), a.text(R.id.timeTextview))
        assertEquals("hello", a.text(R.id.textcontentTextview))
        assertEquals("02 : 05", a.text(R.id.dueTextview))
        assertEquals(125, a.voiceSeekbar.max)
        // Three seconds of playback move the bar to 3 and the elapsed label to "00 : 03", one step
        // per second.
        idle(3000)
        assertEquals(3, a.voiceSeekbar.progress)
        assertEquals("00 : 03", a.text(R.id.passTextview))
        // A user seek to 60, followed by one more second of playback, gives 61.
        shadowOf(a.voiceSeekbar).onSeekBarChangeListener.onProgressChanged(a.voiceSeekbar, 60, true)
        idle(1000)
        assertEquals(61, a.voiceSeekbar.progress)
        a.playPauseImageview.performClick()
        assertEquals(R.drawable.ic_baseline_play_circle_outline_24, a.playPauseImageview.res())
        // While paused, the progress stays at 61 across two seconds.
        idle(2000)
        assertEquals(61, a.voiceSeekbar.progress)
        a.playPauseImageview.performClick()
        assertEquals(R.drawable.ic_baseline_pause_circle_outline_24, a.playPauseImageview.res())

        a.shareButton.performClick()
        // Sharing starts a chooser, and the real ACTION_SEND intent is inside it as EXTRA_INTENT.
        // Its stream is a content URI for audio/t.aac, sent with a read grant.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse("content://com.elnoto.voicediarynotes.provider/audio/$t.aac"), send.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Both an emptied file and a deleted file must give file_not_exist and start nothing.
        for (gone in listOf({ audio.writeBytes(ByteArray(0)) }, { audio.delete() })) {
            gone()
            a.shareButton.performClick()
            assertEquals(a.getString(R.string.file_not_exist), latestToast())
            assertNull(shadowOf(a).nextStartedActivity)
        }
        a.onBackPressed()
        assertTrue(a.isFinishing)
        // Drives the rest of the lifecycle so the activity's teardown runs inside the test.
        c.pause().stop().destroy()
    }

    /**
     * The edit dialog must be prefilled with the stored text; doneFab saves the new text.
     */
    private fun ReadActivity.edit(text: String) {
        editButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val box = dialog.findViewById<EditText>(R.id.textContent)
        assertEquals(db.getVoiceNotes()[0].textContent, box.text.toString())
        box.setText(text)
        dialog.findViewById<View>(R.id.doneFab).performClick()
    }

    @Test
    fun editSavesTheTextAndSyncsItWhenSignedIn() {
        var a = read().get()
        a.edit("local")
        idle()
        // Signed out, the new text is saved with sync status 0.
        assertEquals("local 0", db.getVoiceNotes()[0].let { "${it.textContent} ${it.textSyncstatus}" })
        assertEquals(a.getString(R.string.saved), latestToast())
        assertEquals(MainActivity::class.java.name, a.startedClass())
        assertTrue(a.isFinishing)

        val uid = signIn5()
        a = read().get()
        a.edit("cloud")
        idle()
        // Signed in, the saved text gets sync status 1 and the cloud record holds it too.
        assertEquals("cloud 1", db.getVoiceNotes()[0].let { "${it.textContent} ${it.textSyncstatus}" })
        assertEquals("cloud", cloud5("$uid/$t/textContent"))
    }

    @Test
    fun deleteRemovesTheNoteHereAndInTheCloud() {
        val uid = signIn5()
        // Seeds a cloud record and a stored audio file, so the delete has remote copies to remove.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("$uid/$t").setValue(mapOf("duration" to 125400L))
        val stored = File(tmp.root, "diary/$uid/$t.aac").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }
        idle()
        val a = read().get()
        a.deleteButton.performClick()
        idle()
        assertEquals(0, db.countVoiceNotes())
        assertNull(cloud5("$uid/$t"))
        assertFalse(stored.exists())
        assertEquals(a.getString(R.string.deleted), latestToast())
        assertEquals(MainActivity::class.java.name, a.startedClass())
        assertTrue(a.isFinishing)
    }
}
