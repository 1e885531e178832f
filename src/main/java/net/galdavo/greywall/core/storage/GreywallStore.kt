/*
 * Stores the messaging app's local data in one SQLite database: spam messages, per-number
 * allow/block rules, pending MMS downloads, outgoing send progress, local MMS media, group
 * profiles, reactions, per-conversation backgrounds and themes, custom theme profiles, contact
 * avatar settings, conversation events, UI snapshots and a conversation/message cache. Writers
 * normalize addresses through normalizeConversationAddress or PhoneNumberNormalizer, pack string
 * lists into separator-joined text and attachment lists into a length-prefixed binary blob, then
 * write ContentValues, mostly with CONFLICT_REPLACE on each table's key. Readers map rows back
 * through private Cursor extensions; the optional* helpers treat a missing or NULL column as
 * empty, and unknown enum names fall back to defaults. Writes that span several tables run inside
 * one transaction, and exportSnapshot and importSnapshot reuse the public list and write methods
 * for backups.
 */
package net.galdavo.greywall.core.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer

/**
 * Opens greywall_app.db through the application context, so a caller that passes an Activity does
 * not keep that Activity alive through this helper. readableDatabase and writableDatabase open the
 * file on first use and run onCreate or onUpgrade at that point, not in the constructor.
 */
class GreywallStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "greywall_app.db", null, DATABASE_VERSION) {

    /**
     * Runs only on a fresh install and builds every table at the current schema in one pass. Each
     * create helper uses CREATE TABLE and CREATE INDEX IF NOT EXISTS, so onUpgrade can call the
     * same helpers without failing on tables that already exist.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createSpamTable(db)
        createNumberRulesTable(db)
        createPendingMmsTable(db)
        createMessageSendStateTable(db)
        createLocalMmsMediaTable(db)
        createGroupProfilesTable(db)
        createMessageReactionsTable(db)
        createConversationBackgroundsTable(db)
        createConversationThemesTable(db)
        createContactAvatarSettingsTable(db)
        createConversationEventsTable(db)
        createUiSnapshotTable(db)
        createConversationCacheTable(db)
        createMessageCacheTables(db)
        createCustomThemeProfilesTables(db)
    }

    /**
     * The version checks are independent ifs rather than else-ifs, so an old install runs every
     * later block in order. For example, upgrading from version 5 runs the blocks for 6, 7, 8 and
     * 9: it adds avatar_mime, then creates the conversation cache, the custom theme tables and the
     * message cache tables. Each new schema step needs a block here as well as a call in onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            createConversationBackgroundsTable(db)
            createUiSnapshotTable(db)
        }
        if (oldVersion < 3) {
            createContactAvatarSettingsTable(db)
        }
        if (oldVersion < 4) {
            createConversationThemesTable(db)
        }
        if (oldVersion < 5) {
            createConversationEventsTable(db)
        }
        if (oldVersion < 6) {
            addColumnIfMissing(db, "group_profiles", "avatar_mime", "TEXT")
        }
        if (oldVersion < 7) {
            createConversationCacheTable(db)
        }
        if (oldVersion < 8) {
            createCustomThemeProfilesTables(db)
        }
        if (oldVersion < 9) {
            createMessageCacheTables(db)
        }
    }

    /**
     * Normalizes the sender the same way number_rules keys are normalized, so spam rows and rules
     * for one number compare equal. The message's id is not written, so AUTOINCREMENT always
     * assigns a fresh row id, which is returned. insertOrThrow raises SQLException on a constraint
     * failure instead of returning -1.
     */
    fun insertSpam(message: SpamMessage): Long =
        writableDatabase.insertOrThrow("spam_messages", null, ContentValues().apply {
            put("sender", PhoneNumberNormalizer.normalize(message.sender))
            put("body", message.body)
            put("raw_payload", message.rawPayload)
            put("received_at", message.receivedAtEpochMillis)
            put("transport", message.transport.name)
        })

