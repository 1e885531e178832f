/*
 * Builds, submits and tidies up MMS transfers through the platform SmsManager, recording each step
 * to a diagnostics store. Sends go from the sendOrdinary overloads to send, which creates the
 * telephony provider outbox row and local send state before anything reaches the platform, saves
 * preview copies of attachments, writes the PDU to a cache file, exposes it through a FileProvider
 * URI granted to installed system MMS packages, and submits it with a PendingIntent aimed at
 * MmsResultReceiver. Downloads follow the same file, URI, grant and PendingIntent path with an
 * empty file, then arm the pending-download timeout alarm. A random UUID token names each file,
 * keys the send state and seeds the callback request code.
 */
package net.galdavo.greywall.telephony.mms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.LocalMmsAttachment
import net.galdavo.greywall.telephony.provider.TelephonyRepository

/**
 * Produces "outgoing-<providerId>-<index>-<name>" and adds an extension only when the sanitized
 * name has no dot. Example: id 42, index 0, name "my photo", type "image/jpeg" gives sanitized
 * "my_photo", then "outgoing-42-0-my_photo.jpg".
 */
internal fun previewFileName(
    providerMmsId: Long,
    index: Int,
    name: String,
    mimeType: String
): String {
    // A name that sanitizes to nothing, such as "" or "???", falls back to a one-based default,
    // e.g. index 0 gives "attachment-1".
    val sanitized = sanitizePreviewFileName(name).ifBlank { "attachment-${index + 1}" }
    val withExtension = if ('.' in sanitized) {
        sanitized
    } else {
        previewExtension(mimeType)?.let { "$sanitized.$it" } ?: sanitized
    }
    return "outgoing-$providerMmsId-$index-$withExtension"
}

/**
 * Turns every character other than letters, digits, '.', '_' and '-' into '_', strips underscores
 * from both ends, then keeps at most 80 characters. Example: "a b/c.png" becomes "a_b_c.png". The
 * cut comes after the trim, so a truncated result can still end in '_'.
 */
private fun sanitizePreviewFileName(name: String): String =
    name.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('_').take(80)

/**
 * Exact types are checked first, so "image/jpeg" maps to "jpg" rather than its subtype. Any other
 * type that is not image, video or audio yields null, and no extension is appended. For instance,
 * "image/svg+xml" falls through to the subtype rule and gives "svg_xml".
 */
private fun previewExtension(mimeType: String): String? = when {
    mimeType.equals("image/jpeg", ignoreCase = true) -> "jpg"
    mimeType.equals("image/png", ignoreCase = true) -> "png"
    mimeType.equals("image/gif", ignoreCase = true) -> "gif"
    mimeType.equals("image/webp", ignoreCase = true) -> "webp"
    mimeType.equals("video/mp4", ignoreCase = true) -> "mp4"
    mimeType.equals("audio/mpeg", ignoreCase = true) -> "mp3"
    mimeType.equals("audio/mp4", ignoreCase = true) -> "m4a"
    // The MIME subtype, sanitized like a name, is the extension, e.g. "image/heic" gives "heic".
    mimeType.startsWith("image/", ignoreCase = true) -> sanitizePreviewFileName(mimeType.substringAfter('/')).takeIf(String::isNotBlank)
    mimeType.startsWith("video/", ignoreCase = true) -> sanitizePreviewFileName(mimeType.substringAfter('/')).takeIf(String::isNotBlank)
    mimeType.startsWith("audio/", ignoreCase = true) -> sanitizePreviewFileName(mimeType.substringAfter('/')).takeIf(String::isNotBlank)
    else -> null
}

/**
 * Keeps the first 8 characters for log output; for a UUID token, this is its first hex group.
 */
fun String.shortToken(): String = take(8)

/**
 * Joins the exception's simple class name with its message flattened to one line and capped at 180
 * characters. A null message gives, for example, "IOException: no message".
 */
fun Throwable.safeMessage(): String =
    "${javaClass.simpleName}: ${(message ?: "no message").replace('\n', ' ').take(180)}"

class MmsTransport(context: Context) {
    /**
     * The application context is kept so that the transport does not hold on to an Activity or
     * Service passed in.
     */
    private val appContext = context.applicationContext
    private val diagnostics = MmsDiagnosticsStore(appContext)

