/*
 * Decides where each incoming SMS and MMS goes and carries it there. An SMS or MMS notification is
 * classified by sender against per-number rules, contacts and filter settings; quarantined items
 * go to the spam store, and allowed ones go to the telephony provider. An allowed MMS notification
 * gets a pending row and a download request. routeDownloadedMms takes the retrieved PDU,
 * classifies it again (group messages by all remote participants), saves its media locally and
 * posts a notification. A reviewed spam MMS is fetched again through retryReviewedMmsNotification
 * with the filter bypassed, and the top-level sniffer helpers recover an image from raw bytes when
 * a part has no usable media type.
 */
package net.galdavo.greywall.telephony.receive

import net.galdavo.greywall.telephony.mms.MmsPduCodec
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.io.Closeable
import java.security.MessageDigest
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.DeliveryDestination
import net.galdavo.greywall.core.model.FilterDecision
import net.galdavo.greywall.core.model.FilterMode
import net.galdavo.greywall.core.model.SenderFacts
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.policy.FilterPolicyEngine
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import net.galdavo.greywall.core.storage.FilterSettingsStore
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.LocalMmsAttachment
import net.galdavo.greywall.core.storage.PendingMms
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.mms.MmsDiagnosticsStore
import net.galdavo.greywall.telephony.mms.MmsTransport
import net.galdavo.greywall.telephony.mms.safeMessage
import net.galdavo.greywall.telephony.mms.PendingMmsTimeoutScheduler
import net.galdavo.greywall.telephony.phone.PhoneRegionResolver
import net.galdavo.greywall.telephony.provider.TelephonyRepository

/**
 * Byte-signature MMS media sniffer: finds a JPEG, PNG, GIF or HEIF/HEIC image embedded in raw
 * MMS bytes by its magic header and cuts out the span up to the format's end marker.
 * */

private val JPEG_START = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
private val JPEG_END = byteArrayOf(0xFF.toByte(), 0xD9.toByte())
private val PNG_START = byteArrayOf(
    0x89.toByte(),
    0x50.toByte(),
    0x4E.toByte(),
    0x47.toByte(),
    0x0D.toByte(),
    0x0A.toByte(),
    0x1A.toByte(),
    0x0A.toByte(),
)
private val PNG_IEND = byteArrayOf(0x49.toByte(), 0x45.toByte(), 0x4E.toByte(), 0x44.toByte())
/**
 * Both GIF signature variants are searched, and the one found earlier in the buffer wins.
 */
private val GIF_87A = "GIF87a".toByteArray(Charsets.UTF_8)
private val GIF_89A = "GIF89a".toByteArray(Charsets.UTF_8)
private const val GIF_TRAILER: Byte = 0x3B
private val FTYP_BOX = "ftyp".toByteArray(Charsets.UTF_8)
private val HEIC_BRANDS = setOf("heic", "heix", "hevc", "hevx")
/**
 * HEIF_BRANDS is a superset of HEIC_BRANDS, so sniffHeif must test the HEIC set first or every
 * HEIC file would be labelled image/heif.
 */
private val HEIF_BRANDS = HEIC_BRANDS + setOf("heif", "mif1", "msf1")

/**
 * Best-effort byte-signature sniffer for MMS bytes. Tries JPEG, PNG, GIF and HEIF in that order
 * and returns the first image part found, or `null` if none matches.
 */
fun sniffMmsImagePart(bytes: ByteArray): MmsPduCodec.Part? =
    sniffJpeg(bytes) ?: sniffPng(bytes) ?: sniffGif(bytes) ?: sniffHeif(bytes)

/**
 * Cuts from the first start signature to the last end marker in the buffer. An earlier end marker
 * inside the image, such as one ending an embedded thumbnail, therefore does not cut it short, but
 * any bytes up to a later stray marker are included.
 */
private fun sniffJpeg(bytes: ByteArray): MmsPduCodec.Part? {
    val off = indexOfPattern(bytes, JPEG_START)
    if (off < 0) return null
    // The search begins after the 3-byte start signature, so a -1 result fails the check below and
    // an image without an end marker yields null. Example: start at 10 and end marker at 500 give
    // a slice of bytes 10 through 501.
    val endOfImageIndex = lastIndexOfPattern(bytes, JPEG_END, off + JPEG_START.size)
    if (endOfImageIndex <= off) return null
    // FFD9 is the JPEG End of Image (EOI) marker; take the last one.
    val slice = bytes.copyOfRange(off, endOfImageIndex + JPEG_END.size)
    return MmsPduCodec.Part("image/jpeg", "mms-image.jpg", slice)
}

/**
 * Unlike the JPEG cut, this uses the first end-chunk tag after the signature. Example: a signature
 * at 0 and a tag at 57 give bytes 0 until 65.
 */
private fun sniffPng(bytes: ByteArray): MmsPduCodec.Part? {
    val off = indexOfPattern(bytes, PNG_START)
    if (off < 0) return null
    val iend = indexOfPattern(bytes, PNG_IEND, off + PNG_START.size)
    // Rejects a truncated ending, where the tag is found but its trailing CRC runs past the
    // buffer.
    if (iend < 0 || iend + 8 > bytes.size) return null
    // 8 bytes = PNG_IEND(4) + CRC(4)
    val slice = bytes.copyOfRange(off, iend + 8)
    return MmsPduCodec.Part("image/png", "mms-image.png", slice)
}

