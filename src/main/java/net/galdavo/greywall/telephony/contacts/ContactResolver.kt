/*
 * Reads the device contacts with their numbers and emails, matches sender addresses against them,
 * and creates or edits contacts through the contacts provider. listContacts runs three queries:
 * phones, then emails, then contacts. It joins the first two onto the third by contact id in
 * memory. contactForAddress and isKnownContact rebuild that full list on every call. Writes go
 * through a raw contact: addContact creates one with no account, while updateContact and
 * updateContactPhoto look up a contact's raw contact and upsert its data rows.
 */
package net.galdavo.greywall.telephony.contacts

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import net.galdavo.greywall.core.policy.PhoneNumberMatcher
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer

/**
 * Asks the contacts editor to close itself once the save completes, so the user returns to the
 * caller.
 */
private const val EXTRA_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted"

/**
 * The phone's contacts, read and written through ContactsContract. Numbers are matched with
 * PhoneNumberMatcher, so a contact saved as "(555) 123-0001" knows the sender "+15551230001".
 */
class ContactResolver(context: Context) {
    /**
     * The application context is kept, so the resolver can live longer than any Activity passed
     * in.
     */
    private val appContext = context.applicationContext
    private val resolver: ContentResolver = appContext.contentResolver

    /**
     * Each call queries the whole contacts table, so avoid calling it in a tight loop.
     */
    fun isKnownContact(address: String, region: String): Boolean = contactForAddress(address, region) != null

    /**
     * Both the stored text and the normalized form are tried. Contacts come in name order, so when
     * two contacts share a number the one whose name sorts first case-insensitively is returned.
     */
    fun contactForAddress(address: String, region: String): DeviceContact? =
        listContacts(region).firstOrNull { contact ->
            contact.numbers.any { number ->
                PhoneNumberMatcher.equivalent(number.rawNumber, address, region) ||
                    PhoneNumberMatcher.equivalent(number.number, address, region)
            }
        }

