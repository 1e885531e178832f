// Stand-in for the phone's contacts provider (com.android.contacts, read through ContactsContract),
// which is the system's and not Greywall's. Raw contacts and their data rows (name, phone, email,
// photo) live in SQLite; each raw contact is its own contact. Served: contacts, contacts/<id>,
// contacts/<id>/photo (bytes through openFile), raw_contacts, data, data/<id>, data/phones and
// data/emails.
// The start command and the tests register it for the com.android.contacts authority.
package com.android.providers.contacts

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

class ContactsProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = Database(requireNotNull(context))
        return true
    }

    /**
     * This gives null for every URI here, whereas the platform contacts provider gives each URI a
     * MIME type, such as vnd.android.cursor.dir/contact for contacts.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return helper.readableDatabase.query(table, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table) = target(uri, null, null)
        // An insert through contacts reaches the contacts view, and SQLite rejects it. The
        // platform throws UnsupportedOperationException instead, since contacts come from raw
        // contacts there.
        val id = helper.writableDatabase.insertOrThrow(writableTable(table), null, values ?: ContentValues())
        changed()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return helper.writableDatabase.update(writableTable(table), values, where, args).also { changed() }
    }

    /** Deleting a contact deletes its raw contact and every data row of it. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        val db = helper.writableDatabase
        if (table == "contacts") {
            val ids = db.query("contacts", arrayOf("_id"), where, args, null, null, null).use { cursor ->
                buildList { while (cursor.moveToNext()) add(cursor.getLong(0)) }
            }
            ids.forEach { db.delete("data", "raw_contact_id = ?", arrayOf("$it")) }
            return ids.sumOf { db.delete("raw_contacts", "_id = ?", arrayOf("$it")) }.also { changed() }
        }
        return db.delete(writableTable(table), where, args).also { changed() }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        if (segments.size != 3 || segments[0] != "contacts" || segments[2] != "photo") {
            throw FileNotFoundException("$uri has no file")
        }
        val bytes = helper.readableDatabase.query(
            "data", arrayOf("data15"), "raw_contact_id = ? AND mimetype = ?", arrayOf(segments[1], PHOTO), null, null, null,
        ).use { if (it.moveToFirst()) it.getBlob(0) else null } ?: throw FileNotFoundException("$uri has no photo")
        val file = File(requireNotNull(context).cacheDir, "stand-in-contact-photo-${segments[1]}").apply { writeBytes(bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun target(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Triple<String, String?, Array<String>> {
        val segments = uri.pathSegments
        val (table, where, args) = when {
            segments == listOf("contacts") -> Triple("contacts", null, emptyList())
            segments.size == 2 && segments[0] == "contacts" -> Triple("contacts", "_id = ?", listOf(segments[1]))
            segments.size == 3 && segments[0] == "contacts" && segments[2] == "photo" ->
                Triple("data", "raw_contact_id = ? AND mimetype = ?", listOf(segments[1], PHOTO))
            segments == listOf("raw_contacts") -> Triple("raw_contacts_view", null, emptyList())
            segments.size == 2 && segments[0] == "raw_contacts" -> Triple("raw_contacts_view", "_id = ?", listOf(segments[1]))
            segments == listOf("data") -> Triple("data_view", null, emptyList())
            segments.size == 2 && segments[0] == "data" && segments[1].all(Char::isDigit) ->
                Triple("data_view", "_id = ?", listOf(segments[1]))
            segments == listOf("data", "phones") -> Triple("data_view", "mimetype = ?", listOf(PHONE))
            segments == listOf("data", "emails") -> Triple("data_view", "mimetype = ?", listOf(EMAIL))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        val combined = listOfNotNull(where, selection?.takeIf(String::isNotBlank)).joinToString(" AND ") { "($it)" }
        return Triple(table, combined.ifBlank { null }, (args + selectionArgs.orEmpty()).toTypedArray())
    }

    private fun writableTable(table: String): String = when (table) {
        "raw_contacts_view" -> "raw_contacts"
        "data_view" -> "data"
        else -> table
    }

    private fun changed() =
        requireNotNull(context).contentResolver.notifyChange(Uri.parse("content://com.android.contacts"), null)

    private class Database(context: Context) : SQLiteOpenHelper(context, "contacts-stand-in.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)")
            // Data rows keep only data1 to data3 and data15. Platform columns such as data4 to
            // data14 or is_primary are absent, so naming them in a projection or selection fails.
            db.execSQL(
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, " +
                    "mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)",
            )
            db.execSQL("CREATE VIEW raw_contacts_view AS SELECT *, _id AS contact_id FROM raw_contacts")
            db.execSQL("CREATE VIEW data_view AS SELECT *, raw_contact_id AS contact_id FROM data")
            // Only these five columns exist here. Platform contacts columns such as
            // has_phone_number or photo_uri are absent, and asking for them makes the SQLite query
            // fail.
            db.execSQL(
                "CREATE VIEW contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id, " +
                    "'stand-in-' || r._id AS lookup, " +
                    "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '$NAME') AS display_name, " +
                    "CASE WHEN EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '$PHOTO' " +
                    "AND data15 IS NOT NULL) THEN 'content://com.android.contacts/contacts/' || r._id || '/photo' " +
                    "END AS photo_thumb_uri FROM raw_contacts r",
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private companion object {
        const val NAME = "vnd.android.cursor.item/name"
        const val PHONE = "vnd.android.cursor.item/phone_v2"
        const val EMAIL = "vnd.android.cursor.item/email_v2"
        const val PHOTO = "vnd.android.cursor.item/photo"
    }
}