/**
 * The offset is the smaller of the two header positions that were found, and null when neither
 * appears.
 */
private fun sniffGif(bytes: ByteArray): MmsPduCodec.Part? {
    val off = listOf(GIF_87A, GIF_89A).map { indexOfPattern(bytes, it) }.filter { it >= 0 }.minOrNull()
        ?: return null
    // 0x3B is the GIF trailer; the image ends at the last one after the 6-byte header.
    val trailer = bytes.lastIndexOfByte(GIF_TRAILER, off + 6)
    // A -1 from the scan fails this check; any other result lies at least 6 bytes past the header.
    // The slice includes the trailer byte itself.
    if (trailer <= off) return null
    val slice = bytes.copyOfRange(off, trailer + 1)
    return MmsPduCodec.Part("image/gif", "mms-image.gif", slice)
}

/**
 * Tries each ftyp tag in turn until one sits in a well-formed box whose brands name HEIF or HEIC.
 * It then cuts from that box through the last complete top-level box after it.
 */
private fun sniffHeif(bytes: ByteArray): MmsPduCodec.Part? {
    // Locate each ftyp box; its 4-byte size field precedes the type.
    var p = indexOfPattern(bytes, FTYP_BOX)
    // p must be at least 4 so that the size field before the tag lies inside the buffer. A miss
    // (-1) or a tag at offsets 0 to 3 ends the search.
    while (p >= 4) {
        val boxStart = p - 4
        // size is a Long, so boxEnd cannot overflow. A failed read ends the whole search instead
        // of skipping this match.
        val size = readUInt32(bytes, boxStart) ?: break
        val boxEnd = boxStart + size
        // Require an ftyp box of at least 16 bytes that fits in the buffer.
        if (size >= 16 && boxEnd <= bytes.size) {
            // boxEnd is at most bytes.size here, so the Int conversion keeps its value.
            val brands = heifBrands(bytes, p + 4, boxEnd.toInt())
            val mime = when {
                brands.any { it in HEIC_BRANDS } -> "image/heic"
                brands.any { it in HEIF_BRANDS } -> "image/heif"
                else -> null
            }
            if (mime != null) {
                val endOff = isoBmffEnd(bytes, boxStart)
                val slice = bytes.copyOfRange(boxStart, endOff)
                val ext = if (mime == "image/heic") "heic" else "heif"
                return MmsPduCodec.Part(mime, "mms-image.$ext", slice)
            }
        }
        // The search resumes just past this tag, so a box that is too small, overruns the buffer
        // or lacks a HEIF brand does not stop it.
        p = indexOfPattern(bytes, FTYP_BOX, p + FTYP_BOX.size)
    }
    return null
}

/** ISO-BMFF brands from the ftyp box: the major brand plus every compatible-brand entry. */
private fun heifBrands(bytes: ByteArray, brandsStart: Int, ftypEnd: Int): List<String> {
    val brands = ArrayList<String>(4)
    // A box too short to hold even the major brand yields an empty list, which sniffHeif treats as
    // not HEIF.
    if (brandsStart + 4 > ftypEnd) return brands
    brands.add(ascii(bytes, brandsStart, brandsStart + 4))
    var q = brandsStart + 8 // skip 4-byte major + 4-byte minor_version
    // Only whole 4-byte entries are read; a trailing fragment shorter than 4 bytes is ignored.
    while (q + 4 <= ftypEnd) {
        brands.add(ascii(bytes, q, q + 4))
        q += 4
    }
    return brands
}

/** Walks top-level ISO-BMFF boxes from [start] and returns the byte offset just past the last
 *  complete box; a box of size 0 runs to the end of the buffer. Falls back to the buffer size
 *  if no complete box is found. */
private fun isoBmffEnd(bytes: ByteArray, start: Int): Int {
    var p = start
    while (p + 8 <= bytes.size) {
        val size = readUInt32(bytes, p) ?: break
        // Size 1 means the real length is a 64-bit value after the 4-byte type. Values under 16,
        // including those read as negative because their top bit is set, stop the walk. Sizes 2 to
        // 7 cannot hold a header and also stop it.
        val real = when {
            size == 0L -> return bytes.size
            size == 1L -> readUInt64(bytes, p + 8)?.takeIf { it >= 16 } ?: break
            size < 8 -> break
            else -> size
        }
        // A box that overruns the buffer ends the walk without being counted, so the result covers
        // only complete boxes. Example: boxes of 24 and 100 bytes from offset 0, followed by one
        // claiming 5000 in a 300-byte buffer, give 124.
        if (p + real > bytes.size) break
        p += real.toInt()
    }
    // p equals start only when not even the first box was complete, and the fallback then takes
    // everything up to the end of the buffer.
    return if (p > start) p else bytes.size
}

private fun indexOfPattern(
    bytes: ByteArray,
    pattern: ByteArray,
    startIndex: Int = 0,
): Int {
    // An empty pattern or a start at or past the end gives -1. When the pattern is longer than the
    // remaining bytes, last falls below the start and the loop does not run.
    if (pattern.isEmpty() || startIndex >= bytes.size) return -1
    val last = bytes.size - pattern.size
    // A negative start is treated as 0. i stops at last, so i + j never runs past the array.
    for (i in startIndex.coerceAtLeast(0)..last) {
        var match = true
        for (j in pattern.indices) {
            if (bytes[i + j] != pattern[j]) {
                match = false
                break
            }
        }
        if (match) return i
    }
    return -1
}

