package net.galdavo.greywall.data

import android.content.Intent
import android.content.Context
import android.net.Uri
import android.util.Log
import net.galdavo.greywall.core.storage.AvatarSettingsStore
import net.galdavo.greywall.core.storage.AvatarSource
import net.galdavo.greywall.core.storage.ContactAvatarSetting
import net.galdavo.greywall.core.storage.GravatarSyncStatus
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.telephony.contacts.ContactResolver
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the messaging cache, contact avatar settings and Gravatar sync for one app context. The
 * store, avatar settings, contact resolver, fetcher and reader can be passed in; otherwise each is
 * built from the given context.
 */
class GreywallController(appContext: Context, private val store: GreywallStore = GreywallStore(appContext), private val avatarSettings: AvatarSettingsStore = AvatarSettingsStore(appContext), private val contacts: ContactResolver = ContactResolver(appContext), private val gravatarFetcher: GravatarFetcher = GravatarFetcher(), private val attachmentReader: AttachmentReader = AttachmentReader(appContext)) {
    /**
     * Keeps the application context, not the caller's, so holding it past an activity's life does
     * not keep that activity alive.
     */
    private val appContext = appContext.applicationContext
    /**
     * Reads the older JSON snapshot stored under the "messaging" key. Any parse or store failure
     * gives null, so a corrupt snapshot acts like no snapshot.
     */
    private fun cachedFullMessagingSnapshot(): MessagingSnapshot? = runCatching { store.uiSnapshot("messaging")?.let { decodeMessagingSnapshot(it) } }.getOrNull()

    internal fun saveMessagingSnapshotCache(snapshot: MessagingSnapshot) {
        cacheMessagingSnapshot(snapshot, allowEmpty = true)
    }

    @Suppress("CognitiveComplexMethod", "LongMethod", "NestedBlockDepth")
    private fun cacheMessagingSnapshot(snapshot: MessagingSnapshot, allowEmpty: Boolean) {
        // Unless empty snapshots are allowed, a snapshot without conversation content is dropped
        // so it cannot replace a filled cache. The public save path always allows empty snapshots.
        if (!allowEmpty && !hasConversationContent(snapshot)) return
        runCatching {
            // Writes the structured cache first and only then deletes the JSON snapshot. If the
            // write throws, the old snapshot is still there to read.
            store.replaceCachedMessaging(snapshot.messages.map { it.toCachedMessage() }, snapshot.conversations.map { it.toCachedConversation() })
            store.deleteUiSnapshot("messaging")
        }.onFailure { Log.w("GreywallMessages", "messaging cache write failed; continuing with available messaging data", it) }
    }

    /**
     * Caps the encoded payload at the first 500 messages and the first 250 conversations, so a
     * large inbox gives a bounded string.
     */
    private fun encodeMessagingSnapshot(snapshot: MessagingSnapshot): JSONObject {
        return JSONObject()
            .put("messages", JSONArray().apply { snapshot.messages.take(500).forEach { put(it.toJson()) } })
            .put("conversations", JSONArray().apply { snapshot.conversations.take(250).forEach { put(it.toJson()) } })
    }

    /**
     * Missing arrays decode as empty lists, and entries that are not JSON objects are skipped. The
     * third snapshot list is never stored, so it always comes back empty. A payload that is not
     * valid JSON throws here, and callers catch it.
     */
    private fun decodeMessagingSnapshot(payload: String): MessagingSnapshot {
        val json = JSONObject(payload)
        val messagesJson = json.optJSONArray("messages")
        val messages =
            if (messagesJson == null) {
                emptyList()
            } else {
                buildList {
                    val count = messagesJson.length()
                    for (index in 0 until count) {
                        messagesJson.optJSONObject(index)?.let { add(uiMessageFromJson(it)) }
                    }
                }
            }
        val conversationsJson = json.optJSONArray("conversations")
        val conversations =
            if (conversationsJson == null) {
                emptyList()
            } else {
                buildList {
                    val count = conversationsJson.length()
                    for (index in 0 until count) {
                        conversationsJson.optJSONObject(index)?.let { add(uiConversationFromJson(it)) }
                    }
                }
            }
        return MessagingSnapshot(messages, conversations, emptyList())
    }

    /**
     * A failed cache read gives an empty list after a warning, so messaging still loads from what
     * else is available.
     */
    private fun cachedConversations(): List<UiConversation> =
        runCatching { store.listCachedConversations().map { it.toUiConversation() } }
            .getOrElse {
                Log.w("GreywallMessages", "cached conversation load failed; continuing with available messaging data", it)
                emptyList()
            }

    private fun loadContactsSafely(): List<UiContact> {
        return runCatching { contacts() }.getOrElse {
            Log.w("GreywallMessages", "contact load failed; continuing with available messaging data", it)
            emptyList()
        }
    }

