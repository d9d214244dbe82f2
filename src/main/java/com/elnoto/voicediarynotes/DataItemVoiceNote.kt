/*
 * In-memory copy of one diary table row, built by DatabaseHandler queries.
 */
package com.elnoto.voicediarynotes

class DataItemVoiceNote(
    var id: Long,
    var timeMilli: Long,
    var duration: Long,
    var textContent: String,
    var textSyncstatus: Int,
    var voiceSyncstatus: Int
)