/**
 * Matches the same way as indexOfPattern but scans from the end toward startIndex, so it returns
 * the rightmost match at or after startIndex.
 */
private fun lastIndexOfPattern(
    bytes: ByteArray,
    pattern: ByteArray,
    startIndex: Int = 0,
): Int {
    if (pattern.isEmpty() || startIndex >= bytes.size) return -1
    val last = bytes.size - pattern.size
    for (i in last downTo startIndex.coerceAtLeast(0)) {
        var match = true
        for (j in pattern.indices) {
            if (bytes[i + j] != pattern[j]) {
                match = false
                break
            }
        }
        if (match) return i
    }
    return -1
}

/**
 * Scans from the last byte down to startIndex; a startIndex past the end gives an empty range and
 * -1.
 */
private fun ByteArray.lastIndexOfByte(
    value: Byte,
    startIndex: Int = 0,
): Int {
    for (i in lastIndex downTo startIndex.coerceAtLeast(0)) {
        if (this[i] == value) return i
    }
    return -1
}

/** Big-endian unsigned 32-bit at [offset], or null if out of range. */
private fun readUInt32(bytes: ByteArray, offset: Int): Long? {
    // Each byte is masked with 0xFF before shifting so that negative bytes do not sign-extend.
    // Example: bytes 00 00 01 00 read as 256.
    if (offset < 0 || offset + 4 > bytes.size) return null
    return ((bytes[offset].toLong() and 0xFF) shl 24) or
        ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
        ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
        (bytes[offset + 3].toLong() and 0xFF)
}

/** Big-endian unsigned 64-bit (as Long) at [offset], or null if out of range. */
private fun readUInt64(bytes: ByteArray, offset: Int): Long? {
    // Values with the top bit set come back negative, and isoBmffEnd rejects them through its
    // minimum of 16.
    if (offset < 0 || offset + 8 > bytes.size) return null
    var v = 0L
    for (i in 0 until 8) {
        v = (v shl 8) or (bytes[offset + i].toLong() and 0xFF)
    }
    return v
}

/**
 * Decodes the half-open range [start, end) as US-ASCII; callers pass ranges already checked
 * against the buffer.
 */
private fun ascii(bytes: ByteArray, start: Int, end: Int): String =
    String(bytes.copyOfRange(start, end), Charsets.US_ASCII)

/**
 * Holds one GreywallStore for its lifetime, which close() releases. Each route method runs
 * synchronously on the caller's thread.
 */
class IncomingMessageRouter(context: Context) : Closeable {
    private val appContext = context.applicationContext
    private val contacts = ContactResolver(appContext)
    private val store = GreywallStore(appContext)
    private val settings = FilterSettingsStore(appContext)
    private val policy = FilterPolicyEngine()
    private val telephony = TelephonyRepository(appContext)
    // The region is resolved once at construction and used for every number normalization, so a
    // region change takes effect only in a new router.
    private val defaultRegion = PhoneRegionResolver(appContext).region()

