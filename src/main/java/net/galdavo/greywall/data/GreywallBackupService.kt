package net.galdavo.greywall.data

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Telephony
import android.util.Base64
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.StoreBackupSnapshot
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.provider.TelephonyExportHistoryComparator
import net.galdavo.greywall.telephony.provider.TelephonyMessage
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.provider.TelephonyRestoreHistoryComparator
import net.galdavo.greywall.telephony.provider.TelephonyRestoreResult

/**
 * One JSON file holding the store's user-authored tables, the app settings and drafts
 * preferences, and the provider's SMS and MMS history (MMS attachments inline).
 */
class GreywallBackupService(
    context: Context,
    private val appSettings: SharedPreferences,
    private val drafts: SharedPreferences,
) {
    private val appContext = context.applicationContext
    private val store = GreywallStore(appContext)
    private val telephony = TelephonyRepository(appContext)
    private val adapter = Moshi.Builder()
        .add(ByteArrayBase64Adapter)
        .addLast(KotlinJsonAdapterFactory())
        .build()
        .adapter(GreywallBackupFile::class.java)

    fun writeBackup(destination: Uri): Boolean {
        val backup = GreywallBackupFile(
            store = store.exportSnapshot(),
            appSettings = appSettings.toBackupPreferences(),
            drafts = drafts.toBackupPreferences(),
            history = exportHistory(),
        )
        val output = appContext.contentResolver.openOutputStream(destination) ?: return false
        output.use { it.write(adapter.toJson(backup).toByteArray(Charsets.UTF_8)) }
        return true
    }

    fun restoreBackup(source: Uri): String {
        val json = appContext.contentResolver.openInputStream(source)
            ?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: error("Unable to read backup")
        val backup = adapter.fromJson(json) ?: error("Backup file is empty")
        val imported = store.importSnapshot(backup.store)
        appSettings.restore(backup.appSettings)
        drafts.restore(backup.drafts)
        val history = restoreHistory(backup.history)
        return buildString {
            append("Restored ${imported.imported} settings records and ${history.imported} messages")
            if (history.skipped > 0) append("; ${history.skipped} already present")
            if (history.failed > 0) append("; ${history.failed} failed")
        }
    }

    /**
     * Oldest first; MMS attachments are read into the backup, since their provider URIs do not
     * outlive the provider rows.
     */
    private fun exportHistory(): List<TelephonyMessage> =
        telephony.recentMessages(Int.MAX_VALUE)
            .sortedWith(TelephonyExportHistoryComparator())
            .map { message ->
                message.copy(
                    attachments = message.attachments.map { attachment ->
                        attachment.copy(bytes = attachment.bytes ?: attachmentBytes(attachment.sourceUri))
                    },
                )
            }

    private fun attachmentBytes(sourceUri: String): ByteArray? =
        runCatching {
            appContext.contentResolver.openInputStream(Uri.parse(sourceUri))
                ?.use { it.readBounded(MAX_ATTACHMENT_BYTES, "Attachment") }
        }.getOrNull()

    /**
     * Written oldest first. A message the provider already holds (same transport, address, time
     * and body) is skipped, so restoring twice adds nothing.
     */
    private fun restoreHistory(messages: List<TelephonyMessage>): TelephonyRestoreResult {
        val present = telephony.recentMessages(Int.MAX_VALUE).map { it.historyKey() }.toMutableSet()
        var imported = 0
        var skipped = 0
        var failed = 0
        messages.sortedWith(TelephonyRestoreHistoryComparator()).forEach { message ->
            if (!present.add(message.historyKey())) {
                skipped++
                return@forEach
            }
            val restored = runCatching {
                when (message.transport) {
                    TransportKind.SMS -> insertSms(message)
                    TransportKind.MMS -> insertMms(message)
                }
            }.getOrDefault(false)
            if (restored) imported++ else failed++
        }
        return TelephonyRestoreResult(imported = imported, skipped = skipped, failed = failed)
    }

    private fun insertSms(message: TelephonyMessage): Boolean {
        val box = message.providerBox
            ?: if (message.incoming) Telephony.Sms.MESSAGE_TYPE_INBOX else Telephony.Sms.MESSAGE_TYPE_SENT
        val values = ContentValues().apply {
            put(Telephony.Sms.ADDRESS, message.address)
            put(Telephony.Sms.BODY, message.body)
            put(Telephony.Sms.DATE, message.timestampEpochMillis)
            message.dateSentEpochMillis?.let { put(Telephony.Sms.DATE_SENT, it) }
            put(Telephony.Sms.READ, if (message.read) 1 else 0)
            put(Telephony.Sms.SEEN, 1)
            put(Telephony.Sms.TYPE, box)
        }
        return appContext.contentResolver.insert(Telephony.Sms.CONTENT_URI, values) != null
    }

    private fun insertMms(message: TelephonyMessage): Boolean {
        val parts = buildList {
            if (message.body.isNotBlank()) {
                add(MmsPduCodec.Part("text/plain", "text.txt", message.body.toByteArray(Charsets.UTF_8)))
            }
            message.attachments.forEach { attachment ->
                attachment.bytes?.let { add(MmsPduCodec.Part(attachment.mimeType, attachment.name, it)) }
            }
        }
        val pdu = MmsPduCodec.Message(
            messageType = message.mmsMessageType ?: if (message.incoming) MMS_RETRIEVE_CONF else MMS_SEND_REQ,
            sender = message.sender ?: message.address.takeIf { message.incoming },
            recipients = message.participants,
            transactionId = message.transactionId,
            contentLocation = message.contentLocation,
            subject = message.subject,
            dateEpochSeconds = message.timestampEpochMillis / 1000,
            parts = parts,
        )
        return telephony.persistMms(pdu, message.incoming, message.timestampEpochMillis) > 0
    }

    private fun TelephonyMessage.historyKey(): String = "$transport|$address|$timestampEpochMillis|$body"

    private fun SharedPreferences.toBackupPreferences(): List<BackupPreference> =
        all.mapNotNull { (key, value) ->
            when (value) {
                is String -> BackupPreference(key, "string", value = value)
                is Boolean -> BackupPreference(key, "boolean", value = value.toString())
                is Int -> BackupPreference(key, "int", value = value.toString())
                is Long -> BackupPreference(key, "long", value = value.toString())
                is Float -> BackupPreference(key, "float", value = value.toString())
                is Set<*> -> BackupPreference(key, "set", values = value.filterIsInstance<String>())
                else -> null
            }
        }.sortedBy { it.key }

    private fun SharedPreferences.restore(entries: List<BackupPreference>) {
        val editor = edit()
        entries.forEach { entry ->
            val value = entry.value
            when (entry.type) {
                "string" -> editor.putString(entry.key, value)
                "boolean" -> value?.toBooleanStrictOrNull()?.let { editor.putBoolean(entry.key, it) }
                "int" -> value?.toIntOrNull()?.let { editor.putInt(entry.key, it) }
                "long" -> value?.toLongOrNull()?.let { editor.putLong(entry.key, it) }
                "float" -> value?.toFloatOrNull()?.let { editor.putFloat(entry.key, it) }
                "set" -> editor.putStringSet(entry.key, entry.values.orEmpty().toSet())
            }
        }
        editor.apply()
    }

    internal object ByteArrayBase64Adapter {
        @ToJson
        fun toJson(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

        @FromJson
        fun fromJson(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
    }

    private companion object {
        const val MAX_ATTACHMENT_BYTES = 5 * 1024 * 1024
        const val MMS_SEND_REQ = 128
        const val MMS_RETRIEVE_CONF = 132
    }
}

internal data class GreywallBackupFile(
    val store: StoreBackupSnapshot,
    val appSettings: List<BackupPreference> = emptyList(),
    val drafts: List<BackupPreference> = emptyList(),
    val history: List<TelephonyMessage> = emptyList(),
)

/**
 * One preference with its stored type, so a restore writes it back with the same getter's type.
 */
internal data class BackupPreference(
    val key: String,
    val type: String,
    val value: String? = null,
    val values: List<String>? = null,
)