    private fun loadNumberRulesSafely(): List<GreywallStore.NumberRuleEntry> {
        return runCatching { store.listNumberRules() }.getOrElse {
            Log.w("GreywallMessages", "sender-rule load failed; continuing with available messaging data", it)
            emptyList()
        }
    }

    /**
     * Runs the block and on any failure logs it under the given operation name and returns the
     * fallback. Exceptions do not reach the caller.
     */
    private fun <T> runSafely(operation: String, fallback: T, block: () -> T): T {
        return runCatching(block).getOrElse {
            Log.w("GreywallMessages", "$operation failed; continuing with available messaging data", it)
            fallback
        }
    }

    /**
     * Same as above for blocks with no result; a failure is only logged.
     */
    private fun runSafely(operation: String, block: () -> Unit) {
        runCatching(block).onFailure { Log.w("GreywallMessages", "$operation failed; continuing with available messaging data", it) }
    }

    /**
     * Each contact's avatar comes from the stored override and cached images matched by the avatar
     * key. One store lookup is made per contact, so cost grows with the contact count.
     */
    fun contacts(): List<UiContact> {
        return contacts.listContacts(defaultRegion()).map { contact ->
            val key = contactAvatarKey(contact.id, contact.lookupKey)
            val setting = store.contactAvatarSetting(key)
            val resolved = resolveContactAvatar(contact.photoThumbnailUri, setting)
            UiContact(
                id = contact.id,
                rawContactId = contact.rawContactId,
                lookupKey = contact.lookupKey,
                name = contact.name,
                photoThumbnailUri = contact.photoThumbnailUri,
                resolvedAvatarPhotoThumbnailUri = resolved.photoThumbnailUri,
                resolvedAvatarBytes = resolved.bytes,
                resolvedAvatarMimeType = resolved.mimeType,
                avatarKey = key,
                avatarSource = resolved.source,
                overrideSource = setting?.overrideSource,
                hasLocalAvatar = setting?.localAvatarBytes != null,
                hasGravatarAvatar = setting?.gravatarAvatarBytes != null,
                numbers = contact.numbers.map { UiContactNumber(it.number, it.label, it.rawNumber) },
                emails = contact.emails.map { email -> UiContactEmail(email.address, email.label) },
            )
        }
    }

    fun avatarPriority(): List<AvatarSource> = avatarSettings.avatarPriority()

    fun setAvatarPriority(priority: List<AvatarSource>) {
        avatarSettings.setAvatarPriority(priority)
    }

    fun gravatarPrivacyConfirmed(): Boolean = avatarSettings.gravatarPrivacyConfirmed()

    fun setGravatarPrivacyConfirmed(confirmed: Boolean) {
        avatarSettings.setGravatarPrivacyConfirmed(confirmed)
    }

    fun setContactAvatarOverride(contact: UiContact, source: AvatarSource?) {
        // With no stored setting, starts from a fresh one for this key so the override can be
        // saved. A null source clears the override.
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: ContactAvatarSetting(contact.avatarKey)
        store.upsertContactAvatarSetting(
            setting.copy(overrideSource = source, updatedAt = System.currentTimeMillis()),
        )
    }