    // Classifies the raw sender but stores and notifies under the normalized form. A provider
    // write failure turns an allowed SMS into a spam-store entry so it is kept, and the method
    // then reports SPAM instead of the policy result.
    fun routeSms(sender: String, body: String, receivedAtEpochMillis: Long): DeliveryDestination {
        val normalizedSender = PhoneNumberNormalizer.normalize(sender, defaultRegion)
        val decision = classify(sender, receivedAtEpochMillis)
        // The spam branch stores the message without sending the inbox broadcast or posting a
        // notification.
        if (decision.destination == DeliveryDestination.SPAM) {
            store.insertSpam(
                SpamMessage(
                    sender = normalizedSender,
                    body = body,
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    transport = TransportKind.SMS,
                ),
            )
        } else {
            // The return inside onFailure leaves routeSms itself, because onFailure is inline. The
            // broadcast and notification below therefore run only after a successful provider
            // write.
            runCatching { telephony.restoreIncoming(normalizedSender, body, receivedAtEpochMillis) }
                .onFailure {
                    store.insertSpam(
                        SpamMessage(
                            sender = normalizedSender,
                            body = body,
                            receivedAtEpochMillis = receivedAtEpochMillis,
                            transport = TransportKind.SMS,
                        ),
                    )
                    appContext.sendBroadcast(
                        Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName),
                    )
                    return DeliveryDestination.SPAM
                }
            appContext.sendBroadcast(Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName))
            MessageNotifier(appContext).notifyIncoming(
                sender = normalizedSender,
                body = body,
                conversation = NotificationConversation.direct(normalizedSender),
            )
        }
        return decision.destination
    }

    // Handles the first MMS signal, before any content is downloaded, and returns the sender's
    // classification. routeDownloadedMms classifies the downloaded content again and can still
    // quarantine it.
    fun routeMmsNotification(
        rawPdu: ByteArray,
        receivedAtEpochMillis: Long,
        subscriptionId: Int? = null,
    ): DeliveryDestination {
        val diagnostics = MmsDiagnosticsStore(appContext)
        // A sub_id that is -1 or null is logged as null.
        diagnostics.record(
            "notification_received",
            mapOf(
                "pdu_bytes" to rawPdu.size,
                "sub_id" to subscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
            ),
        )
        // An unparseable PDU is quarantined with its raw bytes kept for review, and SPAM is
        // returned at once without a broadcast.
        val notification = runCatching { MmsPduCodec.parseNotification(rawPdu) }.getOrElse { throwable ->
            diagnostics.record(
                "notification_parse_failed",
                mapOf(
                    "pdu_bytes" to rawPdu.size,
                    "error" to throwable.safeMessage(),
                ),
            )
            store.insertSpam(
                SpamMessage(
                    sender = "Unknown MMS sender",
                    body = "Malformed MMS notification",
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    transport = TransportKind.MMS,
                    rawPayload = rawPdu,
                ),
            )
            return DeliveryDestination.SPAM
        }
        // A missing sender falls back to a fixed label, which is then classified like any other
        // address.
        val senderAddress = notification.sender ?: "Unknown MMS sender"
        val decision = classify(senderAddress, receivedAtEpochMillis)
        // 0 marks that no provider row exists. It becomes null for the pending row and the logs
        // but is passed as 0 to the download.
        var providerMmsId = 0L
        if (decision.destination == DeliveryDestination.SPAM) {
            diagnostics.record(
                "notification_quarantined",
                mapOf(
                    "has_sender" to notification.sender?.isNotBlank(),
                    "reason" to decision.reason.name,
                ),
            )
            store.insertSpam(
                SpamMessage(
                    sender = senderAddress,
                    body = notification.subject?.let { "MMS: $it" } ?: "MMS awaiting review",
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    transport = TransportKind.MMS,
                    rawPayload = rawPdu,
                ),
            )
        } else {
            // A provider insert failure is only logged; the pending row and the download still go
            // ahead with no provider id.
            runCatching {
                telephony.createIncomingMmsNotification(
                    notification = notification,
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    subscriptionId = subscriptionId,
                )
            }.onFailure { throwable ->
                diagnostics.record(
                    "notification_provider_insert_failed",
                    mapOf(
                        "has_sender" to notification.sender?.isNotBlank(),
                        "sub_id" to subscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
                        "error" to throwable.safeMessage(),
                    ),
                )
            }.onSuccess {
                providerMmsId = it
            }
            // The pending row is written before the download request so the download has an id to
            // report against, and it starts as DOWNLOADING.
            val pendingMmsId = insertPendingMms(
                notification = notification,
                rawPdu = rawPdu,
                receivedAtEpochMillis = receivedAtEpochMillis,
                providerMmsId = providerMmsId.takeIf { it != 0L },
                subscriptionId = subscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
            )
            diagnostics.record(
                "pending_mms_inserted",
                mapOf(
                    "pending_id" to pendingMmsId,
                    "provider_id" to providerMmsId.takeIf { it != 0L },
                    "sub_id" to subscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
                ),
            )
            // The timeout job is scheduled only when the download request did not throw. On a
            // throw, the pending row is marked FAILED with the exception message or a generic
            // carrier-error text.
            runCatching {
                MmsTransport(appContext).download(
                    notification = notification,
                    rawNotificationPdu = rawPdu,
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    subscriptionId = subscriptionId,
                    pendingMmsId = pendingMmsId,
                    providerMmsId = providerMmsId,
                )
                PendingMmsTimeoutScheduler.schedule(appContext)
            }.onFailure { throwable ->
                diagnostics.record(
                    "download_start_failed",
                    mapOf(
                        "pending_id" to pendingMmsId,
                        "provider_id" to providerMmsId.takeIf { it != 0L },
                        "error" to throwable.safeMessage(),
                    ),
                )
                store.updatePendingMmsStatus(
                    id = pendingMmsId,
                    status = PendingMmsStatus.FAILED,
                    lastError = "MMS download could not start: ${throwable.message ?: "carrier error"}",
                )
            }
        }
        // Both the quarantine path and the download path reach this line, so the inbox is
        // refreshed in either case.
        appContext.sendBroadcast(
            Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName),
        )
        return decision.destination
    }

    // Second stage of an MMS: classifies the retrieved PDU, then either quarantines it or persists
    // it to the provider, saves its media locally and notifies. A zero id argument means that row
    // does not exist. A parse failure of the PDU is not caught here and propagates to the caller.
    fun routeDownloadedMms(
        notificationSender: String?,
        retrievedPdu: ByteArray,
        receivedAtEpochMillis: Long,
        spamId: Long = 0,
        pendingMmsId: Long = 0,
        providerMmsId: Long = 0,
        reviewOverride: Boolean = false,
    ) {
        val message = MmsPduCodec.parseMessage(retrievedPdu)
        // The sender from the retrieved message wins over the one from the notification.
        val sender = message.sender ?: notificationSender ?: "Unknown MMS sender"
        // Computed before classification so that the log line and both local saves use the same
        // list.
        val attachmentParts = localDisplayMediaParts(message, retrievedPdu)
        val diagnostics = MmsDiagnosticsStore(appContext)
        diagnostics.info(
            "MMS route parsed pendingId=$pendingMmsId providerId=$providerMmsId " +
                "pduBytes=${retrievedPdu.size} parts=${message.parts.size} " +
                "partTypes=${message.parts.joinToString(",") { it.contentType }} " +
                "mediaCount=${attachmentParts.size} " +
                "mediaTypes=${attachmentParts.joinToString(",") { it.contentType }} " +
                "mediaBytes=${attachmentParts.sumOf { it.data.size }}",
        )
        // With reviewOverride the filter is skipped, and every participant that is not a contact,
        // recipients included, gets an ALLOW rule before the message goes to the inbox.
        val destination = if (reviewOverride) {
            authorizeParticipants(messageParticipants(message, sender))
            DeliveryDestination.INBOX
        } else {
            classifyMmsMessage(message, sender, receivedAtEpochMillis).destination
        }
        if (destination == DeliveryDestination.SPAM) {
            // The provider row made from the notification is removed so the message is kept only
            // in the spam store. Any row named by spamId is left in place on this path.
            if (providerMmsId != 0L) {
                telephony.deleteMessage(providerMmsId, TransportKind.MMS)
            }
            store.insertSpam(
                SpamMessage(
                    sender = sender,
                    body = message.textBody().ifBlank {
                        "MMS with ${message.parts.size} attachment(s)"
                    },
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    transport = TransportKind.MMS,
                    rawPayload = retrievedPdu,
                ),
            )
            if (pendingMmsId != 0L) {
                store.deletePendingMms(pendingMmsId)
            }
            appContext.sendBroadcast(
                Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName),
            )
            return
        }
        // Media is saved against the existing provider id first, so it is stored even if the
        // provider update below fails.
        val savedBeforeProviderUpdate = if (providerMmsId != 0L) {
            saveLocalDownloadedMmsMedia(
                diagnostics = diagnostics,
                providerId = providerMmsId,
                message = message,
                attachmentParts = attachmentParts,
                pendingMmsId = pendingMmsId,
                receivedAtEpochMillis = receivedAtEpochMillis,
                stage = "before_provider_update",
            )
        } else {
            false
        }
        // Updates the row created from the notification when one exists; otherwise a new provider
        // message is written. Either branch yields the provider id used below.
        val persistResult = runCatching {
            if (providerMmsId != 0L) {
                telephony.updateIncomingMmsFromDownload(
                    providerMmsId = providerMmsId,
                    message = message,
                    receivedAtEpochMillis = receivedAtEpochMillis,
                )
            } else {
                telephony.persistMms(message, true, receivedAtEpochMillis)
            }
        }.onFailure {
            diagnostics.record(
                "download_history_persist_failed",
                mapOf(
                    "pending_id" to pendingMmsId.takeIf { it != 0L },
                    "provider_id" to providerMmsId.takeIf { it != 0L },
                    "parts" to message.parts.size,
                    "error" to it.safeMessage(),
                ),
            )
            diagnostics.warn(
                "MMS download provider save failed pendingId=$pendingMmsId providerId=$providerMmsId " +
                    "parts=${message.parts.size} error=${it.safeMessage()}",
                it,
            )
        }
        if (persistResult.isSuccess) {
            val providerId = persistResult.getOrThrow()
            // The short-circuit skips a second save when the returned id equals providerMmsId and
            // the first save worked. Example: providerMmsId 0 leaves savedBeforeProviderUpdate
            // false, so a new id such as 42 gets its own save. A returned id of 17 equal to
            // providerMmsId after a failed first save retries the save with stage
            // after_provider_update.
            val localMediaSaved = (providerId == providerMmsId && savedBeforeProviderUpdate) || saveLocalDownloadedMmsMedia(
                diagnostics = diagnostics,
                providerId = providerId,
                message = message,
                attachmentParts = attachmentParts,
                pendingMmsId = pendingMmsId,
                receivedAtEpochMillis = receivedAtEpochMillis,
                stage = "after_provider_update",
            )
            diagnostics.info(
                "MMS download local media providerId=$providerId parts=${message.parts.size} " +
                    "partTypes=${message.parts.joinToString(",") { it.contentType }} " +
                    "mediaCount=${attachmentParts.size} " +
                    "mediaTypes=${attachmentParts.joinToString(",") { it.contentType }} " +
                    "mediaBytes=${attachmentParts.sumOf { it.data.size }} " +
                    "localSaved=$localMediaSaved",
            )
        }
        // On failure the downloaded PDU is kept: on the pending row as retrievedPayload when one
        // exists, otherwise in the spam store. No spam or pending row is deleted, and no
        // notification is posted.
        if (persistResult.isFailure) {
            if (pendingMmsId != 0L) {
                store.updatePendingMmsStatus(
                    id = pendingMmsId,
                    status = PendingMmsStatus.FAILED,
                    lastError = "MMS downloaded but could not be saved locally. Tap retry to save again.",
                    retrievedPayload = retrievedPdu,
                )
            } else {
                // Keep the downloaded PDU in the spam store so the message is not lost.
                store.insertSpam(
                    SpamMessage(
                        sender = sender,
                        body = "MMS downloaded but could not be saved locally",
                        receivedAtEpochMillis = receivedAtEpochMillis,
                        transport = TransportKind.MMS,
                        rawPayload = retrievedPdu,
                    ),
                )
            }
            appContext.sendBroadcast(
                Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName),
            )
            return
        }
        val normalizedSender = PhoneNumberNormalizer.normalize(sender, defaultRegion)
        val notificationConversation = notificationConversation(message, sender)
        // Only the first image among the media parts becomes the notification preview; a video or
        // audio part is not attached.
        val firstImage = attachmentParts.firstOrNull { it.contentType.startsWith("image/", ignoreCase = true) }
        val notificationMedia = firstImage?.let {
            NotificationMedia(
                mimeType = it.contentType,
                bytes = it.data,
            )
        }
        // Spam and pending rows are removed only after the provider write succeeded, so a failure
        // above leaves them in place.
        if (spamId != 0L) {
            store.deleteSpam(spamId)
        }
        if (pendingMmsId != 0L) {
            store.deletePendingMms(pendingMmsId)
        }
        appContext.sendBroadcast(Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName))
        MessageNotifier(appContext).notifyIncoming(
            sender = normalizedSender,
            body = message.textBody().ifBlank { "MMS attachment" },
            conversation = notificationConversation,
            media = notificationMedia,
        )
    }

    // Releases the store opened in the constructor; no other collaborator is closed here.
    override fun close() {
        store.close()
    }

    // Writes all media parts to the local store under providerId and also passes the first one
    // through the single-attachment fields. Returns the store's result, or false if the store
    // threw. A saved or missing event is logged either way, so a thrown save records both a
    // failure event and a missing event.
    private fun saveLocalDownloadedMmsMedia(
        diagnostics: MmsDiagnosticsStore,
        providerId: Long,
        message: MmsPduCodec.Message,
        attachmentParts: List<MmsPduCodec.Part>,
        pendingMmsId: Long,
        receivedAtEpochMillis: Long,
        stage: String,
    ): Boolean {
        // Blank file names and blank content types become null.
        val localAttachments = attachmentParts.map { part ->
            LocalMmsAttachment(
                name = part.fileName?.ifBlank { null },
                mimeType = part.contentType.ifBlank { null },
                bytes = part.data,
            )
        }
        val firstAttachment = localAttachments.firstOrNull()
        val saved = runCatching {
            store.upsertLocalMmsMedia(
                providerId = providerId,
                incoming = true,
                body = message.textBody().ifBlank { null },
                attachmentName = firstAttachment?.name,
                attachmentMimeType = firstAttachment?.mimeType,
                attachmentBytes = firstAttachment?.bytes,
                attachments = localAttachments,
                nowEpochMillis = receivedAtEpochMillis,
            )
        }.onFailure { throwable ->
            diagnostics.record(
                "download_local_media_save_failed",
                mapOf(
                    "pending_id" to pendingMmsId.takeIf { it != 0L },
                    "provider_id" to providerId,
                    "attachment_count" to localAttachments.size,
                    "attachment_bytes" to localAttachments.sumOf { it.bytes.size },
                    "attachment_types" to localAttachments.joinToString(",") { it.mimeType.orEmpty() },
                    "parts" to message.parts.size,
                    "part_types" to message.parts.joinToString(",") { it.contentType },
                    "stage" to stage,
                    "error" to throwable.safeMessage(),
                ),
            )
            diagnostics.warn(
                "MMS local media save failed providerId=$providerId stage=$stage " +
                    "mediaCount=${localAttachments.size} mediaBytes=${localAttachments.sumOf { it.bytes.size }} " +
                    "error=${throwable.safeMessage()}",
                throwable,
            )
        }.getOrDefault(false)
        diagnostics.record(
            if (saved) "download_local_media_saved" else "download_local_media_missing",
            mapOf(
                "pending_id" to pendingMmsId.takeIf { it != 0L },
                "provider_id" to providerId,
                "attachment_count" to localAttachments.size,
                "attachment_bytes" to localAttachments.sumOf { it.bytes.size },
                "attachment_types" to localAttachments.joinToString(",") { it.mimeType.orEmpty() },
                "parts" to message.parts.size,
                "part_types" to message.parts.joinToString(",") { it.contentType },
                "stage" to stage,
            ),
        )
        return saved
    }

    // Keeps every part except plain text and SMIL, fixing the type where the bytes show an image.
    // When nothing remains, the whole retrieved PDU is scanned for an embedded image. Example:
    // parts text/plain and application/smil leave an empty list, so the sniffer runs on the whole
    // PDU.
    private fun localDisplayMediaParts(
        message: MmsPduCodec.Message,
        retrievedPdu: ByteArray,
    ): List<MmsPduCodec.Part> {
        val partMediaParts = message.parts
            .filterNot { it.contentType.equals("text/plain", ignoreCase = true) }
            .filterNot { it.contentType.contains("smil", ignoreCase = true) }
            .map { normalizeDisplayMediaPart(it) }
        if (partMediaParts.isNotEmpty()) return partMediaParts
        return sniffMmsImagePart(retrievedPdu)?.let { listOf(it) }.orEmpty()
    }

    // Parts already typed as image, video or audio are returned as they are. Any other part is
    // scanned for an image signature; a hit replaces the type and trims the bytes to the image but
    // keeps a non-blank original name. Example: an application/octet-stream part named photo
    // holding a JPEG becomes image/jpeg named photo. A part without an image signature is returned
    // unchanged.
    private fun normalizeDisplayMediaPart(part: MmsPduCodec.Part): MmsPduCodec.Part {
        if (
            part.contentType.startsWith("image/", ignoreCase = true) ||
            part.contentType.startsWith("video/", ignoreCase = true) ||
            part.contentType.startsWith("audio/", ignoreCase = true)
        ) {
            return part
        }
        val sniffed = sniffMmsImagePart(part.data) ?: return part
        return sniffed.copy(fileName = part.fileName?.ifBlank { null } ?: sniffed.fileName)
    }

    // Fetches again an MMS that was quarantined at notification time and returns the id of the new
    // pending row. A failure to parse the stored PDU propagates to the caller.
    fun retryReviewedMmsNotification(
        spamId: Long,
        rawNotificationPdu: ByteArray,
        receivedAtEpochMillis: Long,
    ): Long {
        val notification = MmsPduCodec.parseNotification(rawNotificationPdu)
        // The sender is allowed now, so a retry after a failed download is not quarantined again.
        notification.sender?.let { authorizeParticipants(listOf(PhoneNumberNormalizer.normalize(it, defaultRegion))) }
        // Provider insert failures are ignored silently here. No subscription id is passed to the
        // provider, the pending row or the download.
        var providerMmsId = 0L
        runCatching {
            telephony.createIncomingMmsNotification(
                notification = notification,
                receivedAtEpochMillis = receivedAtEpochMillis,
            )
        }.onSuccess {
            providerMmsId = it
        }
        val pendingMmsId = insertPendingMms(
            notification = notification,
            rawPdu = rawNotificationPdu,
            receivedAtEpochMillis = receivedAtEpochMillis,
            providerMmsId = providerMmsId.takeIf { it != 0L },
        )
        // reviewOverride makes routeDownloadedMms bypass the filter for this message. The spam row
        // is deleted whether or not the download started, so after a failed start the message
        // survives only as the FAILED pending row.
        runCatching {
            MmsTransport(appContext).download(
                notification = notification,
                rawNotificationPdu = rawNotificationPdu,
                receivedAtEpochMillis = receivedAtEpochMillis,
                spamId = spamId,
                pendingMmsId = pendingMmsId,
                providerMmsId = providerMmsId,
                reviewOverride = true,
            )
            PendingMmsTimeoutScheduler.schedule(appContext)
        }.onSuccess {
            if (spamId != 0L) {
                store.deleteSpam(spamId)
            }
        }.onFailure { throwable ->
            store.updatePendingMmsStatus(
                id = pendingMmsId,
                status = PendingMmsStatus.FAILED,
                lastError = "MMS download could not start: ${throwable.message ?: "carrier error"}",
            )
            if (spamId != 0L) {
                store.deleteSpam(spamId)
            }
        }
        appContext.sendBroadcast(Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName))
        return pendingMmsId
    }

    // The contact lookup uses the raw sender, while the rule lookup uses the normalized one.
    // Settings are read for the receive time, and the policy engine makes the decision.
    private fun classify(sender: String, receivedAtEpochMillis: Long): FilterDecision {
        val normalizedSender = PhoneNumberNormalizer.normalize(sender, defaultRegion)
        val numberRule = store.getNumberRule(normalizedSender)
        val facts = SenderFacts(
            normalizedAddress = normalizedSender,
            isContact = contacts.isKnownContact(sender, defaultRegion),
            isExplicitlyAllowed = numberRule == GreywallStore.NumberRule.ALLOW,
            isExplicitlyBlocked = numberRule == GreywallStore.NumberRule.BLOCK,
        )
        return policy.evaluate(
            sender = facts,
            settings = settings.read(receivedAtEpochMillis),
            nowEpochMillis = receivedAtEpochMillis,
        )
    }

    // Messages with fewer than 3 participants are treated as one-to-one and go through classify.
    // Groups are decided here without the policy engine. Any blocked remote member quarantines the
    // message, and an open window or blacklist mode lets it through. In other modes it is
    // quarantined only if no remote member is a contact or allowed.
    private fun classifyMmsMessage(
        message: MmsPduCodec.Message,
        sender: String,
        receivedAtEpochMillis: Long,
    ): FilterDecision {
        val participants = messageParticipants(message, sender)
        if (participants.size < 3) return classify(sender, receivedAtEpochMillis)

        val localNumbers = localPhoneNumbers()
        val remoteParticipants = participants.filterNot { it in localNumbers }
        // This is checked before the open window, so a blocked member quarantines the group even
        // while filtering is temporarily open.
        if (remoteParticipants.any { store.getNumberRule(it) == GreywallStore.NumberRule.BLOCK }) {
            return FilterDecision(DeliveryDestination.SPAM, FilterDecision.Reason.EXPLICIT_BLOCK)
        }

        val filterSettings = settings.read(receivedAtEpochMillis)
        val openUntilEpochMillis = filterSettings.temporarilyOpenUntilEpochMillis
        // The window ends strictly before openUntil: a message received exactly at that time is
        // not covered.
        if (
            openUntilEpochMillis != null &&
            receivedAtEpochMillis < openUntilEpochMillis
        ) {
            return FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.TEMPORARILY_OPEN)
        }
        if (filterSettings.mode == FilterMode.BLACKLIST) {
            return FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.BLACKLIST_DEFAULT_ALLOW)
        }

        // Example: remote members A and B with A a contact give 1 unknown of 2, so INBOX. If every
        // participant is a local number, the remote list is empty, the count 0 equals the size 0,
        // and the result is SPAM.
        val unknownParticipants = remoteParticipants.count { participant ->
            store.getNumberRule(participant) != GreywallStore.NumberRule.ALLOW &&
                !contacts.isKnownContact(participant, defaultRegion)
        }
        return if (unknownParticipants == remoteParticipants.size) {
            FilterDecision(DeliveryDestination.SPAM, FilterDecision.Reason.WHITELIST_UNKNOWN)
        } else {
            FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.CONTACT)
        }
    }

    // Contacts are skipped; only numbers that are not contacts receive an ALLOW rule.
    private fun authorizeParticipants(participants: List<String>) {
        participants.forEach { participant ->
            if (!contacts.isKnownContact(participant, defaultRegion)) {
                store.setNumberRule(participant, GreywallStore.NumberRule.ALLOW)
            }
        }
    }

    // The sender comes first, then the recipients, all normalized. Blank entries and the literal
    // insert-address-token are removed, and distinct keeps the first occurrence, so the sender
    // stays first.
    private fun messageParticipants(
        message: MmsPduCodec.Message,
        sender: String,
    ): List<String> {
        return (listOf(sender) + message.recipients)
            .map { PhoneNumberNormalizer.normalize(it, defaultRegion) }
            .filter { it.isNotBlank() }
            .filterNot { it == "insert-address-token" }
            .distinct()
    }

    // Gathers the device's own numbers from active subscriptions and the line-1 number, with each
    // read wrapped so that a refused or failing call contributes nothing. Without the permissions
    // the set is empty, and then no participant is treated as local.
    private fun localPhoneNumbers(): Set<String> {
        val numbers = mutableListOf<String>()
        val readPhoneStatePermission =
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
        if (readPhoneStatePermission == PackageManager.PERMISSION_GRANTED) {
            val subscriptionManager = appContext.getSystemService(SubscriptionManager::class.java)
            runCatching { subscriptionManager.activeSubscriptionInfoList }
                .getOrNull()
                .orEmpty()
                .mapNotNull { subscription ->
                    runCatching { subscription.number }.getOrNull()
                }
                .filter { it.isNotBlank() }
                .forEach { numbers.add(it) }
        }
        if (canReadLine1Number()) {
            val telephonyManager = appContext.getSystemService(TelephonyManager::class.java)
            runCatching { telephonyManager.line1Number }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { numbers.add(it) }
        }
        return numbers
            .map { PhoneNumberNormalizer.normalize(it, defaultRegion) }
            .filter { it.isNotBlank() }
            .toSet()
    }

    // Below Android O only READ_PHONE_STATE grants access; from O on, READ_PHONE_NUMBERS also
    // does.
    private fun canReadLine1Number(): Boolean {
        val readPhoneState =
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return readPhoneState
        }
        return readPhoneState ||
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
    }

    // Always records a direct conversation whose only participant is the normalized sender, with
    // status DOWNLOADING, and returns the id assigned by the store.
    private fun insertPendingMms(
        notification: MmsPduCodec.Notification,
        rawPdu: ByteArray,
        receivedAtEpochMillis: Long,
        providerMmsId: Long? = null,
        subscriptionId: Int? = null,
    ): Long {
        val sender = PhoneNumberNormalizer.normalize(
            notification.sender ?: "Unknown MMS sender",
            defaultRegion,
        )
        return store.insertPendingMms(
            PendingMms(
                sender = sender,
                conversationAddress = sender,
                participants = listOf(sender),
                conversationKind = ConversationKind.DIRECT,
                body = notification.subject?.let { "MMS: $it" } ?: "MMS downloading",
                rawPayload = rawPdu,
                receivedAtEpochMillis = receivedAtEpochMillis,
                transactionId = notification.transactionId,
                contentLocation = notification.contentLocation,
                subject = notification.subject,
                status = PendingMmsStatus.DOWNLOADING,
                providerMmsId = providerMmsId,
                subscriptionId = subscriptionId,
            ),
        )
    }

    // Yields a group conversation when there are at least 3 participants and at least 2 remain
    // after removing local numbers; otherwise a direct conversation with the first remote
    // participant. Example: sender A with recipients B and the device number gives remote A and B,
    // so a group. With only the device number as recipient there are 2 participants and the result
    // is direct A.
    private fun notificationConversation(
        message: MmsPduCodec.Message,
        sender: String,
    ): NotificationConversation {
        val participants = messageParticipants(message, sender)
        // If every participant is local, the normalized sender is used, so the list is never
        // empty.
        val remoteParticipants = participants
            .filterNot { it in localPhoneNumbers() }
            .ifEmpty { listOf(PhoneNumberNormalizer.normalize(sender, defaultRegion)) }
            .distinct()
        if (participants.size >= 3 && remoteParticipants.size >= 2) {
            return NotificationConversation(
                address = GROUP_PREFIX + hashConversation(remoteParticipants),
                kind = ConversationKind.GROUP,
                participants = remoteParticipants.sorted(),
            )
        }
        val directAddress = remoteParticipants.firstOrNull()
            ?: PhoneNumberNormalizer.normalize(sender, defaultRegion)
        return NotificationConversation.direct(directAddress)
    }

    // Sorting first makes the address independent of participant order: B,A and A,B both hash the
    // text A|B. The SHA-256 digest is written as 64 hex characters and cut to the first 24.
    private fun hashConversation(participants: List<String>): String {
        val bytes = participants.sorted().joinToString("|").toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
            .take(24)
    }

    companion object {
        /**
         * Sent after inbox changes. Each send sets the app's own package, so only this app
         * receives it.
         */
        const val ACTION_INBOX_CHANGED = "net.galdavo.greywall.INBOX_CHANGED"
        /**
         * A subscription id equal to this value is recorded as null in the logs and the pending
         * row.
         */
        private const val INVALID_SUBSCRIPTION_ID = -1
        private const val GROUP_PREFIX = "group:"
    }
}
