package net.galdavo.greywall.telephony.receive

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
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
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.mms.MmsTransport
import net.galdavo.greywall.telephony.mms.safeMessage
import net.galdavo.greywall.telephony.mms.PendingMmsTimeoutScheduler
import net.galdavo.greywall.telephony.phone.PhoneRegionResolver
import net.galdavo.greywall.telephony.provider.TelephonyRepository

class IncomingMessageRouter(context: Context) {
    private val appContext = context.applicationContext
    private val contacts = ContactResolver(appContext)
    private val store = GreywallStore(appContext)
    private val settings = FilterSettingsStore(appContext)
    private val policy = FilterPolicyEngine()
    private val telephony = TelephonyRepository(appContext)
    private val defaultRegion = PhoneRegionResolver(appContext).region()

    fun routeSms(sender: String, body: String, receivedAtEpochMillis: Long): DeliveryDestination {
        val normalizedSender = PhoneNumberNormalizer.normalize(sender, defaultRegion)
        // The raw sender is passed because classify normalizes it itself and the contact lookup
        // takes the unnormalized form.
        val decision = classify(sender, receivedAtEpochMillis)
        if (decision.destination == DeliveryDestination.SPAM) {
            store.insertSpam(
                SpamMessage(
                    senderAddress = normalizedSender,
                    body = body,
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    transport = TransportKind.SMS,
                ),
            )
        } else {
            // If writing to the provider throws, the message goes to the spam store instead of
            // being dropped, and SPAM is returned even though the filter allowed it.
            runCatching { telephony.restoreIncoming(normalizedSender, body, receivedAtEpochMillis) }
                .onFailure {
                    store.insertSpam(
                        SpamMessage(
                            senderAddress = normalizedSender,
                            body = body,
                            receivedAtEpochMillis = receivedAtEpochMillis,
                            transport = TransportKind.SMS,
                        ),
                    )
                    appContext.sendBroadcast(
                        Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName),
                    )
                    // Returns early so no inbox notification is shown for a message that was not
                    // stored in the provider.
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

    fun routeMmsNotification(
        rawPdu: ByteArray,
        receivedAtEpochMillis: Long,
        subscriptionId: Int? = null,
    ): DeliveryDestination {
        val diagnostics = MmsDiagnosticsStore(appContext)
        diagnostics.record(
            "notification_received",
            mapOf(
                "pdu_bytes" to rawPdu.size,
                "sub_id" to subscriptionId.takeIf { it != INVALID_SUBSCRIPTION_ID },
            ),
        )
        // A notification that cannot be parsed is quarantined with its raw PDU, so nothing reaches
        // the inbox and the bytes can still be reviewed.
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
                    senderAddress = "Unknown MMS sender",
                    body = "Malformed MMS notification",
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    transport = TransportKind.MMS,
                    rawMmsPdu = rawPdu,
                ),
            )
            return DeliveryDestination.SPAM
        }
        val senderAddress = notification.sender ?: "Unknown MMS sender"
        val decision = classify(senderAddress, receivedAtEpochMillis)
        // Zero means no provider row exists; it stays zero when the provider insert fails and is
        // passed on as null or zero below.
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
                    senderAddress = senderAddress,
                    body = notification.subject?.let { "MMS: $it" } ?: "MMS awaiting review",
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    transport = TransportKind.MMS,
                    rawMmsPdu = rawPdu,
                ),
            )
        } else {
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
            // The pending row is written even if the provider insert failed, so the download can
            // still be tracked and retried.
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
            // The timeout scheduler runs only if the download starts without throwing; on failure
            // the pending row is marked FAILED instead.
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
                    error = "MMS download could not start: ${throwable.message ?: "carrier error"}",
                )
            }
        }
        appContext.sendBroadcast(
            Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName),
        )
        return decision.destination
    }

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
        val sender = message.sender ?: notificationSender ?: "Unknown MMS sender"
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
        // A review override skips filtering and marks every non-contact participant ALLOW before
        // delivering to the inbox.
        val destination = if (reviewOverride) {
            authorizeParticipants(messageParticipants(message, sender))
            DeliveryDestination.INBOX
        } else {
            classifyMmsMessage(message, sender, receivedAtEpochMillis).destination
        }
        if (destination == DeliveryDestination.SPAM) {
            // A provider placeholder made when the notification arrived is deleted so a
            // quarantined message does not stay visible in the provider.
            if (providerMmsId != 0L) {
                telephony.deleteMessage(providerMmsId, TransportKind.MMS)
            }
            store.insertSpam(
                SpamMessage(
                    senderAddress = sender,
                    body = message.textBody().ifBlank {
                        "MMS with ${message.parts.size} attachment(s)"
                    },
                    receivedAtEpochMillis = receivedAtEpochMillis,
                    transport = TransportKind.MMS,
                    rawMmsPdu = retrievedPdu,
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
        // Media is written under the notification's provider id before the provider row is
        // updated, so the local copy exists even if the update below fails.
        val localMediaUpdated = if (providerMmsId != 0L) {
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
        // A provider row made at notification time is updated in place; without one the whole
        // message is inserted fresh and its new id returned.
        val persistedProviderMmsId = runCatching {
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
        if (persistedProviderMmsId.isSuccess) {
            val providerId = persistedProviderMmsId.getOrThrow()
            // Reuses the first save only when the provider kept the same id and that save
            // succeeded; a new id from persistMms or a failed first save triggers a second save
            // keyed to the returned id.
            val localMediaSaved = !(providerId != providerMmsId || !localMediaUpdated) || saveLocalDownloadedMmsMedia(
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
        // On a failed provider save the downloaded PDU is kept, either on the pending row for a
        // retry or in the spam store, so the download is not lost.
        if (persistedProviderMmsId.isFailure) {
            if (pendingMmsId != 0L) {
                store.updatePendingMmsStatus(
                    id = pendingMmsId,
                    status = PendingMmsStatus.FAILED,
                    error = "MMS downloaded but could not be saved locally. Tap retry to save again.",
                    rawPdu = retrievedPdu,
                )
            } else {
                // Keep the downloaded PDU in the spam store so the message is not lost.
                store.insertSpam(
                    SpamMessage(
                        senderAddress = sender,
                        body = "MMS downloaded but could not be saved locally",
                        receivedAtEpochMillis = receivedAtEpochMillis,
                        transport = TransportKind.MMS,
                        rawMmsPdu = retrievedPdu,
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
        val firstImage = attachmentParts.firstOrNull { it.contentType.startsWith("image/", ignoreCase = true) }
        val notificationMedia = firstImage?.let {
            NotificationMedia(
                contentType = it.contentType,
                bytes = it.data,
            )
        }
        // The spam and pending rows are removed only after the provider save succeeded, so a
        // failure above leaves them in place.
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

    fun close() {
        store.close()
    }

    private fun saveLocalDownloadedMmsMedia(
        diagnostics: MmsDiagnosticsStore,
        providerId: Long,
        message: MmsPduCodec.Message,
        attachmentParts: List<MmsPduCodec.Part>,
        pendingMmsId: Long,
        receivedAtEpochMillis: Long,
        stage: String,
    ): Boolean {
        val localAttachments = attachmentParts.map { part ->
            LocalMmsAttachment(
                name = part.fileName?.ifBlank { null },
                mimeType = part.contentType.ifBlank { null },
                bytes = part.data,
            )
        }
        val firstAttachment = localAttachments.firstOrNull()
        // A failed save is logged and reported as false rather than thrown, so the caller can try
        // again after the provider update.
        val saved = runCatching {
            store.upsertLocalMmsMedia(
                providerMmsId = providerId,
                outgoing = true,
                body = message.textBody().ifBlank { null },
                attachmentName = firstAttachment?.name,
                attachmentMimeType = firstAttachment?.mimeType,
                attachmentBytes = firstAttachment?.bytes,
                attachments = localAttachments,
                receivedAtEpochMillis = receivedAtEpochMillis,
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

    private fun localDisplayMediaParts(
        message: MmsPduCodec.Message,
        retrievedPdu: ByteArray,
    ): List<MmsPduCodec.Part> {
        // Plain text and SMIL layout parts are dropped; what is left is the displayable media.
        // When nothing is left, the raw PDU is sniffed for an image.
        val partMediaParts = message.parts
            .filterNot { it.contentType.equals("text/plain", ignoreCase = true) }
            .filterNot { it.contentType.contains("smil", ignoreCase = true) }
            .map { normalizeDisplayMediaPart(it) }
        if (partMediaParts.isNotEmpty()) return partMediaParts
        return sniffMmsImagePart(retrievedPdu)?.let { listOf(it) }.orEmpty()
    }

    private fun normalizeDisplayMediaPart(part: MmsPduCodec.Part): MmsPduCodec.Part {
        if (
            part.contentType.startsWith("image/", ignoreCase = true) ||
            part.contentType.startsWith("video/", ignoreCase = true) ||
            part.contentType.startsWith("audio/", ignoreCase = true)
        ) {
            return part
        }
        // A part with a generic type is replaced by a sniffed image when one is found; the
        // original file name is kept if it is not blank.
        val sniffed = sniffMmsImagePart(part.data) ?: return part
        return sniffed.copy(fileName = part.fileName?.ifBlank { null } ?: sniffed.fileName)
    }

    /**
     * Runs the download again for a notification a user released from review; reviewOverride makes
     * the downloaded message skip filtering.
     */
    fun retryReviewedMmsNotification(
        spamId: Long,
        rawNotificationPdu: ByteArray,
        receivedAtEpochMillis: Long,
    ): Long {
        val notification = MmsPduCodec.parseNotification(rawNotificationPdu)
        var providerMmsId = 0L
        // A failed provider insert is ignored here; providerMmsId stays zero and the pending row
        // is written without a provider id.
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
        runCatching {
            MmsTransport(appContext).download(
                notification = notification,
                rawNotificationPdu = rawNotificationPdu,
                receivedAtEpochMillis = receivedAtEpochMillis,
                spamMessageId = spamId,
                pendingMmsId = pendingMmsId,
                providerMmsId = providerMmsId,
                reviewOverride = true,
            )
            PendingMmsTimeoutScheduler.schedule(appContext)
        }.onSuccess {
            // The spam entry is removed whether or not the download starts, because the pending
            // row now tracks the message.
            if (spamId != 0L) {
                store.deleteSpam(spamId)
            }
        }.onFailure { throwable ->
            store.updatePendingMmsStatus(
                id = pendingMmsId,
                status = PendingMmsStatus.FAILED,
                error = "MMS download could not start: ${throwable.message ?: "carrier error"}",
            )
            if (spamId != 0L) {
                store.deleteSpam(spamId)
            }
        }
        appContext.sendBroadcast(Intent(ACTION_INBOX_CHANGED).setPackage(appContext.packageName))
        return pendingMmsId
    }

    private fun classify(sender: String, receivedAtEpochMillis: Long): FilterDecision {
        val normalizedSender = PhoneNumberNormalizer.normalize(sender, defaultRegion)
        val numberRule = store.getNumberRule(normalizedSender)
        val facts = SenderFacts(
            address = normalizedSender,
            isContact = contacts.isKnownContact(sender, defaultRegion),
            isExplicitAllow = numberRule == GreywallStore.NumberRule.ALLOW,
            isExplicitBlock = numberRule == GreywallStore.NumberRule.BLOCK,
        )
        return policy.evaluate(
            facts = facts,
            settings = settings.read(receivedAtEpochMillis),
            nowEpochMillis = receivedAtEpochMillis,
        )
    }

    private fun classifyMmsMessage(
        message: MmsPduCodec.Message,
        sender: String,
        receivedAtEpochMillis: Long,
    ): FilterDecision {
        val participants = messageParticipants(message, sender)
        // Two or fewer distinct participants are filtered like a one-to-one message, using the
        // sender alone.
        if (participants.size < 3) return classify(sender, receivedAtEpochMillis)

        val localNumbers = localPhoneNumbers()
        // The device's own numbers are removed so the user's own line is never counted as an
        // unknown participant.
        val remoteParticipants = participants.filterNot { it in localNumbers }
        // One blocked remote participant quarantines the whole group message.
        if (remoteParticipants.any { store.getNumberRule(it) == GreywallStore.NumberRule.BLOCK }) {
            return FilterDecision(DeliveryDestination.SPAM, FilterDecision.Reason.EXPLICIT_BLOCK)
        }

        val frozenSettings = settings.read(receivedAtEpochMillis)
        val frozenInboxUntilEpochMillis = frozenSettings.temporarilyOpenUntilEpochMillis
        // The temporary open window wins over mode, so during it group messages always reach the
        // inbox.
        if (
            frozenInboxUntilEpochMillis != null &&
            receivedAtEpochMillis < frozenInboxUntilEpochMillis
        ) {
            return FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.TEMPORARILY_OPEN)
        }
        if (frozenSettings.mode == FilterMode.BLACKLIST) {
            return FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.BLACKLIST_DEFAULT_ALLOW)
        }

        val unknownParticipants = remoteParticipants.count { participant ->
            store.getNumberRule(participant) != GreywallStore.NumberRule.ALLOW &&
                !contacts.isKnownContact(participant, defaultRegion)
        }
        // A group is quarantined only when every remote participant is unknown; one contact or
        // ALLOW rule is enough for the inbox. With no remote participants 0 == 0 also quarantines.
        return if (unknownParticipants == remoteParticipants.size) {
            FilterDecision(DeliveryDestination.SPAM, FilterDecision.Reason.WHITELIST_UNKNOWN)
        } else {
            FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.CONTACT)
        }
    }

    private fun authorizeParticipants(participants: List<String>) {
        participants.forEach { participant ->
            if (!contacts.isKnownContact(participant, defaultRegion)) {
                store.setNumberRule(participant, GreywallStore.NumberRule.ALLOW)
            }
        }
    }

    private fun messageParticipants(
        message: MmsPduCodec.Message,
        sender: String,
    ): List<String> {
        // The sender comes first, and distinct keeps the first time each number appears, so the
        // sender stays at the front after duplicates are removed.
        return (listOf(sender) + message.recipients)
            .map { PhoneNumberNormalizer.normalize(it, defaultRegion) }
            .filter { it.isNotBlank() }
            .filterNot { it == "insert-address-token" }
            .distinct()
    }

    private fun localPhoneNumbers(): Set<String> {
        val numbers = mutableListOf<String>()
        val readPhoneStatePermission =
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
        if (readPhoneStatePermission == PackageManager.PERMISSION_GRANTED) {
            val subscriptionManager = appContext.getSystemService(SubscriptionManager::class.java)
            // Each lookup is wrapped because these getters can throw; a failure simply adds no
            // number.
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

    private fun canReadLine1Number(): Boolean {
        val readPhoneState =
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        // Before API 26 only READ_PHONE_STATE grants line1Number; from API 26 READ_PHONE_NUMBERS
        // also does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return readPhoneState
        }
        return readPhoneState ||
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
    }

    private fun insertPendingMms(
        notification: MmsPduCodec.Notification,
        rawPdu: ByteArray,
        receivedAtEpochMillis: Long,
        providerMmsId: Long? = null,
        subscriptionId: Int? = null,
    ): Long {
        // Without a sender the placeholder text is normalized and stored as the sender, recipient
        // and only participant.
        val sender = PhoneNumberNormalizer.normalize(
            notification.sender ?: "Unknown MMS sender",
            defaultRegion,
        )
        return store.insertPendingMms(
            PendingMms(
                senderAddress = sender,
                recipientAddress = sender,
                recipients = listOf(sender),
                conversationKind = ConversationKind.DIRECT,
                body = notification.subject?.let { "MMS: $it" } ?: "MMS downloading",
                rawNotificationPdu = rawPdu,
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

    private fun notificationConversation(
        message: MmsPduCodec.Message,
        sender: String,
    ): NotificationConversation {
        val participants = messageParticipants(message, sender)
        val remoteParticipants = participants
            .filterNot { it in localPhoneNumbers() }
            .ifEmpty { listOf(PhoneNumberNormalizer.normalize(sender, defaultRegion)) }
            .distinct()
        // A group needs at least three participants and at least two left after the device's own
        // numbers are removed; otherwise it is shown as a direct conversation.
        if (participants.size >= 3 && remoteParticipants.size >= 2) {
            return NotificationConversation(
                id = GROUP_PREFIX + hashConversation(remoteParticipants),
                kind = ConversationKind.GROUP,
                participants = remoteParticipants.sorted(),
            )
        }
        val directAddress = remoteParticipants.firstOrNull()
            ?: PhoneNumberNormalizer.normalize(sender, defaultRegion)
        return NotificationConversation.direct(directAddress)
    }

    private fun hashConversation(participants: List<String>): String {
        // Sorting first makes the id independent of participant order; for example "+1555|+1666"
        // always hashes the same way.
        val bytes = participants.sorted().joinToString("|").toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
            .take(24)
    }

    companion object {
        const val ACTION_INBOX_CHANGED = "net.galdavo.greywall.INBOX_CHANGED"
        /**
         * Subscription id -1 counts as no subscription and is logged or stored as null.
         */
        private const val INVALID_SUBSCRIPTION_ID = -1
        private const val GROUP_PREFIX = "group:"
    }
}