    fun listContacts(region: String): List<DeviceContact> {
        // Numbers are grouped by contact id before contacts are read, so each DeviceContact can
        // take its list in one lookup.
        val numbers = mutableMapOf<Long, MutableList<DeviceContactNumber>>()
        resolver.query(
            Phone.CONTENT_URI,
            arrayOf(Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows with a null or blank number are skipped.
                val raw = cursor.getString(1)?.takeIf(String::isNotBlank) ?: continue
                // getTypeLabel gives the localized name of the type, or the custom label when the
                // type is custom.
                val label = Phone.getTypeLabel(appContext.resources, cursor.getInt(2), cursor.getString(3)).toString()
                // Both the normalized number and the stored text are kept, so matching can use
                // either.
                numbers.getOrPut(cursor.getLong(0)) { mutableListOf() } +=
                    DeviceContactNumber(PhoneNumberNormalizer.normalize(raw, region), raw, label)
            }
        }
        val emails = mutableMapOf<Long, MutableList<DeviceContactEmail>>()
        resolver.query(
            Email.CONTENT_URI,
            arrayOf(Email.CONTACT_ID, Email.ADDRESS, Email.TYPE, Email.LABEL),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Emails with a null or blank address are skipped, like numbers above.
                val address = cursor.getString(1)?.takeIf(String::isNotBlank) ?: continue
                val label = Email.getTypeLabel(appContext.resources, cursor.getInt(2), cursor.getString(3)).toString()
                emails.getOrPut(cursor.getLong(0)) { mutableListOf() } += DeviceContactEmail(address, label)
            }
        }
        val contacts = mutableListOf<DeviceContact>()
        resolver.query(
            Contacts.CONTENT_URI,
            arrayOf(
                Contacts._ID,
                Contacts.NAME_RAW_CONTACT_ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_THUMBNAIL_URI,
            ),
            null,
            null,
            "${Contacts.DISPLAY_NAME} COLLATE NOCASE ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // A contact with no numbers or emails still appears, with empty lists.
                val id = cursor.getLong(0)
                contacts += DeviceContact(
                    id = id,
                    rawContactId = cursor.getLong(1),
                    lookupKey = cursor.getString(2),
                    name = cursor.getString(3).orEmpty(),
                    photoThumbnailUri = cursor.getString(4),
                    numbers = numbers[id].orEmpty(),
                    emails = emails[id].orEmpty(),
                )
            }
        }
        return contacts
    }

    /**
     * Saves a single number with no emails.
     */
    fun addContact(name: String, number: String, region: String): Long =
        addContact(name, listOf(number), emptyList(), region)

    /** Numbers are saved in their normalized form; the new contact's id is returned. */
    fun addContact(displayName: String, phoneNumbers: List<String>, emails: List<String>, defaultRegion: String): Long {
        // A null account type and name create a local raw contact that belongs to no sync account.
        val rawUri = resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            putNull(RawContacts.ACCOUNT_TYPE)
            putNull(RawContacts.ACCOUNT_NAME)
        }) ?: error("Unable to add contact")
        val rawContactId = ContentUris.parseId(rawUri)
        insertData(rawContactId, StructuredName.CONTENT_ITEM_TYPE) { put(StructuredName.DISPLAY_NAME, displayName) }
        // Blank numbers are skipped, and each remaining number is saved normalized with the mobile
        // type.
        phoneNumbers.filter(String::isNotBlank).forEach { number ->
            insertData(rawContactId, Phone.CONTENT_ITEM_TYPE) {
                put(Phone.NUMBER, PhoneNumberNormalizer.normalize(number, defaultRegion))
                put(Phone.TYPE, Phone.TYPE_MOBILE)
            }
        }
        emails.filter(String::isNotBlank).forEach { email ->
            insertData(rawContactId, Email.CONTENT_ITEM_TYPE) {
                // Emails are trimmed before saving.
                put(Email.ADDRESS, email.trim())
                put(Email.TYPE, Email.TYPE_OTHER)
            }
        }
        // The provider groups the new raw contact under a contact. If that contact id can't be
        // read, the raw contact id is returned, and it comes from a different id space.
        return resolver.query(
            ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
            arrayOf(RawContacts.CONTACT_ID),
            null,
            null,
            null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: rawContactId
    }

    /** A null number leaves the contact's numbers as they are; otherwise the first one is replaced. */
    fun updateContact(id: Long, name: String, number: String?, region: String) {
        // Throws when the contact has no raw contact.
        val rawContactId = rawContactId(id)
        // The display name is always rewritten, even if only the number was meant to change.
        upsertData(rawContactId, StructuredName.CONTENT_ITEM_TYPE) { put(StructuredName.DISPLAY_NAME, name) }
        number?.let {
            upsertData(rawContactId, Phone.CONTENT_ITEM_TYPE) {
                // The new number is stored normalized; the old number's text is lost.
                put(Phone.NUMBER, PhoneNumberNormalizer.normalize(it, region))
                put(Phone.TYPE, Phone.TYPE_MOBILE)
            }
        }
    }

    fun newContactIntent(): Intent =
        Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI)
            .putExtra(EXTRA_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true)

    /**
     * The lookup URI is preferred because it still resolves after the provider re-aggregates
     * contacts and the numeric id changes.
     */
    fun editContactIntent(id: Long, lookupKey: String?): Intent =
        Intent(
            Intent.ACTION_EDIT,
            lookupKey?.let { Contacts.getLookupUri(id, it) } ?: ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
        ).putExtra(EXTRA_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true)

    /**
     * Replaces the photo on the same raw contact that updateContact edits, or adds one when that
     * raw contact has none.
     */
    fun updateContactPhoto(id: Long, bytes: ByteArray) {
        upsertData(rawContactId(id), Photo.CONTENT_ITEM_TYPE) { put(Photo.PHOTO, bytes) }
    }

    /**
     * Deleting through the contact URI removes the contact with its raw contacts; the result is
     * true when the provider reports any deleted row.
     */
    fun deleteContact(id: Long): Boolean =
        resolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), null, null) > 0

    /**
     * No sort order is given, so when several raw contacts are linked, the provider decides which
     * one comes first and gets edited. Throws when the contact has none.
     */
    private fun rawContactId(contactId: Long): Long =
        resolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(RawContacts._ID),
            "${RawContacts.CONTACT_ID} = ?",
            arrayOf(contactId.toString()),
            null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: error("Contact $contactId not found")

    /**
     * Throws when the provider returns no URI for the new row.
     */
    private fun insertData(rawContactId: Long, mimeType: String, fill: ContentValues.() -> Unit) {
        resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, rawContactId)
            put(Data.MIMETYPE, mimeType)
            fill()
        }) ?: error("Unable to save contact details")
    }

    /** Updates the raw contact's first row of this kind, or adds one when it has none. */
    private fun upsertData(rawContactId: Long, mimeType: String, fill: ContentValues.() -> Unit) {
        // Rows are ordered by _ID, so with two phone numbers the earliest-added one is the one
        // replaced.
        val existing = resolver.query(
            Data.CONTENT_URI,
            arrayOf(Data._ID),
            "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?",
            arrayOf(rawContactId.toString(), mimeType),
            "${Data._ID} ASC",
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }
        if (existing == null) {
            insertData(rawContactId, mimeType, fill)
        } else {
            // Only the columns set by fill change; other columns on the row, such as a phone
            // label, stay, and the update count is ignored.
            resolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, existing), ContentValues().apply(fill), null, null)
        }
    }
}
