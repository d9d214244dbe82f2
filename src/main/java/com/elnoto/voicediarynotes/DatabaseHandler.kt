/*
 * Stores diary voice notes in a single SQLite table. The UNIQUE timemilli column serves as the
 * note's key for sync and for audio file names. Notes created locally start with both sync flags
 * at 0, notes downloaded from the server start with the text flag at 1, and the update methods
 * flip the flags once syncing is done. Most methods open the database, run one statement, then
 * close both cursor and database before returning, so calls don't share an open handle. Queries
 * return either timemilli strings or DataItemVoiceNote rows.
 */
package com.elnoto.voicediarynotes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHandler(context: Context?) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
  override fun onCreate(db: SQLiteDatabase) {
    // INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns the id on insert. Because timemilli
    // is UNIQUE, a second insert with the same timemilli fails, and insert returns -1 instead of
    // throwing.
    val CREATE_AUDIO_TABLE =
        ("CREATE TABLE IF NOT EXISTS " +
            TABLE_DIARY +
            "(" +
            KEY_ID +
            " INTEGER PRIMARY KEY,"
            + KEY_TIMEMILLI +
            " INTEGER UNIQUE,"
            + KEY_DURATION +
            " INTEGER,"
            + KEY_TEXTCONTENT +
            " TEXT,"
            + KEY_TEXTSYNCSTATUS +
            " INTEGER,"
            + KEY_VOICESYNCSTATUS +
            " INTEGER)")
    db.execSQL(CREATE_AUDIO_TABLE)
  }

  /**
   * This only reruns CREATE TABLE IF NOT EXISTS, so the existing table and its rows stay as they
   * are.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    onCreate(db)
  }

  /**
   * Both flags at 0 mark the new note as pending for text and for audio upload.
   */
  fun addVoiceNote(timemilli: Long, duration: Long, textcontent: String) {
    val db = this.writableDatabase
    val values = ContentValues()
    values.put(KEY_TIMEMILLI, timemilli)
    values.put(KEY_DURATION, duration)
    values.put(KEY_TEXTCONTENT, textcontent)
    values.put(KEY_TEXTSYNCSTATUS, 0)
    values.put(KEY_VOICESYNCSTATUS, 0)
    db.insert(TABLE_DIARY, null, values)
    db.close()
  }

  /**
   * Resetting the text flag to 0 makes the edited note show up again in getPendingSyncStatusList.
   */
  fun updateVoiceNote(
      id: Long,
      textcontent: String
  ) {
    val db = this.writableDatabase
    val values = ContentValues()
    values.put(KEY_TEXTCONTENT, textcontent)
    values.put(KEY_TEXTSYNCSTATUS, 0)
    db.update(TABLE_DIARY, values, "$KEY_ID = ?", arrayOf(id.toString()))
    db.close()
  }

  // Inserts a note fetched from the server, so its text is already synced
  fun downloadVoiceNote(timemilli: Long, duration: Long, textcontent: String) {
    val db = this.writableDatabase
    val values = ContentValues()

    values.put(KEY_TIMEMILLI, timemilli)
    values.put(KEY_DURATION, duration)
    values.put(KEY_TEXTCONTENT, textcontent)
    values.put(KEY_TEXTSYNCSTATUS, 1)
    // Audio still counts as pending, so getLatestPendingVoiceTimemilli can return this note.
    values.put(KEY_VOICESYNCSTATUS, 0)
    db.insert(TABLE_DIARY, null, values)
    db.close()
  }

  /**
   * COUNT always yields exactly one row, so moveToFirst succeeds and an empty table returns 0.
   */
  fun countVoiceNotes(): Int {
    val db = this.writableDatabase
    val countQuery = "SELECT COUNT (*) FROM $TABLE_DIARY"
    val cursor = db.rawQuery(countQuery, null)
    cursor.moveToFirst()
    val count = cursor.getInt(0)
    cursor.close()
    return count
  }

  /**
   * Notes come back newest first by timemilli. Each column is read as text and parsed to Long or
   * Int.
   */
  fun getVoiceNotes(): ArrayList<DataItemVoiceNote> {
    val db = this.writableDatabase
    val query =
        "SELECT $KEY_ID,$KEY_TIMEMILLI,$KEY_DURATION,$KEY_TEXTCONTENT,$KEY_TEXTSYNCSTATUS,$KEY_VOICESYNCSTATUS FROM $TABLE_DIARY ORDER BY $KEY_TIMEMILLI DESC"
    val cursor = db.rawQuery(query, null)
    val tempList = ArrayList<DataItemVoiceNote>()
    if (cursor.moveToFirst()) {
      do {
        val id = cursor.getString(0).toLong()
        val timemilli = cursor.getString(1).toLong()
        val duration = cursor.getString(2).toLong()
        val textcontent = cursor.getString(3)
        val textsyncstatus = cursor.getString(4).toInt()
        val voicesyncstatus = cursor.getString(5).toInt()
        tempList.add(DataItemVoiceNote(id, timemilli, duration, textcontent, textsyncstatus, voicesyncstatus))
      } while (cursor.moveToNext())
    }
    cursor.close()
    db.close()
    return tempList
  }

  /**
   * Because id is the primary key, the loop sees at most one row. If no row matches, thetempItem
   * stays null and the final !! throws.
   */
  fun getaVoiceNote(id: Long): DataItemVoiceNote {
    val db = this.writableDatabase
    val query =
        "SELECT $KEY_ID,$KEY_TIMEMILLI,$KEY_DURATION,$KEY_TEXTCONTENT,$KEY_TEXTSYNCSTATUS,$KEY_VOICESYNCSTATUS FROM $TABLE_DIARY WHERE $KEY_ID=" +
            id
    var thetempItem: DataItemVoiceNote? = null
    val cursor = db.rawQuery(query, null)
    if (cursor.moveToFirst()) {
      do {
        val thisid = cursor.getString(0).toLong()
        val timemilli = cursor.getString(1).toLong()
        val duration = cursor.getString(2).toLong()
        val textcontent = cursor.getString(3)
        val textsyncstatus = cursor.getString(4).toInt()
        val voicesyncstatus = cursor.getString(5).toInt()
        thetempItem = DataItemVoiceNote(thisid, timemilli, duration, textcontent, textsyncstatus, voicesyncstatus)
      } while (cursor.moveToNext())
    }
    cursor.close()
    db.close()
    return thetempItem!!
  }

  /**
   * Returns 0 or 1, since timemilli is UNIQUE.
   */
  fun isContentPresent(timemilli: Long): Int {
    val query = "SELECT COUNT($KEY_TIMEMILLI) FROM $TABLE_DIARY WHERE $KEY_TIMEMILLI=" + timemilli
    val db = this.readableDatabase
    val cursor = db.rawQuery(query, null)
    cursor.moveToFirst()
    val result = cursor.getInt(0)
    cursor.close()
    db.close()
    return result
  }

  /**
   * Returns the timemilli of every row as a string, in no set order because the query has no ORDER
   * BY.
   */
  fun getDiaryCreatedList(): ArrayList<String> {
    val contentcreatedlist = ArrayList<String>()
    val db = this.writableDatabase
    val query = "SELECT $KEY_TIMEMILLI FROM $TABLE_DIARY"
    val cursor = db.rawQuery(query, null)
    if (cursor.moveToFirst()) {
      do {
        contentcreatedlist.add(cursor.getLong(0).toString())
      } while (cursor.moveToNext())
    }
    cursor.close()
    db.close()
    return contentcreatedlist
  }

  /**
   * Same as getDiaryCreatedList with ".aac" appended, so 1650000000000 becomes
   * "1650000000000.aac".
   */
  fun getDiaryCreatedListAudios(): ArrayList<String> {
    val contentcreatedlistaudio = ArrayList<String>()
    val db = this.writableDatabase
    val query = "SELECT $KEY_TIMEMILLI FROM $TABLE_DIARY"
    val cursor = db.rawQuery(query, null)
    if (cursor.moveToFirst()) {
      do {
        contentcreatedlistaudio.add(cursor.getLong(0).toString() + ".aac")
      } while (cursor.moveToNext())
    }
    cursor.close()
    db.close()
    return contentcreatedlistaudio
  }

  /**
   * Returns the timemilli of each note whose text flag is 0, meaning its text is not yet uploaded.
   */
  fun getPendingSyncStatusList(): ArrayList<String> {
    val pendingSyncStatusList = ArrayList<String>()
    val db = this.writableDatabase
    val query = "SELECT $KEY_TIMEMILLI FROM $TABLE_DIARY WHERE $KEY_TEXTSYNCSTATUS = 0"
    val cursor = db.rawQuery(query, null)
    if (cursor.moveToFirst()) {
      do {
        pendingSyncStatusList.add(cursor.getLong(0).toString())
      } while (cursor.moveToNext())
    }
    cursor.close()
    db.close()
    return pendingSyncStatusList
  }

  /**
   * created must parse as a Long, or toLong throws NumberFormatException. The quoted value still
   * matches because SQLite applies the INTEGER column's affinity to the text operand. The list
   * holds at most one note.
   */
  fun getPendingSingleContent(created: String): ArrayList<DataItemVoiceNote> {
    val createdlong = created.toLong()
    val singlePendingContentlist = ArrayList<DataItemVoiceNote>()
    val query =
        "SELECT $KEY_ID,$KEY_TIMEMILLI,$KEY_DURATION,$KEY_TEXTCONTENT,$KEY_TEXTSYNCSTATUS,$KEY_VOICESYNCSTATUS FROM $TABLE_DIARY WHERE $KEY_TIMEMILLI = '" +
            createdlong +
            "'"
    val db = this.writableDatabase
    val cursor = db.rawQuery(query, null)
    if (cursor.moveToFirst()) {
      do {
        val id = cursor.getLong(0)
        val timemilli = cursor.getLong(1)
        val duration = cursor.getLong(2)
        val textcontent = cursor.getString(3)
        val textsyncstatus = cursor.getInt(4)
        val voicesyncstatus = cursor.getInt(5)
        val tempitem = DataItemVoiceNote(id, timemilli, duration, textcontent, textsyncstatus, voicesyncstatus)
        singlePendingContentlist.add(tempitem)
      } while (cursor.moveToNext())
    }
    cursor.close()
    db.close()
    return singlePendingContentlist
  }

  // Returns the timemilli of the newest note whose audio is not yet synced, or 0 if none
  fun getLatestPendingVoiceTimemilli(): Long {
    val latestPendingTimemilli: Long

    val db = this.writableDatabase
    val query =
        "SELECT $KEY_TIMEMILLI FROM $TABLE_DIARY WHERE $KEY_VOICESYNCSTATUS = 0 ORDER BY $KEY_ID DESC"
    val cursor = db.rawQuery(query, null)
    // Checking count first avoids reading from an empty cursor and gives the 0 sentinel.
    if (cursor.count == 0) {
      latestPendingTimemilli = 0L
    } else {
      cursor.moveToFirst()
      latestPendingTimemilli = cursor.getLong(0)
    }
    cursor.close()
    db.close()
    return latestPendingTimemilli
  }

  /**
   * Gives the same result as isContentPresent, but counts the fetched rows instead of using COUNT.
   */
  fun CountTimemilli(timemilli: Long): Int {
    val query = "SELECT * FROM $TABLE_DIARY WHERE $KEY_TIMEMILLI=" + timemilli
    val db = this.readableDatabase
    val cursor = db.rawQuery(query, null)
    val iCount = cursor.count
    cursor.close()
    db.close()
    return iCount
  }

  /**
   * The note must exist; with no matching row, getInt on the empty cursor throws.
   */
  fun getVoicesyncstatus(timemilli: Long): Int {
    val query = "SELECT $KEY_VOICESYNCSTATUS FROM $TABLE_DIARY WHERE $KEY_TIMEMILLI=" + timemilli
    val db = this.readableDatabase
    val cursor = db.rawQuery(query, null)
    cursor.moveToFirst()
    val result = cursor.getInt(0)
    cursor.close()
    db.close()
    return result
  }

  /**
   * The id must exist, for the same reason as in getVoicesyncstatus.
   */
  fun getTimemilli(id: Long): Long {
    val query = "SELECT $KEY_TIMEMILLI FROM $TABLE_DIARY WHERE $KEY_ID=" + id
    val db = this.readableDatabase
    val cursor = db.rawQuery(query, null)
    cursor.moveToFirst()
    val result = cursor.getLong(0)
    cursor.close()
    db.close()
    return result
  }

  /**
   * Sets the text flag by primary key; updateTextsyncstatuswithtimeMilli does the same by
   * timemilli.
   */
  fun updateTextsyncstatus(id: Long, textsyncstatus: Int) {
    val db = this.writableDatabase
    val values = ContentValues()
    values.put(KEY_TEXTSYNCSTATUS, textsyncstatus)
    db.update(TABLE_DIARY, values, "$KEY_ID = ?", arrayOf(id.toString()))
    db.close()
  }

  fun updateTextsyncstatuswithtimeMilli(timemilli: Long, textsyncstatus: Int) {
    val db = this.writableDatabase
    val values = ContentValues()
    values.put(KEY_TEXTSYNCSTATUS, textsyncstatus)
    db.update(TABLE_DIARY, values, "$KEY_TIMEMILLI = ?", arrayOf(timemilli.toString()))
    db.close()
  }

  /**
   * Sets the audio flag by timemilli, which matches at most one row.
   */
  fun updateVoicesyncstatus(timemilli: Long, voicesyncstatus: Int) {
    val db = this.writableDatabase
    val values = ContentValues()
    values.put(KEY_VOICESYNCSTATUS, voicesyncstatus)
    db.update(TABLE_DIARY, values, "$KEY_TIMEMILLI = ?", arrayOf(timemilli.toString()))
    db.close()
  }

  /**
   * Unlike most methods here, this leaves the database open after execSQL.
   */
  fun deleteNote(id: Long) {
    val query = "delete from $TABLE_DIARY WHERE $KEY_ID = $id"
    val db = this.writableDatabase
    db.execSQL(query)
  }

  /**
   * Removes every row but keeps the table.
   */
  fun deleteAllNotes() {
    val db = this.writableDatabase
    db.execSQL("DELETE FROM $TABLE_DIARY")
    db.close()
  }

  companion object {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private const val DATABASE_VERSION = 1
    private const val DATABASE_NAME = "voicediary"
    private const val TABLE_DIARY = "voicediarytable"

    private const val KEY_ID = "id"
    private const val KEY_TIMEMILLI = "timemilli"
    private const val KEY_DURATION = "duration"
    private const val KEY_TEXTCONTENT = "textcontent"
    private const val KEY_TEXTSYNCSTATUS = "textsyncstatus"
    private const val KEY_VOICESYNCSTATUS = "voicesyncstatus"
  }
}
