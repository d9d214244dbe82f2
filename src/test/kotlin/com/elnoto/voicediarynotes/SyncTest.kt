/*
 * Tests the two-way sync behind AccountActivity's sync button for a freshly created user.
 * cloudNode and cloudFiles read the database and storage back for the assertions. setUp points
 * storage at a temporary folder, creates a unique account and sets synctime to 1, so any other
 * value later shows that a sync completed. Records live at uid/timestamp and audio at
 * diary/uid/timestamp.aac, matching the local files in cacheDir/audio.
 */
package com.elnoto.voicediarynotes

import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A node of the cloud database, read through the stand-in (someone must be signed in). */
fun cloudNode(path: String): DataSnapshot {
    // The listener fills s only when idle() runs. The !! fails the test if onCancelled answered
    // instead, as happens for a refused read.
    var s: DataSnapshot? = null
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { s = snapshot }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return s!!
}

/** The names of the cloud files under a folder, listed through the storage stand-in. */
fun cloudFiles(path: String): List<String> =
    FirebaseStorage.getInstance().reference.child(path).listAll().also { idle() }.result.items.map { it.name }

/** Sync both ways from AccountActivity's sync button, against the database and storage stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHandler(app)
    private lateinit var uid: String

    @Before
    fun signIn() {
        System.setProperty("stubs.storage.dir", tmp.root.path)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("sync${System.nanoTime()}@example.com", "password1")
        idle()
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        prefs().edit().putLong("synctime", 1L).commit()
    }

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    private fun cloud(id: Long) = FirebaseDatabase.getInstance().reference.child("$uid/$id")
    private fun audio(name: String) = File(app.cacheDir, "audio/$name")
    private fun putAudio(id: Long, text: String) {
        // Each upload comes from a fresh temporary file holding the given text.
        val f = tmp.newFile().apply { writeText(text) }
        FirebaseStorage.getInstance().reference.child("diary/$uid/$id.aac").putFile(Uri.fromFile(f))
    }
    private fun note(id: Long) = db.getVoiceNotes().first { it.timeMilli == id }
    /**
     * Builds the account screen, presses sync and idles until the sync and its follow-up work are
     * done.
     */
    private fun sync(): AccountActivity {
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        a.findViewById<View>(R.id.sync).performClick()
        idle()
        return a
    }

    @Test
    fun syncButtonSyncsNotesAndAudioBothWays() {
        // 1001 exists only locally, with audio, so both its text and its audio are uploaded.
        db.addVoiceNote(1001, 1000, "local only")
        audio("1001.aac").apply { parentFile!!.mkdirs(); writeText("rec1") }
        // 1002 is on both sides. The local text "mine" wins over "theirs", and its empty local
        // audio is replaced by the cloud's "rec2".
        db.addVoiceNote(1002, 2000, "mine")
        audio("1002.aac").writeText("")
        // 1006 has an empty local file and no cloud audio. It stays unsynced and is never
        // uploaded.
        db.addVoiceNote(1006, 6000, "empty audio file")
        audio("1006.aac").writeText("")
        // 1007 has local audio "rec7". It is kept over the cloud's "other".
        db.addVoiceNote(1007, 7000, "kept audio")
        audio("1007.aac").writeText("rec7")
        cloud(1002).setValue(mapOf("duration" to 2000, "textContent" to "theirs"))
        // 1003 and 1004 exist only in the cloud and are downloaded. 1004 has no text, so it
        // arrives as "", and 1005 is audio only and gets a file but no note.
        cloud(1003).setValue(mapOf("duration" to 3000, "textContent" to "cloud"))
        cloud(1004).setValue(mapOf("duration" to 4000))
        putAudio(1002, "rec2")
        putAudio(1005, "rec5")
        putAudio(1007, "other")
        idle()

        val a = sync()

        assertEquals("local only", cloudNode("$uid/1001").getValue(FirebaseDataItemDurationText::class.java)!!.textContent)
        assertEquals(1 to 1, note(1001).let { it.textSyncstatus to it.voiceSyncstatus })
        assertEquals(listOf("1001.aac", "1002.aac", "1005.aac", "1007.aac"), cloudFiles("diary/$uid"))
        assertEquals("mine", note(1002).textContent)
        assertEquals(1, note(1002).voiceSyncstatus)
        assertEquals("rec2", audio("1002.aac").readText())
        assertEquals(listOf("cloud", "1", "0"), note(1003).let { listOf(it.textContent, "${it.textSyncstatus}", "${it.voiceSyncstatus}") })
        assertEquals("", note(1004).textContent)
        assertEquals("rec5", audio("1005.aac").readText())
        assertEquals(0, note(1006).voiceSyncstatus)
        assertEquals("rec7", audio("1007.aac").readText())
        // Six notes: the four local ones plus 1003 and 1004. The audio-only 1005 adds none.
        assertEquals(6, db.countVoiceNotes())
        assertNotEquals(1L, prefs().getLong("synctime", 0))
        assertTrue(a.findViewById<TextView>(R.id.cloudtxt2).text.startsWith(a.getString(R.string.synced_on) + ": "))
        assertEquals(a.getString(R.string.synced_successfully), latestToast())
        assertEquals(MainActivity::class.java.name, a.startedClass())
    }

    @Test
    fun listingsPagePast256() {
        // 300 records and files are more than one page of 256, so the sync must fetch the later
        // pages too.
        for (i in 1L..300L) {
            cloud(100000 + i).setValue(mapOf("duration" to i, "textContent" to "n$i"))
            putAudio(100000 + i, "r$i")
        }
        idle()
        sync()
        assertEquals(300, db.countVoiceNotes())
        assertEquals(300, db.getVoiceNotes().count { it.voiceSyncstatus == 1 })
        // Every one of the 300 audio files lands in cacheDir/audio, including the last one.
        assertEquals(300, File(app.cacheDir, "audio").list()!!.size)
        assertEquals("r300", audio("100300.aac").readText())
    }

    @Test
    fun failedReadOrListingStillEndsTheSync() {
        db.addVoiceNote(2001, 1000, "pending")
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        a.findViewById<View>(R.id.sync).performClick()
        FirebaseAuth.getInstance().signOut() // the read is answered, the writes and the listing are refused
        idle()
        // The pending note keeps text status 0, yet the sync still reports success and moves on to
        // MainActivity.
        assertEquals(0, note(2001).textSyncstatus)
        assertEquals(a.getString(R.string.synced_successfully), latestToast())
        assertEquals(MainActivity::class.java.name, a.startedClass())

        prefs().edit().putLong("synctime", 1L).commit() // nobody signed in: the read is refused
        val b = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        b.findViewById<View>(R.id.sync).performClick()
        idle()
        // Even a refused read still updates synctime and ends on MainActivity.
        assertNotEquals(1L, prefs().getLong("synctime", 0))
        assertEquals(MainActivity::class.java.name, b.startedClass())
    }
}
