/*
 * Checks DatabaseHandler on the Robolectric application's database, covering one row per
 * timeMilli, the text and voice sync flags, and the queries that list pending and created notes.
 */
package com.elnoto.voicediarynotes

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHandlerTest {
    private val db = DatabaseHandler(RuntimeEnvironment.getApplication())

    /**
     * Renders the only row as text, duration, text flag and voice flag; single() also fails the
     * test unless there is exactly one row.
     */
    private fun note() = db.getVoiceNotes().single().let { "${it.textContent} ${it.duration} ${it.textSyncstatus} ${it.voiceSyncstatus}" }

    @Test
    fun oneRowPerTimemilliAndAnEditResetsOnlyTheTextFlag() {
        // An add with the same timeMilli after a download keeps the downloaded row, which carries
        // text flag 1 and voice flag 0, as in "cloud 100 1 0".
        db.downloadVoiceNote(5, 100, "cloud")
        db.addVoiceNote(5, 200, "again")
        assertEquals("cloud 100 1 0", note())
        db.updateVoicesyncstatus(5, 1)
        // An edit sets the text flag back to 0 but keeps voice flag 1, so timeMilli 5 is pending
        // again.
        db.updateVoiceNote(db.getVoiceNotes()[0].id, "edited")
        assertEquals("edited 100 0 1", note())
        assertEquals(listOf("5"), db.getPendingSyncStatusList())
    }

    @Test
    fun pendingListsAndTheNewestPendingAudioById() {
        // With no rows, 0 stands for no pending audio.
        assertEquals(0L, db.getLatestPendingVoiceTimemilli())
        db.addVoiceNote(3000, 3, "a")
        db.downloadVoiceNote(1000, 1, "b")
        db.addVoiceNote(2000, 2, "c")
        assertEquals(listOf("2000", "3000"), db.getPendingSyncStatusList().sorted())
        assertEquals(listOf("1000", "2000", "3000"), db.getDiaryCreatedList().sorted())
        assertEquals(listOf("1000.aac", "2000.aac", "3000.aac"), db.getDiaryCreatedListAudios().sorted())
        assertEquals("a", db.getPendingSingleContent("3000").single().textContent)
        // The newest pending audio is chosen by row id, not by timeMilli. 2000 was inserted last,
        // so it comes first; once it is marked, the downloaded 1000 row, inserted second with
        // voice flag 0, comes next.
        assertEquals(2000L, db.getLatestPendingVoiceTimemilli())
        db.updateVoicesyncstatus(2000, 1)
        assertEquals(1000L, db.getLatestPendingVoiceTimemilli())
        db.updateVoicesyncstatus(1000, 1)
        db.updateVoicesyncstatus(3000, 1)
        assertEquals(0L, db.getLatestPendingVoiceTimemilli())
    }
}