    /**
     * Returns the newest messages first. The limit is clamped to 1..1000, so 0 or a negative value
     * still returns one row and 5000 returns at most 1000.
     */
    fun listSpam(limit: Int = 250): List<SpamMessage> {
        val result = mutableListOf<SpamMessage>()
        readableDatabase.query(
            "spam_messages",
            null,
            null,
            null,
            null,
            null,
            "received_at DESC",
            limit.coerceIn(1, 1_000).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toSpamMessage()
            }
        }
        return result
    }

    /**
     * Returns true only when a row with that id existed and was removed.
     */
    fun deleteSpam(id: Long): Boolean =
        writableDatabase.delete("spam_messages", "id = ?", arrayOf(id.toString())) > 0

    /**
     * Passing a null where clause removes every row; the return value is the number of rows
     * deleted.
     */
    fun deleteAllSpam(): Int = writableDatabase.delete("spam_messages", null, null)

    /**
     * The comparison is strict: with a cutoff of 1000, a row received at 999 is deleted and a row
     * received at exactly 1000 is kept. The received_at index created in createSpamTable serves
     * this range delete.
     */
    fun purgeSpamOlderThan(cutoffEpochMillis: Long): Int =
        writableDatabase.delete(
            "spam_messages",
            "received_at < ?",
            arrayOf(cutoffEpochMillis.toString()),
        )

    /**
     * Builds the row inside the apply block, so the normalization runs before insertOrThrow is
     * called. The new id comes from AUTOINCREMENT and is returned; a constraint failure throws
     * rather than returning -1.
     */
    fun insertPendingMms(item: PendingMms): Long =
        writableDatabase.insertOrThrow("pending_mms", null, ContentValues().apply {
            // normalizeConversationAddress leaves group ids and ids starting with "__" untouched
            // and sends everything else through PhoneNumberNormalizer.
            val sender = normalizeConversationAddress(item.sender)
            // An empty participant list falls back to the sender alone. Deduplication runs after
            // normalization, so two spellings that normalize to the same string end up as one
            // entry.
            val participants = item.participants.ifEmpty { listOf(sender) }
                .map(::normalizeConversationAddress)
                .distinct()
            put("sender", sender)
            put("conversation_address", normalizeConversationAddress(item.conversationAddress))
            // Participants are stored as one separator-joined string; toPendingMms splits it back
            // with decodeList.
            put("participants", encodeList(participants))
            put("conversation_kind", item.conversationKind.name)
            put("body", item.body)
            put("raw_payload", item.rawPayload)
            put("received_at", item.receivedAtEpochMillis)
            put("transaction_id", item.transactionId)
            put("content_location", item.contentLocation)
            put("subject", item.subject)
            put("status", item.status.name)
            // Error text is truncated to its first 500 characters before storage.
            put("last_error", item.lastError?.take(500))
            put("updated_at", item.updatedAtEpochMillis)
            // Provider and subscription ids are only put when known, so the columns stay NULL
            // otherwise and optionalLong and optionalInt read them back as null.
            item.providerMmsId?.let { put("provider_mms_id", it) }
            item.subscriptionId?.let { put("subscription_id", it) }
            put("retrieved_payload", item.retrievedPayload)
        })

    /**
     * Looks up by primary key with a limit of 1 and returns null when no row matches.
     */
    fun getPendingMms(id: Long): PendingMms? =
        readableDatabase.query(
            "pending_mms",
            null,
            "id = ?",
            arrayOf(id.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toPendingMms() else null
        }

    /**
     * Newest received first, with the limit clamped to 1..1000 as in listSpam.
     */
    fun listPendingMms(limit: Int = 250): List<PendingMms> {
        val result = mutableListOf<PendingMms>()
        readableDatabase.query(
            "pending_mms",
            null,
            null,
            null,
            null,
            null,
            "received_at DESC",
            limit.coerceIn(1, 1_000).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toPendingMms()
            }
        }
        return result
    }

    /**
     * Status, error and updated_at are always overwritten; passing a null lastError stores NULL
     * and clears an earlier error. The retrieved payload is only written when one is given, so a
     * later status change keeps a payload downloaded before. Returns false when no row has that
     * id.
     */
    fun updatePendingMmsStatus(
        id: Long,
        status: PendingMmsStatus,
        lastError: String?,
        retrievedPayload: ByteArray? = null,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): Boolean =
        writableDatabase.update(
            "pending_mms",
            ContentValues().apply {
                put("status", status.name)
                put("last_error", lastError?.take(500))
                put("updated_at", nowEpochMillis)
                if (retrievedPayload != null) {
                    put("retrieved_payload", retrievedPayload)
                }
            },
            "id = ?",
            arrayOf(id.toString()),
        ) > 0

    fun deletePendingMms(id: Long): Boolean =
        writableDatabase.delete("pending_mms", "id = ?", arrayOf(id.toString())) > 0

    /**
     * Stores the body and attachments of one provider message, keyed by providerId, and replaces
     * any earlier row for the same id. A non-empty attachments list takes precedence over the
     * single attachment parameters. Empty byte arrays are discarded: with no list, a 0-byte
     * attachmentBytes and a blank body, nothing is written and false is returned.
     */
    fun upsertLocalMmsMedia(
        providerId: Long,
        incoming: Boolean,
        body: String?,
        attachmentName: String?,
        attachmentMimeType: String?,
        attachmentBytes: ByteArray?,
        attachments: List<LocalMmsAttachment> = emptyList(),
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        // A provider id of 0 is rejected before any work is done, and false is returned.
        if (providerId == 0L) return false
        val primaryAttachment = attachmentBytes?.let {
            LocalMmsAttachment(attachmentName, attachmentMimeType, it)
        }
        val resolvedAttachments = attachments.ifEmpty {
            listOfNotNull(primaryAttachment)
        }.filter { it.bytes.isNotEmpty() }
        if (body.isNullOrBlank() && resolvedAttachments.isEmpty()) return false
        // The first remaining attachment is also copied into the single-attachment columns, while
        // the complete list goes into the attachment_set blob. toLocalMmsMedia reads the blob
        // first and uses the single columns only when the blob is empty or unreadable.
        val primary = resolvedAttachments.firstOrNull()
        val rowId = writableDatabase.insertWithOnConflict(
            "local_mms_media",
            null,
            ContentValues().apply {
            put("provider_id", providerId)
            put("incoming", if (incoming) 1 else 0)
            // A blank body is stored as NULL, which toLocalMmsMedia reads back as null.
            put("body", body.takeUnless { it.isNullOrBlank() })
            put("attachment_name", primary?.name)
            put("attachment_mime", primary?.mimeType)
            put("attachment", primary?.bytes)
            put(
                "attachment_set",
                resolvedAttachments.takeIf { it.isNotEmpty() }?.let(::encodeLocalMmsAttachments),
            )
            put("updated_at", nowEpochMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // insertWithOnConflict returns -1 when the write fails, so true means the row was inserted
        // or replaced.
        return rowId != -1L
    }

    /**
     * Most recently updated first. The limit is clamped to 1..5000, a larger range than the spam
     * and pending MMS lists.
     */
    fun listLocalMmsMedia(limit: Int = 1_000): List<LocalMmsMedia> {
        val result = mutableListOf<LocalMmsMedia>()
        readableDatabase.query(
            "local_mms_media",
            null,
            null,
            null,
            null,
            null,
            "updated_at DESC",
            limit.coerceIn(1, 5_000).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toLocalMmsMedia()
            }
        }
        return result
    }

    /**
     * Removes the media row for one provider message and returns whether a row existed.
     */
    fun deleteLocalMmsMedia(providerId: Long): Boolean =
        writableDatabase.delete(
            "local_mms_media",
            "provider_id = ?",
            arrayOf(providerId.toString()),
        ) > 0

    /**
     * Records or re-records send progress for a token. Status, partCount, transport and providerId
     * always take the new values. sentParts, deliveredParts and lastError are carried over from an
     * existing row, so a new token starts at 0, 0 and null. Inline attachments are capped at
     * MAX_INLINE_SEND_STATE_ATTACHMENT_BYTES (262,144 bytes); anything over the cap is not stored
     * here and the existing row's copies are kept instead.
     */
    fun createMessageSendState(
        token: String,
        transport: TransportKind,
        providerId: Long,
        partCount: Int = 1,
        status: MessageDeliveryStatus = MessageDeliveryStatus.QUEUED,
        nowEpochMillis: Long = System.currentTimeMillis(),
        localBody: String? = null,
        localAttachmentName: String? = null,
        localAttachmentMimeType: String? = null,
        localAttachmentBytes: ByteArray? = null,
        localAttachments: List<LocalMmsAttachment> = emptyList(),
    ): MessageSendState {
        // The existing row carries its attachment blobs, so the `?: existing` fallbacks below keep
        // them when a token's state is created again.
        val existing = getMessageSendState(token)
        // A single attachment larger than 262,144 bytes becomes null, which lets the fallback to
        // the existing row's blob take over.
        val storedLocalAttachmentBytes = localAttachmentBytes
            ?.takeIf { it.size <= MAX_INLINE_SEND_STATE_ATTACHMENT_BYTES }
        // The list is kept or dropped as a whole: two 200 KiB attachments total 409,600 bytes,
        // which is over 262,144, so both are dropped rather than only one.
        val storedLocalAttachments = localAttachments
            .takeIf { it.totalBytes() <= MAX_INLINE_SEND_STATE_ATTACHMENT_BYTES }
            .orEmpty()
        // When no list survives, the single attachment, if kept, is wrapped as a one-element list,
        // so the state always carries its attachments in list form.
        val pendingLocalAttachments = storedLocalAttachments.ifEmpty {
            listOfNotNull(
                storedLocalAttachmentBytes?.let {
                    LocalMmsAttachment(localAttachmentName, localAttachmentMimeType, it)
                },
            )
        }
        val state = MessageSendState(
            token = token,
            transport = transport,
            providerId = providerId,
            partCount = partCount.coerceAtLeast(1),
            sentParts = existing?.sentParts ?: 0,
            deliveredParts = existing?.deliveredParts ?: 0,
            status = status,
            lastError = existing?.lastError,
            updatedAtEpochMillis = nowEpochMillis,
            localBody = localBody ?: existing?.localBody,
            localAttachmentName = localAttachmentName ?: existing?.localAttachmentName,
            localAttachmentMimeType = localAttachmentMimeType ?: existing?.localAttachmentMimeType,
            localAttachmentBytes = storedLocalAttachmentBytes ?: existing?.localAttachmentBytes,
            localAttachments = pendingLocalAttachments.ifEmpty {
                existing?.localAttachments.orEmpty()
            },
        )
        // The state returned here is the in-memory object. upsertMessageSendState applies the size
        // cap again and writes the single-attachment blob only when the list is empty, so call
        // getMessageSendState to see exactly what was persisted.
        upsertMessageSendState(state)
        return state
    }

    /**
     * Reads with the full column projection and returns null when the token is unknown.
     */
    fun getMessageSendState(token: String): MessageSendState? =
        readableDatabase.query(
            "message_send_state",
            MESSAGE_SEND_STATE_SCALAR_COLUMNS,
            "token = ?",
            arrayOf(token),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toMessageSendState() else null
        }

    /**
     * UNIQUE(transport, provider_id) in the schema allows at most one row per pair, so the limit
     * of 1 loses nothing.
     */
    fun getMessageSendState(transport: TransportKind, providerId: Long): MessageSendState? =
        readableDatabase.query(
            "message_send_state",
            MESSAGE_SEND_STATE_SCALAR_COLUMNS,
            "transport = ? AND provider_id = ?",
            arrayOf(transport.name, providerId.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toMessageSendState() else null
        }

    /**
     * Most recently updated first, with the limit clamped to 1..5000.
     */
    fun listMessageSendStates(limit: Int = 1_000): List<MessageSendState> {
        val result = mutableListOf<MessageSendState>()
        readableDatabase.query(
            "message_send_state",
            MESSAGE_SEND_STATE_SCALAR_COLUMNS,
            null,
            null,
            null,
            null,
            "updated_at DESC",
            limit.coerceIn(1, 5_000).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toMessageSendState()
            }
        }
        return result
    }

    /**
     * Updates only an existing row and never creates one; an unknown token returns null. A null
     * lastError clears the stored error, while null part counts leave the stored counts unchanged.
     * For example, updateMessageSendState(t, SENT, sentParts = 2) sets the status and sent_parts,
     * clears last_error and keeps delivered_parts.
     */
    fun updateMessageSendState(
        token: String,
        status: MessageDeliveryStatus,
        lastError: String? = null,
        sentParts: Int? = null,
        deliveredParts: Int? = null,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): MessageSendState? {
        val updated = writableDatabase.update(
            "message_send_state",
            messageSendStateStatusValues(
                status = status,
                lastError = lastError,
                sentParts = sentParts,
                deliveredParts = deliveredParts,
                nowEpochMillis = nowEpochMillis,
            ),
            "token = ?",
            arrayOf(token),
        ) > 0
        // The row is read back so the caller gets the counts this call did not change, plus the
        // stored attachment data.
        return if (updated) getMessageSendState(token) else null
    }

    /**
     * Same update keyed by transport and provider id instead of by token. It returns null when no
     * send state is recorded for that pair.
     */
    fun updateMessageSendState(
        transport: TransportKind,
        providerId: Long,
        status: MessageDeliveryStatus,
        lastError: String? = null,
        sentParts: Int? = null,
        deliveredParts: Int? = null,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): MessageSendState? {
        val updated = writableDatabase.update(
            "message_send_state",
            messageSendStateStatusValues(
                status = status,
                lastError = lastError,
                sentParts = sentParts,
                deliveredParts = deliveredParts,
                nowEpochMillis = nowEpochMillis,
            ),
            "transport = ? AND provider_id = ?",
            arrayOf(transport.name, providerId.toString()),
        ) > 0
        // Reads back by the same pair, which identifies the row because of the UNIQUE constraint.
        return if (updated) getMessageSendState(transport, providerId) else null
    }

    /**
     * Returns true only when a row for that transport and provider id was removed.
     */
    fun deleteMessageSendState(transport: TransportKind, providerId: Long): Boolean =
        writableDatabase.delete(
            "message_send_state",
            "transport = ? AND provider_id = ?",
            arrayOf(transport.name, providerId.toString()),
        ) > 0

    /**
     * A null rule removes any rule for the address; otherwise the address gets exactly one rule,
     * because address is the primary key and CONFLICT_REPLACE overwrites the earlier one. Writes
     * and reads both key on the normalized address.
     */
    fun setNumberRule(address: String, rule: NumberRule?) {
        val normalizedAddress = PhoneNumberNormalizer.normalize(address)
        if (rule == null) {
            writableDatabase.delete("number_rules", "address = ?", arrayOf(normalizedAddress))
            return
        }
        // The stored value is the enum name, and the table's CHECK constraint admits only 'ALLOW'
        // and 'BLOCK'.
        writableDatabase.insertWithOnConflict(
            "number_rules",
            null,
            ContentValues().apply {
                put("address", normalizedAddress)
                put("rule", rule.name)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * valueOf is safe against the stored text only as long as the enum names and the CHECK list in
     * createNumberRulesTable stay in step.
     */
    fun getNumberRule(address: String): NumberRule? =
        readableDatabase.query(
            "number_rules",
            arrayOf("rule"),
            "address = ?",
            arrayOf(PhoneNumberNormalizer.normalize(address)),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) NumberRule.valueOf(cursor.getString(0)) else null
        }

    /**
     * Sorting by rule name puts every ALLOW entry before every BLOCK entry, then orders addresses
     * within each group case-insensitively.
     */
    fun listNumberRules(): List<NumberRuleEntry> {
        val result = mutableListOf<NumberRuleEntry>()
        readableDatabase.query(
            "number_rules",
            arrayOf("address", "rule"),
            null,
            null,
            null,
            null,
            "rule ASC, address COLLATE NOCASE ASC",
        ).use { cursor ->
            val addressIndex = cursor.getColumnIndexOrThrow("address")
            val ruleIndex = cursor.getColumnIndexOrThrow("rule")
            while (cursor.moveToNext()) {
                result += NumberRuleEntry(
                    address = cursor.getString(addressIndex),
                    rule = NumberRule.valueOf(cursor.getString(ruleIndex)),
                )
            }
        }
        return result
    }

    /**
     * The prefix check runs on the normalized id and throws IllegalArgumentException when the id
     * does not start with "group:". Because normalizeConversationAddress leaves ids with that
     * prefix unchanged, they are stored exactly as given. Replacing the row replaces all columns,
     * so a null avatar overwrites an earlier one.
     */
    fun upsertGroupProfile(profile: GroupProfile) {
        val groupId = normalizeConversationAddress(profile.groupId)
        require(groupId.startsWith(GROUP_PREFIX)) { "Group profile requires a group id" }
        writableDatabase.insertWithOnConflict(
            "group_profiles",
            null,
            ContentValues().apply {
                put("group_id", groupId)
                put("display_name", profile.displayName)
                put("avatar", profile.avatarBytes)
                put("avatar_mime", profile.avatarMimeType)
                put("updated_at", profile.updatedAtEpochMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Normalizes the id the same way upsertGroupProfile does, so lookups match stored keys.
     */
    fun groupProfile(groupId: String): GroupProfile? =
        readableDatabase.query(
            "group_profiles",
            null,
            "group_id = ?",
            arrayOf(normalizeConversationAddress(groupId)),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toGroupProfile() else null
        }

    /**
     * Returns every profile, most recently updated first, with no row limit.
     */
    fun listGroupProfiles(): List<GroupProfile> {
        val result = mutableListOf<GroupProfile>()
        readableDatabase.query(
            "group_profiles",
            null,
            null,
            null,
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toGroupProfile()
            }
        }
        return result
    }

    /**
     * Each message key holds at most one reaction. A null or blank emoji removes it instead of
     * storing an empty value. The key is trimmed on write and delete, and a blank key throws
     * IllegalArgumentException. updated_at comes from the system clock, not from the caller, so
     * reactions restored by importSnapshot take the time of the import.
     */
    fun setMessageReaction(messageKey: String, emoji: String?) {
        val normalizedKey = messageKey.trim()
        require(normalizedKey.isNotBlank()) { "Message key is required" }
        if (emoji.isNullOrBlank()) {
            writableDatabase.delete("message_reactions", "message_key = ?", arrayOf(normalizedKey))
            return
        }
        writableDatabase.insertWithOnConflict(
            "message_reactions",
            null,
            ContentValues().apply {
                put("message_key", normalizedKey)
                put("emoji", emoji)
                put("updated_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns all reactions, most recently changed first; column indexes are looked up again for
     * each row.
     */
    fun listMessageReactions(): List<MessageReaction> {
        val result = mutableListOf<MessageReaction>()
        readableDatabase.query(
            "message_reactions",
            null,
            null,
            null,
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += MessageReaction(
                    messageKey = cursor.getString(cursor.getColumnIndexOrThrow("message_key")),
                    emoji = cursor.getString(cursor.getColumnIndexOrThrow("emoji")),
                    updatedAtEpochMillis = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")),
                )
            }
        }
        return result
    }

    /**
     * The id check runs inside the apply block, so a blank id throws IllegalArgumentException
     * before insertOrThrow is reached. The event's own id is not written, so AUTOINCREMENT assigns
     * the new id that is returned. Participants are normalized and then deduplicated.
     */
    fun insertConversationEvent(event: ConversationEvent): Long =
        writableDatabase.insertOrThrow("conversation_events", null, ContentValues().apply {
            val conversationId = normalizeConversationAddress(event.conversationId)
            require(conversationId.isNotBlank()) { "Conversation event id is required" }
            put("conversation_id", conversationId)
            put("kind", event.kind.name)
            put("timestamp", event.timestampEpochMillis)
            put("body", event.body)
            put("target_address", event.targetAddress)
            put("target_label", event.targetLabel)
            put("participants", encodeList(event.participants.map(::normalizeConversationAddress).distinct()))
        })

    /**
     * Newest events first, with the limit clamped to 1..5000.
     */
    fun listConversationEvents(limit: Int = 1_000): List<ConversationEvent> {
        val result = mutableListOf<ConversationEvent>()
        readableDatabase.query(
            "conversation_events",
            null,
            null,
            null,
            null,
            null,
            "timestamp DESC",
            limit.coerceIn(1, 5_000).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toConversationEvent()
            }
        }
        return result
    }

    /**
     * Removes one event by its row id.
     */
    fun deleteConversationEvent(id: Long): Boolean =
        writableDatabase.delete("conversation_events", "id = ?", arrayOf(id.toString())) > 0

    /**
     * Removes every event of one conversation and returns the count; the id is normalized to match
     * how insertConversationEvent stored it.
     */
    fun deleteConversationEvents(conversationId: String): Int =
        writableDatabase.delete(
            "conversation_events",
            "conversation_id = ?",
            arrayOf(normalizeConversationAddress(conversationId)),
        )

    /**
     * The id is trimmed and checked first, so a blank id throws IllegalStateException before
     * anything is written; the trimmed id is then normalized. Image alpha is clamped to 0..1, so
     * 1.3 is stored as 1.0 and -0.2 as 0.0. Replacing the row replaces every column.
     */
    fun upsertConversationBackground(background: ConversationBackground) {
        val conversationId = background.conversationId.trim()
        check(conversationId.isNotBlank()) { "Conversation background id is required" }
        writableDatabase.insertWithOnConflict(
            "conversation_backgrounds",
            null,
            ContentValues().apply {
                put("conversation_id", normalizeConversationAddress(conversationId))
                put("kind", background.kind.name)
                put("color", background.colorHex)
                put("image", background.imageBytes)
                put("image_mime", background.imageMimeType)
                put("image_alpha", background.imageAlpha.coerceIn(0f, 1f).toDouble())
                put("updated_at", background.updatedAtEpochMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns the single background for the normalized conversation id, or null.
     */
    fun conversationBackground(conversationId: String): ConversationBackground? =
        readableDatabase.query(
            "conversation_backgrounds",
            null,
            "conversation_id = ?",
            arrayOf(normalizeConversationAddress(conversationId)),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toConversationBackground() else null
        }

    /**
     * Returns all backgrounds, most recently updated first, with no row limit.
     */
    fun listConversationBackgrounds(): List<ConversationBackground> {
        val result = mutableListOf<ConversationBackground>()
        readableDatabase.query(
            "conversation_backgrounds",
            null,
            null,
            null,
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toConversationBackground()
            }
        }
        return result
    }

    /**
     * Returns true only if a background existed for the normalized id.
     */
    fun deleteConversationBackground(conversationId: String): Boolean =
        writableDatabase.delete(
            "conversation_backgrounds",
            "conversation_id = ?",
            arrayOf(normalizeConversationAddress(conversationId)),
        ) > 0

    /**
     * Follows the same trim, check and normalize order as upsertConversationBackground, and
     * replaces any earlier theme for the conversation.
     */
    fun upsertConversationTheme(theme: ConversationTheme) {
        val conversationId = theme.conversationId.trim()
        check(conversationId.isNotBlank()) { "Conversation theme id is required" }
        writableDatabase.insertWithOnConflict(
            "conversation_themes",
            null,
            ContentValues().apply {
                put("conversation_id", normalizeConversationAddress(conversationId))
                put("dark", if (theme.dark) 1 else 0)
                put("palette_json", theme.paletteJson)
                put("updated_at", theme.updatedAtEpochMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Looks up the theme by normalized conversation id and returns null when none is stored.
     */
    fun conversationTheme(conversationId: String): ConversationTheme? =
        readableDatabase.query(
            "conversation_themes",
            null,
            "conversation_id = ?",
            arrayOf(normalizeConversationAddress(conversationId)),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toConversationTheme() else null
        }

    /**
     * Returns all themes, most recently updated first.
     */
    fun listConversationThemes(): List<ConversationTheme> {
        val result = mutableListOf<ConversationTheme>()
        readableDatabase.query(
            "conversation_themes",
            null,
            null,
            null,
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toConversationTheme()
            }
        }
        return result
    }

    /**
     * Removes one conversation's theme and reports whether a row was removed.
     */
    fun deleteConversationTheme(conversationId: String): Boolean =
        writableDatabase.delete(
            "conversation_themes",
            "conversation_id = ?",
            arrayOf(normalizeConversationAddress(conversationId)),
        ) > 0

    /**
     * Clears every conversation theme and returns how many rows were removed.
     */
    fun deleteAllConversationThemes(): Int =
        writableDatabase.delete("conversation_themes", null, null)

    /**
     * Saves a profile together with its background set in one transaction. The profile row is
     * replaced, every existing background for the id is deleted and the given ones are written, so
     * backgrounds missing from the profile disappear. A blank target in any background throws
     * inside the transaction; endTransaction then runs without setTransactionSuccessful, so the
     * profile row and the delete are rolled back as well.
     */
    fun upsertCustomThemeProfile(profile: CustomThemeProfile) {
        val id = profile.id.trim()
        check(id.isNotBlank()) { "Theme profile id is required" }
        val name = profile.name.trim()
        check(name.isNotBlank()) { "Theme profile name is required" }

        // SQLiteOpenHelper caches the opened database, so each writableDatabase access here refers
        // to the same connection and the same transaction.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.insertWithOnConflict(
                "custom_theme_profiles",
                null,
                ContentValues().apply {
                    put("id", id)
                    put("name", name)
                    put("dark", if (profile.dark) 1 else 0)
                    put("palette_json", profile.paletteJson)
                    put("font", profile.font)
                    put("font_size", profile.fontSize)
                    put("font_scale", profile.fontScale)
                    put("crt_effects", if (profile.crtEffects) 1 else 0)
                    put("crt_moving_scanline", if (profile.crtMovingScanline) 1 else 0)
                    put("crt_moving_scanline_speed", profile.crtMovingScanlineSpeed.toDouble())
                    put("crt_moving_scanline_alpha", profile.crtMovingScanlineAlpha.toDouble())
                    put("created_at", profile.createdAtEpochMillis)
                    put("updated_at", profile.updatedAtEpochMillis)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // Clearing the old set first turns the write into a full replacement instead of a
            // merge keyed on (profile_id, target).
            writableDatabase.delete(
                "custom_theme_profile_backgrounds",
                "profile_id = ?",
                arrayOf(id),
            )
            profile.backgrounds.forEach { background ->
                val target = background.target.trim()
                check(target.isNotBlank()) { "Theme profile background target is required" }
                writableDatabase.insertWithOnConflict(
                    "custom_theme_profile_backgrounds",
                    null,
                    ContentValues().apply {
                        put("profile_id", id)
                        put("target", target)
                        put("kind", background.kind.name)
                        put("color", background.colorHex)
                        put("image", background.imageBytes)
                        put("image_mime", background.imageMimeType)
                        // Image alpha is clamped to 0..1 here as well as when the row is read.
                        put("image_alpha", background.imageAlpha.coerceIn(0f, 1f).toDouble())
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * A blank id returns null without querying. When the profile exists, its backgrounds are
     * loaded with a second query while the first cursor is still open.
     */
    fun customThemeProfile(id: String): CustomThemeProfile? {
        val profileId = id.trim()
        if (profileId.isBlank()) return null
        return readableDatabase.query(
            "custom_theme_profiles",
            null,
            "id = ?",
            arrayOf(profileId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toCustomThemeProfile(customThemeProfileBackgrounds(profileId)) else null
        }
    }

    /**
     * With backgrounds included, each profile costs one extra query; pass false for a lighter
     * list. Profiles with the same updated_at are ordered by name, ignoring case.
     */
    fun listCustomThemeProfiles(includeBackgrounds: Boolean = true): List<CustomThemeProfile> {
        val result = mutableListOf<CustomThemeProfile>()
        readableDatabase.query(
            "custom_theme_profiles",
            null,
            null,
            null,
            null,
            null,
            "updated_at DESC, name COLLATE NOCASE ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                val backgrounds = if (includeBackgrounds) customThemeProfileBackgrounds(id) else emptyList()
                result += cursor.toCustomThemeProfile(backgrounds)
            }
        }
        return result
    }

    /**
     * Deletes the backgrounds and then the profile inside one transaction. The result reports only
     * whether the profile row existed, so background rows left without a profile are also removed,
     * yet false is returned.
     */
    fun deleteCustomThemeProfile(id: String): Boolean {
        val profileId = id.trim()
        if (profileId.isBlank()) return false
        writableDatabase.beginTransaction()
        return try {
            writableDatabase.delete(
                "custom_theme_profile_backgrounds",
                "profile_id = ?",
                arrayOf(profileId),
            )
            val deleted = writableDatabase.delete(
                "custom_theme_profiles",
                "id = ?",
                arrayOf(profileId),
            ) > 0
            writableDatabase.setTransactionSuccessful()
            deleted
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Backgrounds are returned in case-insensitive target order, which keeps the list stable
     * across saves.
     */
    private fun customThemeProfileBackgrounds(profileId: String): List<CustomThemeProfileBackground> {
        val result = mutableListOf<CustomThemeProfileBackground>()
        readableDatabase.query(
            "custom_theme_profile_backgrounds",
            null,
            "profile_id = ?",
            arrayOf(profileId),
            null,
            null,
            "target COLLATE NOCASE ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toCustomThemeProfileBackground()
            }
        }
        return result
    }

    /**
     * Unlike the conversation tables, the contact key is only trimmed and not normalized, so
     * lookups must use the same key text. A blank key throws IllegalStateException. Replacing the
     * row replaces every column, including both stored avatars.
     */
    fun upsertContactAvatarSetting(setting: ContactAvatarSetting) {
        val contactKey = setting.contactKey.trim()
        check(contactKey.isNotBlank()) { "Contact avatar key is required" }
        writableDatabase.insertWithOnConflict(
            "contact_avatar_settings",
            null,
            ContentValues().apply {
                put("contact_key", contactKey)
                put("override_source", setting.overrideSource?.name)
                put("local_avatar", setting.localAvatarBytes)
                put("local_avatar_mime", setting.localAvatarMimeType)
                put("gravatar_avatar", setting.gravatarAvatarBytes)
                put("gravatar_avatar_mime", setting.gravatarAvatarMimeType)
                put("gravatar_hash", setting.gravatarHash)
                put("gravatar_status", setting.gravatarStatus.name)
                put("gravatar_updated_at", setting.gravatarUpdatedAtEpochMillis)
                put("updated_at", setting.updatedAtEpochMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * A blank key returns null without querying; other keys are trimmed to match how they were
     * stored.
     */
    fun contactAvatarSetting(contactKey: String): ContactAvatarSetting? {
        val key = contactKey.trim()
        if (key.isBlank()) return null
        return readableDatabase.query(
            "contact_avatar_settings",
            null,
            "contact_key = ?",
            arrayOf(key),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toContactAvatarSetting() else null
        }
    }

    /**
     * Returns all avatar settings, most recently updated first.
     */
    fun listContactAvatarSettings(): List<ContactAvatarSetting> {
        val result = mutableListOf<ContactAvatarSetting>()
        readableDatabase.query(
            "contact_avatar_settings",
            null,
            null,
            null,
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.toContactAvatarSetting()
            }
        }
        return result
    }

    /**
     * Stores one text payload per trimmed key and overwrites the previous payload. updated_at
     * comes from the system clock.
     */
    fun setUiSnapshot(key: String, payload: String) {
        val snapshotKey = key.trim()
        check(snapshotKey.isNotBlank()) { "Snapshot key is required" }
        writableDatabase.insertWithOnConflict(
            "ui_snapshots",
            null,
            ContentValues().apply {
                put("snapshot_key", snapshotKey)
                put("payload", payload)
                put("updated_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * The key is matched exactly as passed, without the trimming that setUiSnapshot and
     * deleteUiSnapshot apply.
     */
    fun uiSnapshot(key: String): String? =
        readableDatabase.query(
            "ui_snapshots",
            arrayOf("payload"),
            "snapshot_key = ?",
            arrayOf(key),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /**
     * Trims the key and returns the number of rows removed, either 0 or 1 since snapshot_key is
     * the primary key.
     */
    fun deleteUiSnapshot(key: String): Int =
        writableDatabase.delete("ui_snapshots", "snapshot_key = ?", arrayOf(key.trim()))

    /**
     * Replaces the whole conversation cache atomically. If any insert throws, the transaction is
     * rolled back and the previous cache stays in place. Entries whose normalized id is blank are
     * skipped silently.
     */
    fun replaceCachedConversations(conversations: List<CachedConversation>) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("conversation_cache", null, null)
            conversations.forEach { insertCachedConversation(writableDatabase, it) }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Rebuilds messages, their attachments and conversations together in one transaction, so the
     * three cache tables always come from the same refresh. An exception anywhere rolls back all
     * three deletes and every insert.
     */
    fun replaceCachedMessaging(
        messages: List<CachedMessage>,
        conversations: List<CachedConversation>,
    ) {
        writableDatabase.beginTransaction()
        try {
            // Attachment rows are cleared before their parent messages, so the foreign key to
            // message_cache is respected whatever the connection's enforcement setting is.
            writableDatabase.delete("message_attachment_cache", null, null)
            writableDatabase.delete("message_cache", null, null)
            writableDatabase.delete("conversation_cache", null, null)
            messages.forEach { message ->
                if (insertCachedMessage(writableDatabase, message)) {
                    // Attachments are written only when their message row was stored. Their list
                    // index becomes the position, so order is kept: index 0 is position 0.
                    message.attachments.forEachIndexed { index, attachment ->
                        insertCachedMessageAttachment(writableDatabase, message.id, index, attachment)
                    }
                }
            }
            conversations.forEach { insertCachedConversation(writableDatabase, it) }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Loads the attachment table once and groups it by message id in position order, then joins it
     * in memory to messages read newest first. This avoids one attachment query per message.
     */
    fun listCachedMessages(): List<CachedMessage> {
        val attachmentsByMessage = mutableMapOf<String, MutableList<CachedAttachment>>()
        readableDatabase.query(
            "message_attachment_cache",
            null,
            null,
            null,
            null,
            null,
            "message_id ASC, position ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val messageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"))
                attachmentsByMessage.getOrPut(messageId) { mutableListOf() } += CachedAttachment(
                    id = cursor.getString(cursor.getColumnIndexOrThrow("attachment_id")),
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type")),
                    sourceUri = cursor.optionalString("source_uri").ifBlank { null },
                )
            }
        }

        val result = mutableListOf<CachedMessage>()
        readableDatabase.query(
            "message_cache",
            null,
            null,
            null,
            null,
            null,
            "timestamp DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Any exception while mapping a row skips that message instead of failing the
                // whole list.
                val message = runCatching {
                    cursor.toCachedMessage(
                        attachments = attachmentsByMessage[
                            cursor.getString(cursor.getColumnIndexOrThrow("message_id")),
                        ].orEmpty(),
                    )
                }.getOrNull() ?: continue
                result += message
            }
        }
        return result
    }

    /**
     * Conversations come back with the most recent activity first; rows that fail to map are
     * skipped, as in listCachedMessages.
     */
    fun listCachedConversations(): List<CachedConversation> {
        val result = mutableListOf<CachedConversation>()
        readableDatabase.query(
            "conversation_cache",
            null,
            null,
            null,
            null,
            null,
            "latest_timestamp DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val conversation = runCatching {
                    cursor.toCachedConversation()
                }.getOrNull() ?: continue
                result += conversation
            }
        }
        return result
    }

    /**
     * The id is normalized before storage, and an entry whose normalized id is blank is dropped
     * without error. Blank optional strings are stored as NULL and a negative unread count as 0.
     */
    private fun insertCachedConversation(db: SQLiteDatabase, conversation: CachedConversation) {
        val conversationId = normalizeConversationAddress(conversation.conversationId)
        if (conversationId.isBlank()) return
        db.insertWithOnConflict(
            "conversation_cache",
            null,
            ContentValues().apply {
                put("conversation_id", conversationId)
                put("display_name", conversation.displayName?.takeIf(String::isNotBlank))
                put("photo_thumbnail_uri", conversation.photoThumbnailUri?.takeIf(String::isNotBlank))
                put("avatar", conversation.avatarBytes)
                put("avatar_mime", conversation.avatarMimeType?.takeIf(String::isNotBlank))
                put("latest_body", conversation.latestBody)
                put("latest_timestamp", conversation.latestTimestampEpochMillis)
                put("unread_count", conversation.unreadCount.coerceAtLeast(0))
                put("kind", conversation.kind.name)
                put(
                    "participants",
                    encodeList(conversation.participants.map(::normalizeConversationAddress).distinct()),
                )
                put("authorization_status", conversation.authorizationStatus.name)
                put("phone_label", conversation.phoneLabel?.takeIf(String::isNotBlank))
                put("updated_at", conversation.updatedAtEpochMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns false without writing when the message id or conversation id is blank, which also
     * makes the caller skip its attachments. The ids and participants are stored as given;
     * participants are deduplicated but not normalized, unlike in the conversation cache.
     */
    private fun insertCachedMessage(db: SQLiteDatabase, message: CachedMessage): Boolean {
        if (message.id.isBlank() || message.conversationId.isBlank()) return false
        val rowId = db.insertWithOnConflict(
            "message_cache",
            null,
            ContentValues().apply {
                put("message_id", message.id)
                put("conversation_id", message.conversationId)
                put("body", message.body)
                put("timestamp", message.timestampEpochMillis)
                put("incoming", if (message.incoming) 1 else 0)
                put("transport", message.transport.name)
                put("provider_id", message.providerId)
                put("is_read", if (message.read) 1 else 0)
                put("attachment_name", message.attachmentName?.takeIf(String::isNotBlank))
                put("sender", message.sender)
                put("sender_display_name", message.senderDisplayName?.takeIf(String::isNotBlank))
                put("sender_photo_thumbnail_uri", message.senderPhotoThumbnailUri?.takeIf(String::isNotBlank))
                put("participants", encodeList(message.participants.distinct()))
                put("kind", message.kind.name)
                put("delivery_status", message.deliveryStatus.name)
                put("authorization_status", message.authorizationStatus.name)
                put("reaction", message.reaction?.takeIf(String::isNotBlank))
                put("media_allowed", if (message.mediaAllowed) 1 else 0)
                put("pending_mms_id", message.pendingMmsId)
                put("local_event_id", message.localEventId)
                put("local_event_kind", message.localEventKind?.takeIf(String::isNotBlank))
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        return rowId != -1L
    }

    /**
     * An attachment with a blank id is skipped. Rows are keyed by (message_id, position), so
     * rewriting a position replaces the earlier row.
     */
    private fun insertCachedMessageAttachment(
        db: SQLiteDatabase,
        messageId: String,
        position: Int,
        attachment: CachedAttachment,
    ) {
        if (attachment.id.isBlank()) return
        db.insertWithOnConflict(
            "message_attachment_cache",
            null,
            ContentValues().apply {
                put("message_id", messageId)
                put("position", position)
                put("attachment_id", attachment.id)
                put("name", attachment.name)
                put("mime_type", attachment.mimeType)
                put("source_uri", attachment.sourceUri?.takeIf(String::isNotBlank))
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Normalizes, drops blanks and deduplicates before deleting, then runs one delete per
     * remaining address and sums the counts. For example, a repeated address plus an empty string
     * runs a single delete. Cached messages of those conversations are left untouched.
     */
    fun deleteCachedConversations(addresses: Collection<String>): Int {
        val db = writableDatabase
        return addresses.map(::normalizeConversationAddress)
            .filter(String::isNotBlank)
            .distinct()
            .sumOf { address ->
                db.delete("conversation_cache", "conversation_id = ?", arrayOf(address))
            }
    }

    /**
     * The spam list is capped at the newest 1000 rows by listSpam's clamp, and conversation events
     * at the newest 1000 by the default limit. Pending MMS, send states, local MMS media, UI
     * snapshots and the caches are not part of the snapshot.
     */
    fun exportSnapshot(): StoreBackupSnapshot = StoreBackupSnapshot(
        spamMessages = listSpam(limit = 1_000),
        numberRules = listNumberRules(),
        groupProfiles = listGroupProfiles(),
        messageReactions = listMessageReactions(),
        conversationBackgrounds = listConversationBackgrounds(),
        conversationThemes = listConversationThemes(),
        customThemeProfiles = listCustomThemeProfiles(),
        contactAvatarSettings = listContactAvatarSettings(),
        conversationEvents = listConversationEvents(),
    )

    /**
     * Restores each record through the normal write path, so validation failures throw part-way
     * through, leaving earlier records written. Spam and events are inserted, not upserted, so
     * importing twice duplicates them. skipped is always 0.
     */
    fun importSnapshot(snapshot: StoreBackupSnapshot): StoreImportResult {
        // Counts records handed to the write methods, not rows that changed: a number rule that
        // replaces an identical existing rule still counts as one.
        var restoredRecords = 0

        snapshot.spamMessages.forEach { message ->
            insertSpam(message)
            restoredRecords += 1
        }
        snapshot.numberRules.forEach { entry ->
            setNumberRule(entry.address, entry.rule)
            restoredRecords += 1
        }
        snapshot.groupProfiles.forEach { profile ->
            upsertGroupProfile(profile)
            restoredRecords += 1
        }
        // A reaction with a blank emoji deletes the reaction for that key instead of storing one,
        // and is still counted.
        snapshot.messageReactions.forEach { reaction ->
            setMessageReaction(reaction.messageKey, reaction.emoji)
            restoredRecords += 1
        }
        snapshot.conversationBackgrounds.forEach { background ->
            upsertConversationBackground(background)
            restoredRecords += 1
        }
        snapshot.conversationThemes.forEach { theme ->
            upsertConversationTheme(theme)
            restoredRecords += 1
        }
        snapshot.customThemeProfiles.forEach { profile ->
            upsertCustomThemeProfile(profile)
            restoredRecords += 1
        }
        snapshot.contactAvatarSettings.forEach { setting ->
            upsertContactAvatarSetting(setting)
            restoredRecords += 1
        }
        snapshot.conversationEvents.forEach { event ->
            insertConversationEvent(event.copy(id = 0))
            restoredRecords += 1
        }

        return StoreImportResult(
            imported = restoredRecords,
            skipped = 0,
        )
    }

    /**
     * Stored by name, and the names must match the CHECK list in createNumberRulesTable; renaming
     * a constant requires a migration of the stored rows.
     */
    enum class NumberRule {
        ALLOW,
        BLOCK,
    }

    data class NumberRuleEntry(
        val address: String,
        val rule: NumberRule,
    )

    /**
     * Applies the 262,144-byte cap again on every write. The single-attachment blob is written
     * only when no list survives, so a state that has both a list and single bytes persists only
     * the list; the name and mime columns are still written. On read, toMessageSendState rebuilds
     * the list from local_attachment_set.
     */
    private fun upsertMessageSendState(state: MessageSendState) {
        val storedLocalAttachments = state.localAttachments
            .takeIf { it.totalBytes() <= MAX_INLINE_SEND_STATE_ATTACHMENT_BYTES }
            .orEmpty()
        val storedLocalAttachmentBytes = state.localAttachmentBytes
            ?.takeIf {
                storedLocalAttachments.isEmpty() && it.size <= MAX_INLINE_SEND_STATE_ATTACHMENT_BYTES
            }
        /**
         * The table has two unique keys, the token and (transport, provider_id). With
         * CONFLICT_REPLACE, a row that clashes on either key is deleted before the insert, so a
         * new token with an existing transport and provider id replaces the other token's row.
         */
        writableDatabase.insertWithOnConflict(
            "message_send_state",
            null,
            ContentValues().apply {
                put("token", state.token)
                put("transport", state.transport.name)
                put("provider_id", state.providerId)
                put("part_count", state.partCount.coerceAtLeast(1))
                put("sent_parts", state.sentParts.coerceAtLeast(0))
                put("delivered_parts", state.deliveredParts.coerceAtLeast(0))
                put("status", state.status.name)
                put("last_error", state.lastError?.take(500))
                put("updated_at", state.updatedAtEpochMillis)
                put("local_body", state.localBody)
                put("local_attachment_name", state.localAttachmentName)
                put("local_attachment_mime", state.localAttachmentMimeType)
                put("local_attachment", storedLocalAttachmentBytes)
                put(
                    "local_attachment_set",
                    storedLocalAttachments.takeIf { it.isNotEmpty() }?.let(::encodeLocalMmsAttachments),
                )
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Builds the values for the two update methods. Status and updated_at are always set, and
     * last_error is explicitly set to NULL when no error is given. The part counts are included
     * only when given, with negatives stored as 0.
     */
    private fun messageSendStateStatusValues(
        status: MessageDeliveryStatus,
        lastError: String?,
        sentParts: Int?,
        deliveredParts: Int?,
        nowEpochMillis: Long,
    ): ContentValues = ContentValues().apply {
        put("status", status.name)
        if (lastError != null) {
            put("last_error", lastError.take(500))
        } else {
            putNull("last_error")
        }
        sentParts?.let { put("sent_parts", it.coerceAtLeast(0)) }
        deliveredParts?.let { put("delivered_parts", it.coerceAtLeast(0)) }
        put("updated_at", nowEpochMillis)
    }

    /**
     * Unlike the other mappers, transport is parsed with a plain valueOf and no fallback, so an
     * unknown stored name throws and ends the whole listSpam call.
     */
    private fun Cursor.toSpamMessage(): SpamMessage =
        SpamMessage(
            id = getLong(getColumnIndexOrThrow("id")),
            sender = getString(getColumnIndexOrThrow("sender")),
            body = getString(getColumnIndexOrThrow("body")),
            rawPayload = optionalBlob("raw_payload"),
            receivedAtEpochMillis = getLong(getColumnIndexOrThrow("received_at")),
            transport = TransportKind.valueOf(getString(getColumnIndexOrThrow("transport"))),
        )

    /**
     * Missing or unknown values fall back: participants to the sender alone, the kind to DIRECT
     * and the status to DOWNLOADING. Blank optional text becomes null.
     */
    private fun Cursor.toPendingMms(): PendingMms =
        run {
            val sender = getString(getColumnIndexOrThrow("sender"))
            PendingMms(
                id = getLong(getColumnIndexOrThrow("id")),
                sender = sender,
                conversationAddress = getString(getColumnIndexOrThrow("conversation_address")),
                participants = decodeList(optionalString("participants")).ifEmpty { listOf(sender) },
                conversationKind = optionalString("conversation_kind")
                    .takeIf { it.isNotBlank() }
                    ?.let { runCatching { ConversationKind.valueOf(it) }.getOrNull() }
                    ?: ConversationKind.DIRECT,
                body = getString(getColumnIndexOrThrow("body")),
                rawPayload = getBlob(getColumnIndexOrThrow("raw_payload")),
                receivedAtEpochMillis = getLong(getColumnIndexOrThrow("received_at")),
                transactionId = optionalString("transaction_id").takeIf { it.isNotBlank() },
                contentLocation = optionalString("content_location").takeIf { it.isNotBlank() },
                subject = optionalString("subject").takeIf { it.isNotBlank() },
                status = optionalString("status")
                    .takeIf { it.isNotBlank() }
                    ?.let { runCatching { PendingMmsStatus.valueOf(it) }.getOrNull() }
                    ?: PendingMmsStatus.DOWNLOADING,
                lastError = optionalString("last_error").takeIf { it.isNotBlank() },
                updatedAtEpochMillis = getLong(getColumnIndexOrThrow("updated_at")),
                providerMmsId = optionalLong("provider_mms_id"),
                subscriptionId = optionalInt("subscription_id"),
                retrievedPayload = optionalBlob("retrieved_payload"),
            )
        }

    /**
     * Missing participants fall back to the conversation id only for DIRECT conversations; other
     * kinds get an empty list. An unknown kind reads as DIRECT and an unknown authorization status
     * as AUTHORIZED.
     */
    private fun Cursor.toCachedConversation(): CachedConversation =
        run {
            val conversationId = getString(getColumnIndexOrThrow("conversation_id"))
            val kind = optionalString("kind")
                .takeIf { it.isNotBlank() }
                ?.let { runCatching { ConversationKind.valueOf(it) }.getOrNull() }
                ?: ConversationKind.DIRECT
            // For example, a DIRECT row with an empty participants column yields
            // listOf(conversationId), while a row of another kind yields an empty list.
            val participants = decodeList(optionalString("participants"))
                .ifEmpty { kind.takeIf { it == ConversationKind.DIRECT }?.let { listOf(conversationId) }.orEmpty() }
            CachedConversation(
                conversationId = conversationId,
                displayName = optionalString("display_name").takeIf(String::isNotBlank),
                photoThumbnailUri = optionalString("photo_thumbnail_uri").takeIf(String::isNotBlank),
                avatarBytes = optionalBlob("avatar"),
                avatarMimeType = optionalString("avatar_mime").takeIf(String::isNotBlank),
                latestBody = optionalString("latest_body"),
                latestTimestampEpochMillis = getLong(getColumnIndexOrThrow("latest_timestamp")),
                unreadCount = getInt(getColumnIndexOrThrow("unread_count")).coerceAtLeast(0),
                kind = kind,
                participants = participants,
                authorizationStatus = optionalString("authorization_status")
                    .takeIf(String::isNotBlank)
                    ?.let { runCatching { ConversationAuthorizationStatus.valueOf(it) }.getOrNull() }
                    ?: ConversationAuthorizationStatus.AUTHORIZED,
                phoneLabel = optionalString("phone_label").takeIf(String::isNotBlank),
                updatedAtEpochMillis = getLong(getColumnIndexOrThrow("updated_at")),
            )
        }

    /**
     * Missing values fall back as follows: sender and participants to the conversation id,
     * whatever the kind; transport to SMS; delivery status to RECEIVED; authorization to
     * AUTHORIZED; kind to DIRECT.
     */
    private fun Cursor.toCachedMessage(attachments: List<CachedAttachment>): CachedMessage =
        run {
            val conversationId = getString(getColumnIndexOrThrow("conversation_id"))
            CachedMessage(
                id = getString(getColumnIndexOrThrow("message_id")),
                conversationId = conversationId,
                body = optionalString("body"),
                timestampEpochMillis = getLong(getColumnIndexOrThrow("timestamp")),
                incoming = getInt(getColumnIndexOrThrow("incoming")) != 0,
                transport = optionalString("transport")
                    .takeIf(String::isNotBlank)
                    ?.let { runCatching { TransportKind.valueOf(it) }.getOrNull() }
                    ?: TransportKind.SMS,
                providerId = optionalLong("provider_id"),
                read = getInt(getColumnIndexOrThrow("is_read")) != 0,
                attachmentName = optionalString("attachment_name").takeIf(String::isNotBlank),
                attachments = attachments,
                sender = optionalString("sender").ifBlank { conversationId },
                senderDisplayName = optionalString("sender_display_name").takeIf(String::isNotBlank),
                senderPhotoThumbnailUri = optionalString("sender_photo_thumbnail_uri").takeIf(String::isNotBlank),
                participants = decodeList(optionalString("participants")).ifEmpty { listOf(conversationId) },
                kind = optionalString("kind")
                    .takeIf(String::isNotBlank)
                    ?.let { runCatching { ConversationKind.valueOf(it) }.getOrNull() }
                    ?: ConversationKind.DIRECT,
                deliveryStatus = optionalString("delivery_status")
                    .takeIf(String::isNotBlank)
                    ?.let { runCatching { MessageDeliveryStatus.valueOf(it) }.getOrNull() }
                    ?: MessageDeliveryStatus.RECEIVED,
                authorizationStatus = optionalString("authorization_status")
                    .takeIf(String::isNotBlank)
                    ?.let { runCatching { ConversationAuthorizationStatus.valueOf(it) }.getOrNull() }
                    ?: ConversationAuthorizationStatus.AUTHORIZED,
                reaction = optionalString("reaction").takeIf(String::isNotBlank),
                mediaAllowed = getInt(getColumnIndexOrThrow("media_allowed")) != 0,
                pendingMmsId = optionalLong("pending_mms_id"),
                localEventId = optionalLong("local_event_id"),
                localEventKind = optionalString("local_event_kind").takeIf(String::isNotBlank),
            )
        }

    /**
     * The single-attachment columns are read only if the projection includes them.
     */
    private fun Cursor.toMessageSendState(): MessageSendState =
        run {
            // The decoded local_attachment_set takes precedence. The single-attachment columns
            // become the list only when the blob is absent, empty or fails to decode.
            val localAttachmentName = optionalString("local_attachment_name").takeIf { it.isNotBlank() }
            val localAttachmentMimeType = optionalString("local_attachment_mime").takeIf { it.isNotBlank() }
            val localAttachmentBytes = optionalBlob("local_attachment")
            val localAttachments = decodeLocalMmsAttachments(optionalBlob("local_attachment_set"))
                .ifEmpty {
                    listOfNotNull(
                        localAttachmentBytes?.let {
                            LocalMmsAttachment(localAttachmentName, localAttachmentMimeType, it)
                        },
                    )
                }
            MessageSendState(
                token = getString(getColumnIndexOrThrow("token")),
                transport = TransportKind.valueOf(getString(getColumnIndexOrThrow("transport"))),
                providerId = getLong(getColumnIndexOrThrow("provider_id")),
                partCount = getInt(getColumnIndexOrThrow("part_count")).coerceAtLeast(1),
                sentParts = getInt(getColumnIndexOrThrow("sent_parts")),
                deliveredParts = getInt(getColumnIndexOrThrow("delivered_parts")),
                status = optionalString("status")
                    .takeIf { it.isNotBlank() }
                    ?.let { runCatching { MessageDeliveryStatus.valueOf(it) }.getOrNull() }
                    ?: MessageDeliveryStatus.QUEUED,
                lastError = optionalString("last_error").takeIf { it.isNotBlank() },
                updatedAtEpochMillis = getLong(getColumnIndexOrThrow("updated_at")),
                localBody = optionalString("local_body").takeIf { it.isNotBlank() },
                localAttachmentName = localAttachmentName,
                localAttachmentMimeType = localAttachmentMimeType,
                localAttachmentBytes = localAttachmentBytes,
                localAttachments = localAttachments,
            )
        }

    /**
     * Uses the same precedence as toMessageSendState: the attachment_set blob first, then the
     * single-attachment columns wrapped as a one-element list.
     */
    private fun Cursor.toLocalMmsMedia(): LocalMmsMedia {
        val attachmentName = optionalString("attachment_name").takeIf { it.isNotBlank() }
        val attachmentMimeType = optionalString("attachment_mime").takeIf { it.isNotBlank() }
        val attachmentBytes = optionalBlob("attachment")
        val attachments = decodeLocalMmsAttachments(optionalBlob("attachment_set"))
            .ifEmpty {
                listOfNotNull(
                    attachmentBytes?.let {
                        LocalMmsAttachment(attachmentName, attachmentMimeType, it)
                    },
                )
            }
        return LocalMmsMedia(
            providerId = getLong(getColumnIndexOrThrow("provider_id")),
            incoming = getInt(getColumnIndexOrThrow("incoming")) != 0,
            body = optionalString("body").takeIf { it.isNotBlank() },
            attachmentName = attachmentName,
            attachmentMimeType = attachmentMimeType,
            attachmentBytes = attachmentBytes,
            updatedAtEpochMillis = getLong(getColumnIndexOrThrow("updated_at")),
            attachments = attachments,
        )
    }

    /**
     * Blank display names and mime types come back as null.
     */
    private fun Cursor.toGroupProfile(): GroupProfile =
        GroupProfile(
            groupId = getString(getColumnIndexOrThrow("group_id")),
            displayName = optionalString("display_name").takeIf { it.isNotBlank() },
            avatarBytes = optionalBlob("avatar"),
            avatarMimeType = optionalString("avatar_mime").takeIf { it.isNotBlank() },
            updatedAtEpochMillis = getLong(getColumnIndexOrThrow("updated_at")),
        )

    /**
     * An unknown or blank kind reads as BLANK, and alpha is clamped to 0..1 on read as well as on
     * write.
     */
    private fun Cursor.toConversationBackground(): ConversationBackground =
        ConversationBackground(
            conversationId = getString(getColumnIndexOrThrow("conversation_id")),
            kind = optionalString("kind")
                .takeIf { it.isNotBlank() }
                ?.let { runCatching { ConversationBackgroundKind.valueOf(it) }.getOrNull() }
                ?: ConversationBackgroundKind.BLANK,
            colorHex = optionalString("color").takeIf { it.isNotBlank() },
            imageBytes = optionalBlob("image"),
            imageMimeType = optionalString("image_mime").takeIf { it.isNotBlank() },
            imageAlpha = getDouble(getColumnIndexOrThrow("image_alpha")).toFloat().coerceIn(0f, 1f),
            updatedAtEpochMillis = getLong(getColumnIndexOrThrow("updated_at")),
        )

    /**
     * The dark flag is stored as 0 or 1; any non-zero value reads as true.
     */
    private fun Cursor.toConversationTheme(): ConversationTheme =
        ConversationTheme(
            conversationId = getString(getColumnIndexOrThrow("conversation_id")),
            dark = getInt(getColumnIndexOrThrow("dark")) != 0,
            paletteJson = getString(getColumnIndexOrThrow("palette_json")),
            updatedAtEpochMillis = getLong(getColumnIndexOrThrow("updated_at")),
        )

    /**
     * Only the scanline alpha is clamped on read; the scanline speed is returned as stored.
     */
    private fun Cursor.toCustomThemeProfile(backgrounds: List<CustomThemeProfileBackground>): CustomThemeProfile =
        CustomThemeProfile(
            id = getString(getColumnIndexOrThrow("id")),
            name = getString(getColumnIndexOrThrow("name")),
            dark = getInt(getColumnIndexOrThrow("dark")) != 0,
            paletteJson = getString(getColumnIndexOrThrow("palette_json")),
            font = getString(getColumnIndexOrThrow("font")),
            fontSize = getString(getColumnIndexOrThrow("font_size")),
            fontScale = getString(getColumnIndexOrThrow("font_scale")),
            crtEffects = getInt(getColumnIndexOrThrow("crt_effects")) != 0,
            crtMovingScanline = getInt(getColumnIndexOrThrow("crt_moving_scanline")) != 0,
            crtMovingScanlineSpeed = getDouble(getColumnIndexOrThrow("crt_moving_scanline_speed")).toFloat(),
            crtMovingScanlineAlpha = getDouble(getColumnIndexOrThrow("crt_moving_scanline_alpha")).toFloat()
                .coerceIn(0f, 1f),
            backgrounds = backgrounds,
            createdAtEpochMillis = getLong(getColumnIndexOrThrow("created_at")),
            updatedAtEpochMillis = getLong(getColumnIndexOrThrow("updated_at")),
        )

    /**
     * Applies the same BLANK fallback and alpha clamping as toConversationBackground.
     */
    private fun Cursor.toCustomThemeProfileBackground(): CustomThemeProfileBackground =
        CustomThemeProfileBackground(
            target = getString(getColumnIndexOrThrow("target")),
            kind = optionalString("kind")
                .takeIf { it.isNotBlank() }
                ?.let { runCatching { ConversationBackgroundKind.valueOf(it) }.getOrNull() }
                ?: ConversationBackgroundKind.BLANK,
            colorHex = optionalString("color").takeIf { it.isNotBlank() },
            imageBytes = optionalBlob("image"),
            imageMimeType = optionalString("image_mime").takeIf { it.isNotBlank() },
            imageAlpha = getDouble(getColumnIndexOrThrow("image_alpha")).toFloat().coerceIn(0f, 1f),
        )

    /**
     * An unknown or NULL kind reads as CALL, and a blank participants column yields an empty list.
     */
    private fun Cursor.toConversationEvent(): ConversationEvent =
        ConversationEvent(
            id = getLong(getColumnIndexOrThrow("id")),
            conversationId = getString(getColumnIndexOrThrow("conversation_id")),
            kind = runCatching {
                ConversationEventKind.valueOf(getString(getColumnIndexOrThrow("kind")))
            }.getOrDefault(ConversationEventKind.CALL),
            timestampEpochMillis = getLong(getColumnIndexOrThrow("timestamp")),
            body = optionalString("body"),
            targetAddress = optionalString("target_address").takeIf { it.isNotBlank() },
            targetLabel = optionalString("target_label").takeIf { it.isNotBlank() },
            participants = optionalString("participants")
                .takeIf { it.isNotBlank() }
                ?.let { decodeList(it) }
                .orEmpty(),
        )

    /**
     * An unknown override source reads as null, an unknown or blank gravatar status as NEVER, and
     * a NULL gravatar timestamp as 0.
     */
    private fun Cursor.toContactAvatarSetting(): ContactAvatarSetting =
        ContactAvatarSetting(
            contactKey = getString(getColumnIndexOrThrow("contact_key")),
            overrideSource = optionalString("override_source")
                .takeIf { it.isNotBlank() }
                ?.let { runCatching { AvatarSource.valueOf(it) }.getOrNull() },
            localAvatarBytes = optionalBlob("local_avatar"),
            localAvatarMimeType = optionalString("local_avatar_mime").takeIf { it.isNotBlank() },
            gravatarAvatarBytes = optionalBlob("gravatar_avatar"),
            gravatarAvatarMimeType = optionalString("gravatar_avatar_mime").takeIf { it.isNotBlank() },
            gravatarHash = optionalString("gravatar_hash").takeIf { it.isNotBlank() },
            gravatarStatus = optionalString("gravatar_status")
                .takeIf { it.isNotBlank() }
                ?.let { runCatching { GravatarSyncStatus.valueOf(it) }.getOrNull() }
                ?: GravatarSyncStatus.NEVER,
            gravatarUpdatedAtEpochMillis = optionalLong("gravatar_updated_at") ?: 0,
            updatedAtEpochMillis = getLong(getColumnIndexOrThrow("updated_at")),
        )

    /**
     * Returns an empty string both when the column is absent from the projection, where
     * getColumnIndex gives -1, and when it is NULL. Callers turn that into null with takeIf or
     * ifBlank.
     */
    private fun Cursor.optionalString(column: String): String {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getString(index) else ""
    }

    /**
     * Returns null when the column is absent or NULL, instead of the 0 that getLong would give for
     * NULL.
     */
    private fun Cursor.optionalLong(column: String): Long? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getLong(index) else null
    }

    private fun Cursor.optionalInt(column: String): Int? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getInt(index) else null
    }

    /**
     * Returns null when the column is absent or NULL; the mappers use this for every optional
     * blob.
     */
    private fun Cursor.optionalBlob(column: String): ByteArray? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getBlob(index) else null
    }

    /**
     * Joins with LIST_SEPARATOR after replacing any separator inside a value with a space, so no
     * value can split into two entries. An empty list encodes as an empty string.
     */
    private fun encodeList(values: List<String>): String =
        values.joinToString(LIST_SEPARATOR) { it.replace(LIST_SEPARATOR, " ") }

    /**
     * Trims each piece and drops blank ones, so an empty string decodes to an empty list and
     * surrounding whitespace does not survive a round trip.
     */
    private fun decodeList(value: String): List<String> =
        value.split(LIST_SEPARATOR).map(String::trim).filter(String::isNotBlank)

    /**
     * Layout, in DataOutputStream's big-endian ints: the attachment count, then for each
     * attachment its nullable name, nullable mime type, byte length and raw bytes. For example,
     * one attachment named "a" with no mime type and 3 bytes takes 4 + 6 + 1 + 4 + 3 = 18 bytes.
     */
    private fun encodeLocalMmsAttachments(attachments: List<LocalMmsAttachment>): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { output ->
            output.writeInt(attachments.size)
            attachments.forEach { attachment ->
                output.writeNullableString(attachment.name)
                output.writeNullableString(attachment.mimeType)
                output.writeInt(attachment.bytes.size)
                output.write(attachment.bytes)
            }
        }
        return buffer.toByteArray()
    }

    /**
     * Returns an empty list for a null or empty blob and for any decoding error, such as a
     * truncated blob or a size out of range; a partly read list is never returned. An empty result
     * lets the callers fall back to the single-attachment columns.
     */
    private fun decodeLocalMmsAttachments(bytes: ByteArray?): List<LocalMmsAttachment> {
        if (bytes == null || bytes.isEmpty()) return emptyList()
        return runCatching {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                val count = input.readInt().coerceIn(0, 100)
                val attachments = mutableListOf<LocalMmsAttachment>()
                repeat(count) {
                    val name = input.readNullableString()
                    val mimeType = input.readNullableString()
                    val size = input.readInt()
                    // Each size must be between 1 and the blob's own length, so a corrupt length
                    // cannot make ByteArray allocate more than the input could hold.
                    require(size in 1..bytes.size) { "Invalid attachment size" }
                    val attachmentBytes = ByteArray(size)
                    input.readFully(attachmentBytes)
                    attachments += LocalMmsAttachment(name, mimeType, attachmentBytes)
                }
                attachments
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes a presence flag, then for non-null text its UTF-8 byte length and bytes; null costs a
     * single byte.
     */
    private fun DataOutputStream.writeNullableString(value: String?) {
        if (value == null) {
            writeBoolean(false)
            return
        }
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeBoolean(true)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readNullableString(): String? {
        if (!readBoolean()) return null
        // The length read back is clamped to 0..4096 bytes before the buffer is allocated.
        val bytes = ByteArray(readInt().coerceIn(0, 4096))
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Sums the byte sizes of all attachments; the sending methods compare this total with
     * MAX_INLINE_SEND_STATE_ATTACHMENT_BYTES.
     */
    private fun List<LocalMmsAttachment>.totalBytes(): Int =
        fold(0) { total, attachment -> (total + attachment.bytes.size).coerceAtMost(Int.MAX_VALUE) }

    /**
     * Ids starting with GROUP_PREFIX or "__" pass through unchanged, and every other address goes
     * through PhoneNumberNormalizer. Writes and lookups on the conversation-keyed tables both use
     * this, so their keys match.
     */
    private fun normalizeConversationAddress(address: String): String {
        return if (address.startsWith(GROUP_PREFIX) || address.startsWith("__")) {
            address
        } else {
            PhoneNumberNormalizer.normalize(address)
        }
    }

    private companion object {
        /**
         * Raising this requires a matching block in onUpgrade and, for new tables, a call in
         * onCreate.
         */
        private const val DATABASE_VERSION = 9
        /**
         * Group conversation ids carry this prefix; upsertGroupProfile requires it and
         * normalizeConversationAddress leaves such ids unchanged.
         */
        private const val GROUP_PREFIX = "group:"
        /**
         * A control character rather than a comma, so addresses and labels containing commas need
         * no escaping; encodeList replaces any occurrence inside a value with a space.
         */
        private const val LIST_SEPARATOR = "\u001F"
        /**
         * 256 * 1024 = 262,144 bytes, applied to a single attachment and to the total of an
         * attachment list.
         */
        private const val MAX_INLINE_SEND_STATE_ATTACHMENT_BYTES = 256 * 1024
        /**
         * Lists every column of message_send_state, blobs included, and is the projection for all
         * send-state reads. A new column must be added here too, or the mappers' optional reads
         * treat it as absent.
         */
        val MESSAGE_SEND_STATE_SCALAR_COLUMNS = arrayOf(
            "token",
            "transport",
            "provider_id",
            "part_count",
            "sent_parts",
            "delivered_parts",
            "status",
            "last_error",
            "updated_at",
            "local_body",
            "local_attachment_name",
            "local_attachment_mime",
            "local_attachment",
            "local_attachment_set",
        )

        fun addColumnIfMissing(
            db: SQLiteDatabase,
            table: String,
            column: String,
            definition: String,
        ) {
            val exists = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                var found = false
                while (!found && cursor.moveToNext()) {
                    found = nameIndex >= 0 && cursor.getString(nameIndex) == column
                }
                found
            }
            if (!exists) {
                db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
            }
        }

        /**
         * AUTOINCREMENT keeps row ids from being reused after deletes. The received_at index
         * serves both the newest-first listing and purgeSpamOlderThan.
         */
        fun createSpamTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS spam_messages (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    sender TEXT NOT NULL,
                    body TEXT NOT NULL,
                    raw_payload BLOB,
                    received_at INTEGER NOT NULL,
                    transport TEXT NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS spam_received_at_idx ON spam_messages(received_at)")
        }

        /**
         * address is the primary key, so each normalized address holds one rule, and the CHECK
         * constraint rejects any rule text other than the two enum names.
         */
        fun createNumberRulesTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS number_rules (
                    address TEXT PRIMARY KEY,
                    rule TEXT NOT NULL CHECK(rule IN ('ALLOW', 'BLOCK'))
                )
                """.trimIndent(),
            )
        }

        /**
         * participants defaults to '' and conversation_kind to 'DIRECT', matching the fallbacks in
         * toPendingMms. raw_payload is NOT NULL, so a pending MMS cannot be inserted without one.
         */
        fun createPendingMmsTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS pending_mms (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    sender TEXT NOT NULL,
                    conversation_address TEXT NOT NULL,
                    participants TEXT NOT NULL DEFAULT '',
                    conversation_kind TEXT NOT NULL DEFAULT 'DIRECT',
                    body TEXT NOT NULL,
                    raw_payload BLOB NOT NULL,
                    received_at INTEGER NOT NULL,
                    transaction_id TEXT,
                    content_location TEXT,
                    subject TEXT,
                    status TEXT NOT NULL,
                    last_error TEXT,
                    updated_at INTEGER NOT NULL,
                    provider_mms_id INTEGER,
                    subscription_id INTEGER,
                    retrieved_payload BLOB
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS pending_mms_received_at_idx ON pending_mms(received_at)")
        }

        /**
         * token is the primary key and (transport, provider_id) is also unique, so a row can be
         * found by either key; both get and update methods rely on this. sent_parts and
         * delivered_parts default to 0 and part_count to 1.
         */
        fun createMessageSendStateTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS message_send_state (
                    token TEXT PRIMARY KEY,
                    transport TEXT NOT NULL,
                    provider_id INTEGER NOT NULL,
                    part_count INTEGER NOT NULL DEFAULT 1,
                    sent_parts INTEGER NOT NULL DEFAULT 0,
                    delivered_parts INTEGER NOT NULL DEFAULT 0,
                    status TEXT NOT NULL,
                    last_error TEXT,
                    updated_at INTEGER NOT NULL,
                    local_body TEXT,
                    local_attachment_name TEXT,
                    local_attachment_mime TEXT,
                    local_attachment BLOB,
                    local_attachment_set BLOB,
                    UNIQUE(transport, provider_id)
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS message_send_state_provider_idx ON message_send_state(transport, provider_id)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS message_send_state_updated_idx ON message_send_state(updated_at)",
            )
        }

        /**
         * provider_id is the primary key, so each provider message has at most one media row and
         * upsertLocalMmsMedia replaces it.
         */
        fun createLocalMmsMediaTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS local_mms_media (
                    provider_id INTEGER PRIMARY KEY,
                    incoming INTEGER NOT NULL,
                    body TEXT,
                    attachment_name TEXT,
                    attachment_mime TEXT,
                    attachment BLOB,
                    attachment_set BLOB,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS local_mms_media_updated_idx ON local_mms_media(updated_at)",
            )
        }

        /**
         * avatar_mime is also added by onUpgrade for installs created before version 6.
         */
        fun createGroupProfilesTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS group_profiles (
                    group_id TEXT PRIMARY KEY,
                    display_name TEXT,
                    avatar BLOB,
                    avatar_mime TEXT,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS group_profiles_updated_idx ON group_profiles(updated_at)",
            )
        }

        /**
         * message_key is the primary key, so each message holds at most one reaction.
         */
        fun createMessageReactionsTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS message_reactions (
                    message_key TEXT PRIMARY KEY,
                    emoji TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS message_reactions_updated_idx ON message_reactions(updated_at)",
            )
        }

        /**
         * The 0.45 default applies only to inserts that omit image_alpha;
         * upsertConversationBackground always supplies a clamped value.
         */
        fun createConversationBackgroundsTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS conversation_backgrounds (
                    conversation_id TEXT PRIMARY KEY,
                    kind TEXT NOT NULL,
                    color TEXT,
                    image BLOB,
                    image_mime TEXT,
                    image_alpha REAL NOT NULL DEFAULT 0.45,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }

        /**
         * One theme per normalized conversation id; dark is stored as 0 or 1.
         */
        fun createConversationThemesTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS conversation_themes (
                    conversation_id TEXT PRIMARY KEY,
                    dark INTEGER NOT NULL,
                    palette_json TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS conversation_themes_updated_idx ON conversation_themes(updated_at)",
            )
        }

        /**
         * name uses NOCASE collation so sorting and the name index ignore case. The backgrounds
         * table has no foreign key to the profiles, so upsertCustomThemeProfile and
         * deleteCustomThemeProfile delete a profile's backgrounds themselves. Its key (profile_id,
         * target) allows one background per target.
         */
        fun createCustomThemeProfilesTables(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS custom_theme_profiles (
                    id TEXT PRIMARY KEY,
                    name TEXT NOT NULL COLLATE NOCASE,
                    dark INTEGER NOT NULL,
                    palette_json TEXT NOT NULL,
                    font TEXT NOT NULL,
                    font_size TEXT NOT NULL,
                    font_scale TEXT NOT NULL,
                    crt_effects INTEGER NOT NULL,
                    crt_moving_scanline INTEGER NOT NULL,
                    crt_moving_scanline_speed REAL NOT NULL,
                    crt_moving_scanline_alpha REAL NOT NULL,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS custom_theme_profiles_name_idx ON custom_theme_profiles(name COLLATE NOCASE)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS custom_theme_profiles_updated_idx ON custom_theme_profiles(updated_at DESC)",
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS custom_theme_profile_backgrounds (
                    profile_id TEXT NOT NULL,
                    target TEXT NOT NULL,
                    kind TEXT NOT NULL,
                    color TEXT,
                    image BLOB,
                    image_mime TEXT,
                    image_alpha REAL NOT NULL DEFAULT 0.45,
                    PRIMARY KEY(profile_id, target)
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS custom_theme_profile_backgrounds_profile_idx ON custom_theme_profile_backgrounds(profile_id)",
            )
        }

        /**
         * gravatar_status defaults to 'NEVER' and gravatar_updated_at to 0, matching the fallbacks
         * in toContactAvatarSetting.
         */
        fun createContactAvatarSettingsTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS contact_avatar_settings (
                    contact_key TEXT PRIMARY KEY,
                    override_source TEXT,
                    local_avatar BLOB,
                    local_avatar_mime TEXT,
                    gravatar_avatar BLOB,
                    gravatar_avatar_mime TEXT,
                    gravatar_hash TEXT,
                    gravatar_status TEXT NOT NULL DEFAULT 'NEVER',
                    gravatar_updated_at INTEGER NOT NULL DEFAULT 0,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS contact_avatar_settings_updated_idx ON contact_avatar_settings(updated_at)",
            )
        }

        /**
         * The conversation_id index serves deleteConversationEvents, and the timestamp index
         * serves the newest-first listing.
         */
        fun createConversationEventsTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS conversation_events (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    conversation_id TEXT NOT NULL,
                    kind TEXT NOT NULL,
                    timestamp INTEGER NOT NULL,
                    body TEXT NOT NULL,
                    target_address TEXT,
                    target_label TEXT,
                    participants TEXT NOT NULL DEFAULT ''
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS conversation_events_conversation_idx ON conversation_events(conversation_id)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS conversation_events_timestamp_idx ON conversation_events(timestamp)",
            )
        }

        /**
         * One payload per key; the payload is plain text and may not be NULL.
         */
        fun createUiSnapshotTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS ui_snapshots (
                    snapshot_key TEXT PRIMARY KEY,
                    payload TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }

        /**
         * latest_body is NOT NULL, so a cached conversation with a null latest body makes its
         * insert throw, and that rolls back the whole replace transaction.
         */
        fun createConversationCacheTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS conversation_cache (
                    conversation_id TEXT PRIMARY KEY,
                    display_name TEXT,
                    photo_thumbnail_uri TEXT,
                    avatar BLOB,
                    avatar_mime TEXT,
                    latest_body TEXT NOT NULL,
                    latest_timestamp INTEGER NOT NULL,
                    unread_count INTEGER NOT NULL,
                    kind TEXT NOT NULL,
                    participants TEXT NOT NULL DEFAULT '',
                    authorization_status TEXT NOT NULL,
                    phone_label TEXT,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS conversation_cache_latest_idx ON conversation_cache(latest_timestamp DESC)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS conversation_cache_updated_idx ON conversation_cache(updated_at DESC)",
            )
        }

        /**
         * The attachment table's key (message_id, position) keeps attachment order. Its foreign
         * key references message_cache with ON DELETE CASCADE, which SQLite applies only on
         * connections where foreign key enforcement is on; replaceCachedMessaging also clears the
         * attachments explicitly.
         */
        fun createMessageCacheTables(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS message_cache (
                    message_id TEXT PRIMARY KEY,
                    conversation_id TEXT NOT NULL,
                    body TEXT NOT NULL,
                    timestamp INTEGER NOT NULL,
                    incoming INTEGER NOT NULL,
                    transport TEXT NOT NULL,
                    provider_id INTEGER,
                    is_read INTEGER NOT NULL,
                    attachment_name TEXT,
                    sender TEXT NOT NULL,
                    sender_display_name TEXT,
                    sender_photo_thumbnail_uri TEXT,
                    participants TEXT NOT NULL DEFAULT '',
                    kind TEXT NOT NULL,
                    delivery_status TEXT NOT NULL,
                    authorization_status TEXT NOT NULL,
                    reaction TEXT,
                    media_allowed INTEGER NOT NULL,
                    pending_mms_id INTEGER,
                    local_event_id INTEGER,
                    local_event_kind TEXT
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS message_cache_conversation_idx ON message_cache(conversation_id, timestamp)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS message_cache_timestamp_idx ON message_cache(timestamp DESC)",
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS message_attachment_cache (
                    message_id TEXT NOT NULL,
                    position INTEGER NOT NULL,
                    attachment_id TEXT NOT NULL,
                    name TEXT NOT NULL,
                    mime_type TEXT NOT NULL,
                    source_uri TEXT,
                    PRIMARY KEY (message_id, position),
                    FOREIGN KEY (message_id) REFERENCES message_cache(message_id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS message_attachment_cache_message_idx ON message_attachment_cache(message_id, position)",
            )
        }

    }
}