    /**
     * Asks the platform to fetch the message at the notification's content location into a fresh
     * file, and returns the token at once; the outcome arrives later as an ACTION_MMS_DOWNLOADED
     * broadcast. A zero spamId, pendingMmsId or providerMmsId is passed through as-is and is
     * logged as absent.
     */
    fun download(
        notification: MmsPduCodec.Notification,
        rawNotificationPdu: ByteArray,
        receivedAtEpochMillis: Long,
        subscriptionId: Int? = null,
        spamId: Long = 0L,
        pendingMmsId: Long = 0L,
        providerMmsId: Long = 0L,
        reviewOverride: Boolean = false,
    ): String {
        val token = UUID.randomUUID().toString()
        // The file starts empty as "download-<token>.pdu" in the cache directory, so that the
        // platform has a target to write the downloaded PDU into.
        val file = createPduFile("download", token, ByteArray(0))
        val uri = uriFor(file)
        val targetSubscriptionId = effectiveSubscriptionId(subscriptionId)
        // The grant needs write as well as read access, because the MMS service writes the fetched
        // PDU through this URI.
        val uriGrantPackages =
            grantMmsServiceUriAccess(
                uri = uri,
                flags =
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        diagnostics.record(
            "download_start",
            mapOf(
                "token" to token.shortToken(),
                "pending_id" to pendingMmsId.takeIf { it != 0L },
                "provider_id" to providerMmsId.takeIf { it != 0L },
                "sub_id" to targetSubscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
                "notification_bytes" to rawNotificationPdu.size,
                "review" to reviewOverride,
                "uri_grants" to uriGrantPackages.size,
                "platform_message_id" to PLATFORM_MMS_MESSAGE_ID,
            ),
        )
        diagnostics.info(
            "MMS download starting token=${token.shortToken()} " +
                "subId=$targetSubscriptionId pendingId=$pendingMmsId " +
                "providerId=$providerMmsId platformMessageId=$PLATFORM_MMS_MESSAGE_ID " +
                "uriGrants=${uriGrantPackages.joinToString(",")}",
        )
        // setClass and setPackage make the broadcast explicit to this app's receiver. The extras
        // carry everything that receiver needs to store the result, including the raw notification
        // PDU so the download can be retried later.
        val intent =
            Intent(ACTION_MMS_DOWNLOADED)
                .setClass(appContext, MmsResultReceiver::class.java)
                .setPackage(appContext.packageName)
                .setData(uri)
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                .putExtra(EXTRA_FILE_PATH, file.absolutePath)
                .putExtra(EXTRA_SENDER, notification.sender)
                .putExtra(EXTRA_RECEIVED_AT, receivedAtEpochMillis)
                .putExtra(EXTRA_SPAM_ID, spamId)
                .putExtra(EXTRA_PENDING_MMS_ID, pendingMmsId)
                .putExtra(EXTRA_PROVIDER_MESSAGE_ID, providerMmsId)
                .putExtra(EXTRA_SUBSCRIPTION_ID, targetSubscriptionId)
                .putExtra(EXTRA_REVIEW_OVERRIDE, reviewOverride)
                .putExtra(EXTRA_NOTIFICATION_PDU, rawNotificationPdu)
        // The request code comes from the token's hash, so separate transfers get separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras if a matching one already
        // exists.
        val pendingIntent =
            PendingIntent.getBroadcast(
                appContext,
                token.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or callbackPendingIntentMutabilityFlag(),
            )
        val manager = smsManager(targetSubscriptionId)
        // The Android 12+ overload also takes a message id, which is filled from
        // PLATFORM_MMS_MESSAGE_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.downloadMultimediaMessage(
                appContext,
                notification.contentLocation,
                uri,
                null,
                pendingIntent,
                PLATFORM_MMS_MESSAGE_ID,
            )
        } else {
            manager.downloadMultimediaMessage(
                appContext,
                notification.contentLocation,
                uri,
                null,
                pendingIntent,
            )
        }
        // The repeating expiry check is re-armed on every download, so a pending download that
        // never reports back is eventually marked failed by PendingMmsTimeoutReceiver.
        PendingMmsTimeoutScheduler.schedule(appContext)
        return token
    }

    /**
     * Single-recipient form, which wraps the destination in a one-element list.
     */
    @Throws(IOException::class)
    fun sendOrdinary(
        destination: String,
        body: String,
        attachmentName: String?,
        attachmentMimeType: String?,
        attachmentBytes: ByteArray?,
        subscriptionId: Int? = null,
    ): String {
        return sendOrdinary(
            destinations = listOf(destination),
            body = body,
            attachmentName = attachmentName,
            attachmentMimeType = attachmentMimeType,
            attachmentBytes = attachmentBytes,
            subscriptionId = subscriptionId,
        )
    }

    /**
     * An attachment is built only when bytes are present, so a name or type without bytes is
     * ignored. Missing names default to "attachment", and missing types default to
     * "application/octet-stream".
     */
    @Throws(IOException::class)
    fun sendOrdinary(
        destinations: List<String>,
        body: String,
        attachmentName: String?,
        attachmentMimeType: String?,
        attachmentBytes: ByteArray?,
        subscriptionId: Int? = null,
    ): String {
        val attachment =
            attachmentBytes?.let {
                MmsOutboundAttachment(
                    name = attachmentName ?: "attachment",
                    mimeType = attachmentMimeType ?: "application/octet-stream",
                    bytes = it,
                )
            }
        return sendOrdinary(
            destinations = destinations,
            body = body,
            attachments = listOfNotNull(attachment),
            subscriptionId = subscriptionId,
        )
    }

    /**
     * Checks the inputs, then builds the parts with the text first and the attachments after it in
     * their given order. The list passed on to send is the one that MmsPduCodec.withSmilForCarrier
     * returns. Returns the token that identifies the send.
     */
    @Throws(IOException::class)
    fun sendOrdinary(
        destinations: List<String>,
        body: String,
        attachments: List<MmsOutboundAttachment>,
        subscriptionId: Int? = null,
    ): String {
        // Both checks throw IllegalArgumentException. A body of "  " with no attachments fails the
        // second one, because blank text counts as no text.
        require(destinations.isNotEmpty()) { "MMS requires at least one recipient" }
        require(body.isNotBlank() || attachments.isNotEmpty()) { "MMS requires text or an attachment" }
        val parts = mutableListOf<MmsPduCodec.Part>()
        if (body.isNotBlank()) {
            parts += MmsPduCodec.Part("text/plain", "text.txt", body.toByteArray(Charsets.UTF_8))
        }
        // Blank MIME types and names get defaults, so a nameless second attachment is called
        // "attachment-2".
        attachments.forEachIndexed { index, attachment ->
            parts +=
                MmsPduCodec.Part(
                    contentType = attachment.mimeType.ifBlank { "application/octet-stream" },
                    fileName = attachment.name.ifBlank { "attachment-${index + 1}" },
                    data = attachment.bytes,
                )
        }
        // distinct removes repeated numbers and keeps the first occurrence order, e.g. [a, b, a]
        // becomes [a, b].
        return send(destinations.distinct(), null, MmsPduCodec.withSmilForCarrier(parts), subscriptionId)
    }

    /**
     * Downloads again from the stored raw notification, with reviewOverride set and the spam id
     * attached. No subscription is given, so the default SMS subscription is used, and the pending
     * and provider ids stay 0.
     */
    fun retryQuarantined(spamId: Long, rawNotificationPdu: ByteArray, receivedAtEpochMillis: Long) {
        download(
            notification = MmsPduCodec.parseNotification(rawNotificationPdu),
            rawNotificationPdu = rawNotificationPdu,
            receivedAtEpochMillis = receivedAtEpochMillis,
            spamId = spamId,
            reviewOverride = true,
        )
    }

    /**
     * Deletes files in the cache "mms" directory whose last modification is more than a day before
     * nowEpochMillis; for example, a file written 25 hours earlier goes. listFiles returns null
     * when the directory is missing, so nothing happens then. Preview files in filesDir are not
     * touched.
     */
    fun cleanupStaleFiles(nowEpochMillis: Long = System.currentTimeMillis()) {
        mmsDirectory().listFiles()?.forEach { file ->
            if (nowEpochMillis - file.lastModified() > STALE_FILE_AGE_MILLIS) {
                file.delete()
            }
        }
    }

    /**
     * The order is fixed: the provider outbox row must exist before any file, grant or platform
     * call. If the insert fails, an IllegalStateException wrapping the cause is thrown and nothing
     * is submitted. If submission fails, the row and send state are marked failed, the grant and
     * file are removed, and the original exception is rethrown.
     */
    @Throws(IOException::class)
    private fun send(
        recipients: List<String>,
        subject: String?,
        parts: List<MmsPduCodec.Part>,
        subscriptionId: Int?,
    ): String {
        val token = UUID.randomUUID().toString()
        // The token doubles as the PDU's transaction id, linking the PDU, the provider row, the
        // send state and the callback.
        val pdu = MmsPduCodec.composeSendRequest(recipients, token, subject, parts)
        val nowMillis = System.currentTimeMillis()
        val targetSubscriptionId = effectiveSubscriptionId(subscriptionId)
        val localDisplay = localMmsDisplay(parts)
        // This message mirrors the outgoing PDU for the provider row, with no sender and a date in
        // whole seconds taken from the same nowMillis.
        val providerMessage =
            MmsPduCodec.Message(
                messageType = MESSAGE_TYPE_SEND_REQ,
                sender = null,
                recipients = recipients,
                transactionId = token,
                contentLocation = null,
                subject = subject,
                dateEpochSeconds = nowMillis / 1_000L,
                parts = parts,
            )
        // The insert is wrapped so that a failure can be recorded to diagnostics before it is
        // rethrown below.
        val providerOutbox =
            runCatching {
                TelephonyRepository(appContext).createOutgoingMmsOutbox(
                    message = providerMessage,
                    insertedAtEpochMillis = nowMillis,
                    subscriptionId = targetSubscriptionId,
                )
            }
        // Local send state is created only when the outbox row exists. It starts as SENDING with a
        // part count of 1 and stores the display copy of the text and attachments.
        providerOutbox.getOrNull()?.let { outbox ->
            GreywallStore(appContext).createMessageSendState(
                token = token,
                transport = TransportKind.MMS,
                providerId = outbox.id,
                partCount = 1,
                status = MessageDeliveryStatus.SENDING,
                nowEpochMillis = nowMillis,
                localBody = localDisplay.body,
                localAttachmentName = localDisplay.attachmentName,
                localAttachmentMimeType = localDisplay.attachmentMimeType,
                localAttachmentBytes = localDisplay.attachmentBytes,
                localAttachments = localDisplay.attachments,
            )
            // A fallback reason means that the row was stored but its parts were stored with a
            // fallback; this is only recorded, and the send continues.
            outbox.fallbackReason?.let { partFallbackReason ->
                diagnostics.record(
                    "provider_outbox_part_fallback",
                    mapOf(
                        "token" to token.shortToken(),
                        "provider_id" to outbox.id,
                        "sub_id" to targetSubscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
                        "parts" to parts.size,
                        "pdu_bytes" to pdu.size,
                        "error" to partFallbackReason,
                    ),
                )
                diagnostics.warn(
                    "MMS provider row ${outbox.id} queued with fallback parts: $partFallbackReason",
                )
            }
        }
        providerOutbox.exceptionOrNull()?.let { throwable ->
            diagnostics.record(
                "provider_outbox_insert_failed",
                mapOf(
                    "token" to token.shortToken(),
                    "sub_id" to targetSubscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
                    "parts" to parts.size,
                    "pdu_bytes" to pdu.size,
                    "error" to throwable.safeMessage(),
                ),
            )
        }
        // This turns a failed insert into the exception that stops the send, keeping the original
        // error as the cause.
        val outbox =
            providerOutbox.getOrElse { throwable ->
                throw IllegalStateException(
                    "MMS could not be queued locally. Send was not started.",
                    throwable,
                )
            }
        // Previews are written only after the provider id is known, because the id is part of
        // every preview file name.
        writeOutgoingPreviewFiles(outbox.id, parts)
        val file = createPduFile("send", token, pdu)
        val uri = uriFor(file)
        // Read access alone is enough here, because the MMS service only reads the outgoing PDU.
        val uriGrantPackages =
            grantMmsServiceUriAccess(
                uri = uri,
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        diagnostics.record(
            "send_start",
            mapOf(
                "token" to token.shortToken(),
                "provider_id" to outbox.id.takeIf { it != 0L },
                "sub_id" to targetSubscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
                "recipients" to recipients.size,
                "parts" to parts.size,
                "pdu_bytes" to pdu.size,
                "uri_grants" to uriGrantPackages.size,
                "platform_message_id" to PLATFORM_MMS_MESSAGE_ID,
            ),
        )
        diagnostics.info(
            "MMS send starting token=${token.shortToken()} " +
                "providerId=${outbox.id} subId=$targetSubscriptionId " +
                "recipients=${recipients.size} parts=${parts.size} pduBytes=${pdu.size} " +
                "platformMessageId=$PLATFORM_MMS_MESSAGE_ID " +
                "uriGrants=${uriGrantPackages.joinToString(",")}",
        )
        // The token and provider id travel with the callback so that the receiver can update both
        // the send state and the provider row.
        val intent =
            Intent(ACTION_MMS_SENT)
                .setClass(appContext, MmsResultReceiver::class.java)
                .setPackage(appContext.packageName)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(EXTRA_FILE_PATH, file.absolutePath)
                .putExtra(EXTRA_MESSAGE_TOKEN, token)
                .putExtra(EXTRA_PROVIDER_MESSAGE_ID, outbox.id)
                .putExtra(EXTRA_SUBSCRIPTION_ID, targetSubscriptionId)
        val pendingIntent =
            PendingIntent.getBroadcast(
                appContext,
                token.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or callbackPendingIntentMutabilityFlag(),
            )
        // Everything from looking up the manager to the submit call is guarded, so any exception
        // there runs the rollback in onFailure.
        runCatching {
            val manager = smsManager(targetSubscriptionId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.sendMultimediaMessage(
                    appContext,
                    uri,
                    null,
                    null,
                    pendingIntent,
                    PLATFORM_MMS_MESSAGE_ID,
                )
            } else {
                manager.sendMultimediaMessage(
                    appContext,
                    uri,
                    null,
                    null,
                    pendingIntent,
                )
            }
            diagnostics.record(
                "send_submitted_to_platform",
                mapOf(
                    "token" to token.shortToken(),
                    "provider_id" to outbox.id.takeIf { it != 0L },
                    "sub_id" to targetSubscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
                    "uri_grants" to uriGrantPackages.size,
                    "platform_message_id" to PLATFORM_MMS_MESSAGE_ID,
                ),
            )
            diagnostics.info(
                "MMS send submitted token=${token.shortToken()} providerId=${outbox.id} " +
                    "platformMessageId=$PLATFORM_MMS_MESSAGE_ID",
            )
        }.onFailure { throwable ->
            diagnostics.record(
                "send_start_failed",
                mapOf(
                    "token" to token.shortToken(),
                    "provider_id" to outbox.id.takeIf { it != 0L },
                    "sub_id" to targetSubscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
                    "error" to throwable.safeMessage(),
                ),
            )
            // The provider row and send state are marked failed only for a non-zero outbox id.
            if (outbox.id != 0L) {
                TelephonyRepository(appContext).markMmsFailed(outbox.id)
                GreywallStore(appContext).updateMessageSendState(
                    token = token,
                    status = MessageDeliveryStatus.FAILED,
                    lastError = throwable.message ?: "MMS send could not start",
                )
            }
            // revokeUriPermission withdraws the read grant from every package before the file is
            // deleted.
            appContext.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            file.delete()
            throw throwable
        }
        return token
    }

    /**
     * Creates the cache directory if needed, failing with IllegalStateException when it cannot be
     * created. The bytes then overwrite any file of the same name.
     */
    private fun createPduFile(prefix: String, token: String, bytes: ByteArray): File {
        val dir = mmsDirectory()
        if (!dir.exists() && !dir.mkdirs()) error("Unable to create MMS cache directory")
        return File(dir, "$prefix-$token.pdu").also { it.writeBytes(bytes) }
    }

    /**
     * Splits parts into display text and attachments. Example: [text "hi", SMIL, image] gives body
     * "hi" and a one-item attachment list. Several text parts are joined with newlines, all-blank
     * text becomes null, and the first attachment is also copied into the single-attachment
     * fields.
     */
    private fun localMmsDisplay(parts: List<MmsPduCodec.Part>): LocalMmsDisplay {
        val text =
            parts
                .filter { it.contentType.equals("text/plain", ignoreCase = true) }
                .joinToString("\n") { it.data.toString(Charsets.UTF_8) }
                .takeIf { it.isNotBlank() }
        val attachments =
            parts
                .filterNot {
                    it.contentType.equals("text/plain", ignoreCase = true) ||
                        it.contentType.contains("smil", ignoreCase = true)
                }
                .map {
                    LocalMmsAttachment(
                        name = it.fileName.ifBlank { null },
                        mimeType = it.contentType.ifBlank { null },
                        bytes = it.data,
                    )
                }
        val firstAttachment = attachments.firstOrNull()
        return LocalMmsDisplay(
            body = text,
            attachmentName = firstAttachment?.name,
            attachmentMimeType = firstAttachment?.mimeType,
            attachmentBytes = firstAttachment?.bytes,
            attachments = attachments,
        )
    }

    /**
     * Temporary PDU files live under cacheDir, where cleanupStaleFiles removes them after a day.
     */
    private fun mmsDirectory(): File = File(appContext.cacheDir, "mms")

    /**
     * Preview copies live under filesDir, separate from the PDUs that stale-file cleanup deletes.
     */
    private fun outgoingPreviewDirectory(): File = File(appContext.filesDir, "mms-outgoing")

    /**
     * Uses the same text and SMIL filter as localMmsDisplay, so the index counts attachments only;
     * index 0 is the first non-text, non-SMIL part. A missing directory or a failed write is only
     * logged and never fails the send.
     */
    private fun writeOutgoingPreviewFiles(providerMmsId: Long, parts: List<MmsPduCodec.Part>) {
        val attachments =
            parts.filterNot {
                it.contentType.equals("text/plain", ignoreCase = true) ||
                    it.contentType.contains("smil", ignoreCase = true)
            }
        if (attachments.isEmpty()) return
        val dir = outgoingPreviewDirectory()
        if (!dir.exists() && !dir.mkdirs()) {
            diagnostics.warn("MMS outgoing preview directory could not be created")
            return
        }
        // Each write is guarded on its own, so one failed preview does not stop the rest.
        attachments.forEachIndexed { index, part ->
            runCatching {
                File(dir, previewFileName(providerMmsId, index, part.fileName, part.contentType))
                    .writeBytes(part.data)
            }.onFailure { throwable ->
                diagnostics.record(
                    "outgoing_preview_save_failed",
                    mapOf(
                        "provider_id" to providerMmsId,
                        "index" to index,
                        "mime" to part.contentType,
                        "bytes" to part.data.size,
                        "error" to throwable.safeMessage(),
                    ),
                )
            }
        }
    }

    /**
     * The authority "<package>.mmsfiles" must match a FileProvider configured for the cache "mms"
     * directory; otherwise getUriForFile throws.
     */
    private fun uriFor(file: File): Uri =
        FileProvider.getUriForFile(appContext, "${appContext.packageName}.mmsfiles", file)

    /**
     * Keeps only the candidates that are installed as system apps, grants each one the flags, and
     * returns those whose grant succeeded. An empty result is logged, but callers still go on to
     * submit.
     */
    private fun grantMmsServiceUriAccess(uri: Uri, flags: Int): List<String> {
        val packages =
            PLATFORM_MMS_SERVICE_PACKAGES
                .filter(::isInstalledSystemPackage)
                .distinct()
        val granted = ArrayList<String>()
        packages.forEach { packageName ->
            runCatching {
                appContext.grantUriPermission(packageName, uri, flags)
                granted += packageName
            }.onFailure { throwable ->
                diagnostics.record(
                    "uri_grant_failed",
                    mapOf(
                        "package" to packageName,
                        "flags" to flags,
                        "error" to throwable.safeMessage(),
                    ),
                )
                diagnostics.warn(
                    "MMS URI grant failed for $packageName: ${throwable.safeMessage()}",
                )
            }
        }
        if (granted.isEmpty()) {
            diagnostics.record(
                "uri_grant_missing_target",
                mapOf(
                    "candidates" to PLATFORM_MMS_SERVICE_PACKAGES.joinToString(","),
                ),
            )
            diagnostics.warn("No installed platform MMS service package found for URI grant")
        }
        return granted
    }

    /**
     * Counts both preinstalled and updated system apps. A package that is not installed makes
     * getApplicationInfo throw, which is turned into false.
     */
    private fun isInstalledSystemPackage(packageName: String): Boolean =
        runCatching {
            val appInfo = appContext.packageManager.getApplicationInfo(packageName, 0)
            appInfo.flags and
                (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        }.getOrDefault(false)

    /**
     * FLAG_MUTABLE on Android 12+ lets the platform add its result extras when it fires the
     * callback. Older versions get 0, because that flag is not available there.
     */
    private fun callbackPendingIntentMutabilityFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }

    /**
     * An explicit, valid id wins. Otherwise the default SMS subscription is used on Android N+,
     * and any exception, or an older version, gives INVALID_SUBSCRIPTION_ID. Example: null on
     * Android 11 with default subscription 2 returns 2.
     */
    private fun effectiveSubscriptionId(subscriptionId: Int?): Int {
        if (subscriptionId != null && subscriptionId != INVALID_SUBSCRIPTION_ID) return subscriptionId
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runCatching { SubscriptionManager.getDefaultSmsSubscriptionId() }
                .getOrDefault(INVALID_SUBSCRIPTION_ID)
        } else {
            INVALID_SUBSCRIPTION_ID
        }
    }

    /**
     * INVALID_SUBSCRIPTION_ID keeps the default manager. Otherwise the Android 12+ path derives a
     * per-subscription manager from it, and older versions use the deprecated static factory.
     */
    private fun smsManager(subscriptionId: Int): SmsManager {
        val baseManager = appContext.getSystemService(SmsManager::class.java)
        return if (subscriptionId == INVALID_SUBSCRIPTION_ID) {
            baseManager
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            baseManager.createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
    }

    /**
     * The action and extra names are shared with the receivers that read these broadcasts.
     */
    companion object {
        const val ACTION_MMS_DOWNLOADED = "net.galdavo.greywall.MMS_DOWNLOADED"
        const val ACTION_MMS_SENT = "net.galdavo.greywall.MMS_SENT"
        const val EXTRA_FILE_PATH = "mms_file_path"
        const val EXTRA_MESSAGE_TOKEN = "mms_message_token"
        const val EXTRA_SENDER = "mms_sender"
        const val EXTRA_RECEIVED_AT = "mms_received_at"
        const val EXTRA_SPAM_ID = "mms_spam_id"
        const val EXTRA_PENDING_MMS_ID = "mms_pending_id"
        const val EXTRA_PROVIDER_MESSAGE_ID = "mms_provider_message_id"
        const val EXTRA_SUBSCRIPTION_ID = "mms_subscription_id"
        const val EXTRA_REVIEW_OVERRIDE = "mms_review_override"
        const val EXTRA_NOTIFICATION_PDU = "mms_notification_pdu"
        /**
         * Passed as the message id to the Android 12+ send and download overloads, and written to
         * the logs.
         */
        private const val PLATFORM_MMS_MESSAGE_ID = 0L
        /**
         * Same value as SubscriptionManager.INVALID_SUBSCRIPTION_ID, used here to mean "no
         * specific subscription".
         */
        private const val INVALID_SUBSCRIPTION_ID = -1
        /**
         * Candidate packages for URI grants; only those installed as system apps receive one.
         */
        private val PLATFORM_MMS_SERVICE_PACKAGES =
            listOf(
                "com.android.mms.service",
                "com.android.phone",
                "com.android.providers.telephony",
            )
        private const val MESSAGE_TYPE_SEND_REQ = 0x80
        /**
         * Age beyond which cleanupStaleFiles deletes a cache PDU file.
         */
        private val STALE_FILE_AGE_MILLIS = TimeUnit.DAYS.toMillis(1)
    }
}
