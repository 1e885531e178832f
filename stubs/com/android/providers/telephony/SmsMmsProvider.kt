// Stand-in for the phone's telephony provider (com.android.providers.telephony), which is the
// system's and not Greywall's: the SMS store content://sms (with its inbox/sent/outbox boxes), the
// MMS store content://mms (boxes, <id>/addr, <id>/part, part/<id> with its bytes through openFile)
// and content://mms-sms/threadID. A small SQLite database serving just the URIs and columns the
// app uses; the start command and the tests register it for the sms, mms and mms-sms authorities.
package com.android.providers.telephony

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class SmsMmsProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    /** A table, the rows a URI names within it, and the values an insert through it implies. */
    private class Target(
        val table: String,
        val where: String? = null,
        val args: List<String> = emptyList(),
        val implied: ContentValues = ContentValues(),
    )

    override fun onCreate(): Boolean {
        helper = Database(requireNotNull(context))
        return true
    }

    /**
     * This gives null for every URI here, whereas the platform SMS provider names a MIME type,
     * such as vnd.android.cursor.dir/sms for a list of messages.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        if (uri.authority == "mms-sms" && uri.pathSegments == listOf("threadID")) return threadId(uri)
        val target = target(uri)
        val (where, args) = combine(target, selection, selectionArgs)
        return helper.readableDatabase.query(target.table, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val target = target(uri)
        // Only the value the URI implies (type, msg_box, msg_id or mid) is added to the caller's
        // values. The platform SMS provider also fills in date, and thread_id from the address,
        // when an SMS insert lacks them. Here those columns stay null.
        val row = ContentValues(target.implied).apply { values?.let { putAll(it) } }
        val db = helper.writableDatabase
        val id = db.insertOrThrow(target.table, null, row)
        if (target.table == "part" && row.getAsString("text") == null) {
            val file = File(requireNotNull(context).filesDir, "stand-in-mms-parts/PART_$id")
            db.update("part", ContentValues().apply { put("_data", file.path) }, "_id = ?", arrayOf("$id"))
        }
        changed(uri)
        return when (target.table) {
            "sms" -> ContentUris.withAppendedId(Uri.parse("content://sms"), id)
            "pdu" -> ContentUris.withAppendedId(Uri.parse("content://mms"), id)
            "part" -> ContentUris.withAppendedId(Uri.parse("content://mms/part"), id)
            else -> ContentUris.withAppendedId(uri, id)
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val target = target(uri)
        val (where, args) = combine(target, selection, selectionArgs)
        return helper.writableDatabase.update(target.table, values, where, args).also { if (it > 0) changed(uri) }
    }

    /** Deleting an MMS also deletes its addresses and parts, and a part's stored bytes. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val target = target(uri)
        val (where, args) = combine(target, selection, selectionArgs)
        val db = helper.writableDatabase
        if (target.table == "pdu") {
            ids(db, "pdu", where, args).forEach { id ->
                deletePartFiles(db, "mid = ?", arrayOf("$id"))
                db.delete("part", "mid = ?", arrayOf("$id"))
                db.delete("addr", "msg_id = ?", arrayOf("$id"))
            }
        }
        if (target.table == "part") deletePartFiles(db, where, args)
        return db.delete(target.table, where, args).also { if (it > 0) changed(uri) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val target = target(uri)
        if (target.table != "part" || target.where == null) throw FileNotFoundException("$uri has no file")
        val path = helper.readableDatabase.query("part", arrayOf("_data"), target.where, target.args.toTypedArray(), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException("$uri has no stored bytes")
        val file = File(path).apply { parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun target(uri: Uri): Target {
        val segments = uri.pathSegments
        val first = segments.firstOrNull()
        return when (uri.authority) {
            "sms" -> when {
                first == null -> Target("sms")
                segments.size == 1 && first.all(Char::isDigit) -> Target("sms", "_id = ?", listOf(first))
                segments.size == 1 && first in SMS_BOXES ->
                    Target("sms", "type = ?", listOf("${SMS_BOXES[first]}"), box("type", SMS_BOXES.getValue(first)))
                else -> null
            }
            "mms" -> when {
                first == null -> Target("pdu")
                first == "part" && segments.size == 1 -> Target("part")
                first == "part" && segments.size == 2 -> Target("part", "_id = ?", listOf(segments[1]))
                segments.size == 1 && first.all(Char::isDigit) -> Target("pdu", "_id = ?", listOf(first))
                segments.size == 1 && first in MMS_BOXES ->
                    Target("pdu", "msg_box = ?", listOf("${MMS_BOXES[first]}"), box("msg_box", MMS_BOXES.getValue(first)))
                segments.size == 2 && segments[1] == "addr" ->
                    Target("addr", "msg_id = ?", listOf(first), box("msg_id", first.toInt()))
                segments.size == 2 && segments[1] == "part" ->
                    Target("part", "mid = ?", listOf(first), box("mid", first.toInt()))
                else -> null
            }
            else -> null
        } ?: throw IllegalArgumentException("Unknown URI $uri")
    }

    /** The thread of a set of recipients, created on first use, as the platform does. */
    private fun threadId(uri: Uri): Cursor {
        // Recipients match here only as exact trimmed strings. The platform compares phone numbers
        // loosely, so differently formatted forms of one number can share a thread there but get
        // separate threads here.
        val recipients = uri.getQueryParameters("recipient").map(String::trim).distinct().sorted().joinToString(" ")
        val db = helper.writableDatabase
        db.insertWithOnConflict(
            "threads",
            null,
            ContentValues().apply { put("recipients", recipients) },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        return db.query("threads", arrayOf("_id"), "recipients = ?", arrayOf(recipients), null, null, null)
    }

    private fun combine(target: Target, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<String>> {
        val where = listOfNotNull(target.where, selection?.takeIf(String::isNotBlank)).joinToString(" AND ") { "($it)" }
        return where.ifBlank { null } to (target.args + selectionArgs.orEmpty()).toTypedArray()
    }

    private fun ids(db: SQLiteDatabase, table: String, where: String?, args: Array<String>): List<Long> =
        db.query(table, arrayOf("_id"), where, args, null, null, null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getLong(0)) }
        }

    private fun deletePartFiles(db: SQLiteDatabase, where: String?, args: Array<String>) {
        db.query("part", arrayOf("_data"), where, args, null, null, null).use { cursor ->
            while (cursor.moveToNext()) cursor.getString(0)?.let { File(it).delete() }
        }
    }

    private fun box(column: String, value: Int) = ContentValues().apply { put(column, value) }

    private fun changed(uri: Uri) = requireNotNull(context).contentResolver.notifyChange(uri, null)

    private class Database(context: Context) : SQLiteOpenHelper(context, "telephony-stand-in.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // Only these sms columns exist here. Platform columns such as subject, service_center,
            // locked or creator are absent, so naming them in a projection, selection or insert
            // fails.
            db.execSQL(
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, " +
                    "body TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, " +
                    "seen INTEGER DEFAULT 0, type INTEGER DEFAULT 1, status INTEGER DEFAULT -1, " +
                    "error_code INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)",
            )
            db.execSQL(
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, " +
                    "date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, msg_box INTEGER, " +
                    "m_type INTEGER, tr_id TEXT, ct_l TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, m_size INTEGER, " +
                    "st INTEGER, resp_st INTEGER, retr_st INTEGER, sub_id INTEGER DEFAULT -1)",
            )
            db.execSQL(
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, " +
                    "type INTEGER, charset INTEGER)",
            )
            db.execSQL(
                "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, " +
                    "ct TEXT, name TEXT, fn TEXT, cl TEXT, cid TEXT, chset INTEGER, text TEXT, _data TEXT)",
            )
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT UNIQUE)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private companion object {
        val SMS_BOXES = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "outbox" to 4, "failed" to 5, "queued" to 6)
        val MMS_BOXES = mapOf("inbox" to 1, "sent" to 2, "drafts" to 3, "outbox" to 4, "failed" to 5)
    }
}