    fun setContactLocalAvatar(contact: UiContact, uri: Uri) {
        // The reader gets a 2 MiB limit, and the image check below uses the same limit.
        val attachment = attachmentReader.read(uri, 2 * 1024 * 1024)
        require(attachment.mimeType.startsWith("image/", ignoreCase = true)) { "Choose an image file" }
        validateAvatarImage(attachment.bytes, 2 * 1024 * 1024)
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: ContactAvatarSetting(contact.avatarKey)
        store.upsertContactAvatarSetting(
            setting.copy(
                localAvatarBytes = attachment.bytes,
                localAvatarMimeType = attachment.mimeType.cleanImageMimeType() ?: "image/*",
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    fun clearContactLocalAvatar(contact: UiContact) {
        // With no stored setting there is nothing to clear, so nothing is written.
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: return
        store.upsertContactAvatarSetting(
            setting.copy(localAvatarBytes = null, localAvatarMimeType = null, updatedAt = System.currentTimeMillis()),
        )
    }

    fun clearContactGravatar(contact: UiContact) {
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: return
        store.upsertContactAvatarSetting(
            setting.copy(
                gravatarAvatarBytes = null,
                gravatarAvatarMimeType = null,
                gravatarHash = null,
                gravatarSyncStatus = GravatarSyncStatus.NEVER,
                lastCheckedAt = 0L,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    @Suppress("NestedBlockDepth")
    fun syncGravatar(contact: UiContact): GravatarSyncResult {
        if (contact.emails.isEmpty()) {
            return GravatarSyncResult(GravatarSyncOutcome.NO_EMAIL, checkedEmails = 0, message = "No email address")
        }
        var checked = 0
        var lastError: String? = null
        var matchedHash: String? = null
        for (email in contact.emails) {
            checked++
            val hash = gravatarHashForEmail(email.address)
            when (val result = gravatarFetcher.fetch(hash)) {
                is GravatarFetchResult.Found -> {
                    // Fetched bytes are checked before storing, with the same 2 MiB limit as local
                    // avatars. A failing check throws out of this method, which ends the loop and
                    // skips the status write below.
                    validateAvatarImage(result.bytes, 2 * 1024 * 1024)
                    val setting = store.contactAvatarSetting(contact.avatarKey) ?: ContactAvatarSetting(contact.avatarKey)
                    store.upsertContactAvatarSetting(
                        setting.copy(
                            gravatarAvatarBytes = result.bytes,
                            gravatarAvatarMimeType = result.mimeType.cleanImageMimeType() ?: "image/*",
                            gravatarHash = hash,
                            gravatarSyncStatus = GravatarSyncStatus.FOUND,
                            lastCheckedAt = System.currentTimeMillis(),
                            updatedAt = System.currentTimeMillis(),
                        ),
                    )
                    // checkedEmails counts emails tried up to and including the match. For
                    // example, a hit on the second of three emails reports 2.
                    return GravatarSyncResult(GravatarSyncOutcome.FOUND, checked, "Gravatar downloaded")
                }
                GravatarFetchResult.NotFound -> Unit
                is GravatarFetchResult.Failure -> lastError = result.message
            }
        }
        // One failure anywhere marks the whole sync as ERROR, even if other emails gave a clean
        // miss.
        val status = if (lastError == null) GravatarSyncStatus.NOT_FOUND else GravatarSyncStatus.ERROR
        // A failed lookup keeps the previously stored Gravatar; a clean miss clears it.
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: ContactAvatarSetting(contact.avatarKey)
        // Re-reads the setting so the write is based on the current stored state.
        store.upsertContactAvatarSetting(
            setting.copy(
                gravatarAvatarBytes = if (status == GravatarSyncStatus.NOT_FOUND) null else setting.gravatarAvatarBytes,
                gravatarAvatarMimeType = if (status == GravatarSyncStatus.NOT_FOUND) null else setting.gravatarAvatarMimeType,
                gravatarHash = if (status == GravatarSyncStatus.NOT_FOUND) matchedHash else setting.gravatarHash,
                gravatarSyncStatus = status,
                lastCheckedAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
            ),
        )
        return if (lastError == null) {
            GravatarSyncResult(GravatarSyncOutcome.NOT_FOUND, checked, "No Gravatar found")
        } else {
            GravatarSyncResult(GravatarSyncOutcome.ERROR, checked, lastError)
        }
    }

    /**
     * Syncs every contact one after another, so one network lookup per email runs in a row. An
     * exception from one contact's sync ends the whole run, and no summary is returned.
     */
    fun syncGravatars(): GravatarSyncSummary {
        val allContacts = contacts()
        var checked = 0
        var found = 0
        var notFound = 0
        var errors = 0
        var skipped = 0
        allContacts.forEach { contact ->
            val result = syncGravatar(contact)
            checked += result.checkedEmails
            when (result.outcome) {
                GravatarSyncOutcome.FOUND -> found++
                GravatarSyncOutcome.NOT_FOUND -> notFound++
                GravatarSyncOutcome.NO_EMAIL -> skipped++
                GravatarSyncOutcome.ERROR -> errors++
            }
        }
        // Contacts with no email count as skipped and add 0 to the checked-email total.
        return GravatarSyncSummary(allContacts.size, checked, found, notFound, errors, skipped)
    }

    fun addContact(name: String, number: String): Long = contacts.addContact(name, number, defaultRegion())

    fun updateContact(contactId: Long, name: String, number: String?) {
        contacts.updateContact(contactId, name, number, defaultRegion())
    }

    fun newContactIntent(): Intent = contacts.newContactIntent()

    fun editContactIntent(contactId: Long, lookupKey: String?): Intent = contacts.editContactIntent(contactId, lookupKey)

    fun updateContactPhoto(contactId: Long, uri: Uri) {
        // Reads at most 2 MiB. A null stream from the resolver becomes an IllegalStateException
        // with a readable message instead of writing no photo.
        val bytes = appContext.contentResolver.openInputStream(uri)?.use { it.readBounded(2 * 1024 * 1024, "Contact photo") }
        contacts.updateContactPhoto(contactId, checkNotNull(bytes) { "Unable to read contact photo" })
    }

    fun deleteContact(contactId: Long): Boolean = contacts.deleteContact(contactId)
}
