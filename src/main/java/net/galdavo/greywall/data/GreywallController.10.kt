package net.galdavo.greywall.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Telephony
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.policy.PhoneNumberMatcher
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import net.galdavo.greywall.core.storage.CachedAttachment
import net.galdavo.greywall.core.storage.CachedConversation
import net.galdavo.greywall.core.storage.CachedMessage
import net.galdavo.greywall.core.storage.CustomThemeProfile
import net.galdavo.greywall.core.storage.LocalMmsMedia
import net.galdavo.greywall.core.storage.MessageSendState
import net.galdavo.greywall.core.storage.PendingMms
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.provider.TelephonyMessage
import org.json.JSONArray
import org.json.JSONObject

const val CUSTOM_THEME_PROFILE_NAME_MAX_LENGTH = 48

private const val MAX_GRAVATAR_DOWNLOAD_BYTES = 2 * 1024 * 1024

fun validateCustomThemeProfileName(
    name: String,
    existingProfiles: List<CustomThemeProfile>,
    currentProfileId: String? = null,
): String {
    // The length check applies to the trimmed name, which is also what gets stored.
    val normalizedName = name.trim()
    require(normalizedName.isNotBlank()) { "Enter a profile name" }
    require(normalizedName.length <= CUSTOM_THEME_PROFILE_NAME_MAX_LENGTH) {
        "Use $CUSTOM_THEME_PROFILE_NAME_MAX_LENGTH characters or fewer"
    }
    require(
        existingProfiles.none {
            // The profile being renamed is excluded, so keeping its own name or changing only its
            // case is allowed.
            it.id != currentProfileId &&
                it.name.equals(normalizedName, ignoreCase = true)
        },
    ) { "A profile with that name already exists" }
    return normalizedName
}

internal fun String?.isCrtTheme(): Boolean =
    this == "Green CRT" ||
        this == "Orange CRT"

fun normalizeEmailForGravatar(email: String): String =
    email.trim().lowercase(Locale.US)

fun gravatarHashForEmail(email: String): String {
    // Gravatar hashes the trimmed, lowercased address; Locale.US keeps lowercasing independent of
    // the device language.
    val normalized = normalizeEmailForGravatar(email).toByteArray(Charsets.UTF_8)
    return MessageDigest.getInstance("SHA-256")
        .digest(normalized)
        .joinToString("") { byte -> "%02x".format(byte) }
}

internal fun String?.cleanImageMimeType(): String? {
    val base = this?.substringBefore(';')?.trim()?.lowercase(Locale.US) ?: return null
    return base.takeIf { it.startsWith("image/") }
}

internal fun InputStream.readBounded(
    maxBytes: Int,
    label: String,
): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0
    while (true) {
        val read = read(buffer)
        if (read == -1) break
        // The limit is checked before the chunk is stored, so at most maxBytes are buffered. The
        // error message rounds down to whole MiB.
        total += read
        require(total <= maxBytes) {
            "$label exceeds ${maxBytes / (1024 * 1024)} MiB"
        }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

private const val OUTGOING_MMS_PREVIEW_DIRECTORY = "mms-outgoing"

private const val MMS_MESSAGE_TYPE_NOTIFICATION_IND = 0x82

private const val MMS_MESSAGE_TYPE_RETRIEVE_CONF = 0x84

private const val MMS_PDU_OVERHEAD_BYTES = 8 * 1024

fun buildConversations(
    messages: List<UiMessage>,
    contacts: List<UiContact>,
    groupProfiles: List<UiGroupProfile> = emptyList(),
): List<UiConversation> {
    // When two contacts share a number, toMap keeps the later one.
    val contactsByNumber =
        contacts
            .flatMap { contact -> contact.numbers.map { contactNumber -> contactNumber.number to contact } }
            .toMap()
    val profilesByGroupId = groupProfiles.associateBy { it.groupId }
    return messages
        .groupBy { it.address }
        .map { (address, rows) ->
            val latest = rows.maxBy { it.timestampEpochMillis }
            // An exact number lookup is tried first; the equivalence scan over all contacts runs
            // only on a miss.
            val contact = contactFor(contactsByNumber, contacts, address)
            val groupProfile =
                if (latest.kind == ConversationKind.GROUP) {
                    profilesByGroupId[address]
                } else {
                    null
                }
            UiConversation(
                address = address,
                displayName =
                    groupProfile?.displayName
                        ?: when {
                            latest.kind == ConversationKind.GROUP ->
                                latest.participants.joinToString(", ") { participant ->
                                    contactFor(contactsByNumber, contacts, participant)?.name ?: participant
                                }
                            else -> contact?.name
                        },
                photoThumbnailUri =
                    if (latest.kind == ConversationKind.DIRECT) {
                        contact?.resolvedPhotoThumbnailUri
                    } else {
                        null
                    },
                avatarBytes =
                    groupProfile?.avatarBytes
                        ?: contact?.takeIf { latest.kind == ConversationKind.DIRECT }?.avatarBytes,
                avatarMimeType =
                    groupProfile?.avatarMimeType
                        ?: contact?.takeIf { latest.kind == ConversationKind.DIRECT }?.avatarMimeType,
                latestBody = latest.body.ifBlank { latest.attachmentName ?: "Attachment" },
                latestTimestampEpochMillis = latest.timestampEpochMillis,
                unreadCount = rows.count { it.incoming && !it.read },
                kind = latest.kind,
                participants = latest.participants,
                authorizationStatus =
                    rows
                        .map { it.authorizationStatus }
                        .firstOrNull { it == ConversationAuthorizationStatus.FLAGGED_UNKNOWN_MEMBERS }
                        ?: ConversationAuthorizationStatus.AUTHORIZED,
                phoneLabel =
                    if (latest.kind == ConversationKind.DIRECT) {
                        contactNumberLabel(contact, address)
                    } else {
                        null
                    },
            )
        }.sortedByDescending { it.latestTimestampEpochMillis }
}

private fun contactFor(
    contactsByNumber: Map<String, UiContact>,
    contacts: List<UiContact>,
    address: String,
): UiContact? =
    contactsByNumber[address] ?: contacts.firstOrNull { contact ->
        contact.numbers.any { number -> PhoneNumberMatcher.equivalent(number.number, address) }
    }

private fun contactNumberLabel(
    contact: UiContact?,
    address: String,
): String? {
    // A label only distinguishes numbers when the contact has more than one.
    if (contact == null || contact.numbers.size <= 1) return null
    return contact.numbers
        .firstOrNull { number ->
            PhoneNumberMatcher.equivalent(number.number, address) ||
                PhoneNumberMatcher.equivalent(number.rawNumber, address)
        }?.label
        ?.takeIf { it.isNotBlank() }
}

fun projectConversation(
    transport: TransportKind,
    fallbackAddress: String,
    sender: String?,
    rawParticipants: List<String>,
    incoming: Boolean,
    localPhones: Set<String>,
    region: String,
): ConversationProjection {
    val normalizedFallback = PhoneNumberNormalizer.normalize(fallbackAddress, region)
    // With no explicit participants, an incoming MMS uses only its sender, falling back to the
    // conversation address, so the thread address cannot add a second member.
    val addresses =
        rawParticipants
            .ifEmpty {
                if (transport == TransportKind.MMS && incoming) {
                    listOfNotNull(sender ?: fallbackAddress)
                } else {
                    listOfNotNull(sender, fallbackAddress)
                }
            }.map { PhoneNumberNormalizer.normalize(it, region) }
            .filter { it.isNotBlank() }
            .filterNot { it == "insert-address-token" }
            .distinct()
    val participants =
        addresses
            .filterNot { it in localPhones }
            .ifEmpty { listOf(normalizedFallback) }
    // Incoming counts include the local number, so three addresses (sender, self and one other)
    // form a group. Outgoing counts exclude self, so more than one remote member is enough.
    val isGroup =
        if (incoming) {
            addresses.size >= 3
        } else {
            participants.size > 1
        }
    // SMS is always projected as direct, even with several recipients.
    if (transport == TransportKind.MMS && isGroup) {
        return ConversationProjection(
            conversationId = "$GROUP_PREFIX${hashConversation(participants)}",
            kind = ConversationKind.GROUP,
            participants = participants.sorted(),
        )
    }
    val directAddress = participants.firstOrNull() ?: normalizedFallback
    return ConversationProjection(
        conversationId = directAddress,
        kind = ConversationKind.DIRECT,
        participants = listOf(directAddress),
    )
}

fun localMmsBody(
    message: TelephonyMessage,
    sendState: MessageSendState?,
    localMedia: LocalMmsMedia? = null,
): String =
    when {
        message.transport == TransportKind.MMS && !message.incoming -> {
            val localBody = sendState?.localBody?.takeIf { it.isNotBlank() }
            when {
                // A local body replaces the provider body only when the provider stored nothing or
                // its generic attachment placeholder.
                localBody != null &&
                    (message.body.isBlank() || message.body == "MMS attachment") -> localBody
                sendState?.localAttachments.isNullOrEmpty() &&
                    sendState?.localAttachmentBytes == null -> message.body
                else -> sendState?.localBody ?: message.body.takeUnless { it == "MMS attachment" }.orEmpty()
            }
        }
        // Incoming MMS uses the locally saved body only when local media actually holds
        // attachments.
        message.transport == TransportKind.MMS &&
            message.incoming &&
            (localMedia?.attachments.orEmpty().isNotEmpty() || localMedia?.attachmentBytes != null) ->
            localMedia?.body ?: message.body.takeUnless { it == "MMS attachment" }.orEmpty()

        else -> message.body
    }

fun localMmsAttachment(sendState: MessageSendState?): UiAttachment? =
    localMmsAttachments(sendState).firstOrNull()

internal fun localOutgoingMmsAttachments(
    providerId: Long,
    sendState: MessageSendState?,
    directory: File,
): List<UiAttachment> =
    outgoingMmsPreviewAttachments(providerId, directory)
        .ifEmpty { localMmsAttachments(sendState) }

fun outgoingMmsPreviewAttachments(
    providerId: Long,
    directory: File,
): List<UiAttachment> {
    // Files are named outgoing-<providerId>-<index>-<name>. The trailing hyphen stops id 1 from
    // matching files of id 12.
    val prefix = "outgoing-$providerId-"
    return directory
        .listFiles()
        .orEmpty()
        .asSequence()
        .filter { file -> file.isFile && file.name.startsWith(prefix) }
        .mapNotNull { file ->
            val suffix = file.name.removePrefix(prefix)
            // Names without a numeric index or a display name are skipped rather than misordered.
            val index = suffix.substringBefore('-', "").toIntOrNull()
            val name = suffix.substringAfter('-', "").takeIf { it.isNotBlank() }
            if (index == null || name == null) {
                null
            } else {
                IndexedOutgoingAttachment(
                    index = index,
                    attachment =
                        UiAttachment(
                            id = "local-outgoing-mms:$providerId:$index:${file.lastModified()}:${file.length()}",
                            name = name,
                            mimeType = mimeTypeFromPreviewName(name),
                            sourceUri = file.toURI().toString(),
                        ),
                )
            }
        }.sortedBy { it.index }
        .map { it.attachment }
        .toList()
}

fun mimeTypeFromPreviewName(name: String): String =
    when (name.substringAfterLast('.', "").lowercase(Locale.US)) {
        "gif" -> "image/gif"
        "jpg", "jpeg" -> "image/jpeg"
        "m4a" -> "audio/mp4"
        "mp3" -> "audio/mpeg"
        "mp4" -> "video/mp4"
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        "txt" -> "text/plain"
        "vcf" -> "text/vcard"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

internal fun UiAttachment.isContactCardAttachment(): Boolean =
    mimeType.equals("text/vcard", ignoreCase = true) ||
        mimeType.equals("text/x-vcard", ignoreCase = true) ||
        name.endsWith(".vcf", ignoreCase = true)

fun localMmsAttachments(sendState: MessageSendState?): List<UiAttachment> =
    sendState?.localAttachments.orEmpty().mapIndexed { index, attachment ->
        UiAttachment(
            id = "local-mms:${sendState?.providerId}:${sendState?.token}:$index:${attachment.bytes.contentHashCode()}",
            name = attachment.name ?: "attachment-${index + 1}",
            mimeType = attachment.mimeType ?: "application/octet-stream",
            bytes = attachment.bytes,
        )
    }

fun localMmsAttachment(localMedia: LocalMmsMedia?): UiAttachment? =
    localMmsAttachments(localMedia).firstOrNull()

fun localMmsAttachments(localMedia: LocalMmsMedia?): List<UiAttachment> =
    localMedia?.attachments.orEmpty().mapIndexed { index, attachment ->
        UiAttachment(
            id = "local-mms:${localMedia?.providerId}:$index:${attachment.bytes.contentHashCode()}",
            name = attachment.name ?: "attachment-${index + 1}",
            mimeType = attachment.mimeType ?: "application/octet-stream",
            bytes = attachment.bytes,
        )
    }

fun providerDeliveryStatus(
    message: TelephonyMessage,
    sendState: MessageSendState?,
): MessageDeliveryStatus =
    sendState?.status?.let { localStatus ->
        if (
            message.transport == TransportKind.MMS &&
            !message.incoming &&
            localStatus == MessageDeliveryStatus.UNCONFIRMED &&
            mmsProviderBoxStatus(message.providerBox) == MessageDeliveryStatus.SENT
        ) {
            MessageDeliveryStatus.DELIVERED
        } else if (
            message.transport == TransportKind.MMS &&
            !message.incoming &&
            localStatus == MessageDeliveryStatus.FAILED &&
            mmsProviderBoxStatus(message.providerBox) == MessageDeliveryStatus.SENT
        ) {
            MessageDeliveryStatus.SENT
        } else {
            localStatus
        }
    }
        ?: if (message.incoming) {
            when {
                message.transport == TransportKind.MMS &&
                    message.mmsMessageType == MMS_MESSAGE_TYPE_NOTIFICATION_IND -> MessageDeliveryStatus.DOWNLOADING
                else -> MessageDeliveryStatus.RECEIVED
            }
        } else {
            when (message.transport) {
                TransportKind.SMS ->
                    when (message.providerBox) {
                        Telephony.Sms.MESSAGE_TYPE_QUEUED -> MessageDeliveryStatus.QUEUED
                        Telephony.Sms.MESSAGE_TYPE_OUTBOX -> MessageDeliveryStatus.SENDING
                        Telephony.Sms.MESSAGE_TYPE_FAILED -> MessageDeliveryStatus.FAILED
                        Telephony.Sms.MESSAGE_TYPE_SENT -> MessageDeliveryStatus.SENT
                        else -> MessageDeliveryStatus.SENT
                    }
                TransportKind.MMS -> mmsProviderBoxStatus(message.providerBox)
            }
        }

private fun mmsProviderBoxStatus(providerBox: Int?): MessageDeliveryStatus =
    when (providerBox) {
        Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX -> MessageDeliveryStatus.SENDING
        Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED -> MessageDeliveryStatus.FAILED
        Telephony.BaseMmsColumns.MESSAGE_BOX_SENT -> MessageDeliveryStatus.SENT
        else -> MessageDeliveryStatus.SENT
    }

fun shouldExpirePendingMms(
    pending: PendingMms,
    nowEpochMillis: Long,
): Boolean =
    pending.status == PendingMmsStatus.DOWNLOADING &&
        nowEpochMillis - pending.updatedAtEpochMillis >= PENDING_MMS_DOWNLOAD_TIMEOUT_MILLIS

fun providerDeletionTargets(
    messages: List<UiMessage>,
    conversationAddress: String,
): List<ProviderDeletionTarget> =
    messages
        .filter { message -> message.address == conversationAddress }
        .mapNotNull { message ->
            message.providerId?.let { providerId ->
                ProviderDeletionTarget(providerId = providerId, transport = message.transport)
            }
        }.distinct()

fun mmsPlaceholderIdsMatchedByProvider(
    providerMessages: List<TelephonyMessage>,
    pendingMessages: List<PendingMms>,
    spamMessages: List<SpamMessage>,
    region: String,
): MmsPlaceholderCleanup {
    // Only retrieve-conf rows represent fully downloaded messages; notification rows are
    // placeholders themselves.
    val providerMmsMessages =
        providerMessages
            .filter { it.mmsMessageType == MMS_MESSAGE_TYPE_RETRIEVE_CONF }
            .mapNotNull { message -> message.toProviderMmsMatch(region) }
    // With no downloaded MMS in the provider there is nothing to match, so both id sets come back
    // empty.
    if (providerMmsMessages.isEmpty()) return MmsPlaceholderCleanup()

    val pendingIds =
        pendingMessages
            .mapNotNull { pending -> pending.toPlaceholderMatch(region) }
            .filter { placeholder ->
                providerMmsMessages.any { providerMessage ->
                    placeholder.matches(providerMessage, region)
                }
            }.map { placeholder -> placeholder.id }
            .toSet()
    val spamIds =
        spamMessages
            .mapNotNull { spamMessage -> spamMessage.toPlaceholderMatch(region) }
            .filter { placeholder ->
                providerMmsMessages.any { providerMessage ->
                    placeholder.matches(providerMessage, region)
                }
            }.map { placeholder -> placeholder.id }
            .toSet()
    return MmsPlaceholderCleanup(pendingMmsIds = pendingIds, spamMessageIds = spamIds)
}

// Stable group id: the first 24 hex digits of a SHA-256 over the sorted members.
internal fun hashConversation(participants: List<String>): String {
    // Members are sorted before hashing. Example: [b, a] and [a, b] both hash "a|b".
    val joined = participants.sorted().joinToString("|").toByteArray(Charsets.UTF_8)
    return MessageDigest.getInstance("SHA-256")
        .digest(joined)
        .joinToString("") { byte -> "%02x".format(byte) }
        .take(24)
}

private fun TelephonyMessage.toProviderMmsMatch(defaultRegion: String): MmsProviderMatch? {
    if (transport != TransportKind.MMS || !incoming) return null
    // Sender, address and participants may each hold comma- or semicolon-joined lists. They are
    // split again after joining and de-duplicated once normalised.
    val rawParticipants =
        listOfNotNull(sender) +
            splitMmsAddressList(address) +
            participants
    val normalizedParticipants =
        rawParticipants
            .flatMap(::splitMmsAddressList)
            .map { address -> normalizeMmsAddress(address, defaultRegion) }
            .filter(::isUsefulMmsAddress)
            .distinct()
    return MmsProviderMatch(
        providerId = id,
        participants = normalizedParticipants,
        timestampEpochMillis = timestampEpochMillis,
        transactionId = transactionId.cleanIdentifier(),
        contentLocation = contentLocation.cleanIdentifier(),
    )
}

private fun PendingMms.toPlaceholderMatch(defaultRegion: String): MmsPlaceholderMatch? {
    // A payload that fails to parse falls back to the stored sender and identifiers instead of
    // dropping the entry.
    val parsedNotification =
        runCatching {
            MmsPduCodec.parseNotification(rawPayload)
        }.getOrNull()
    // Identifiers from the parsed notification take precedence over the stored columns.
    val senderAddress = parsedNotification?.sender ?: sender
    val participantAddresses =
        (listOf(senderAddress) + participants)
            .map { address -> normalizeMmsAddress(address, defaultRegion) }
            .filter(::isUsefulMmsAddress)
            .distinct()
    return MmsPlaceholderMatch(
        id = id,
        participants = participantAddresses,
        timestampEpochMillis = receivedAtEpochMillis,
        transactionId = (parsedNotification?.transactionId ?: transactionId).cleanIdentifier(),
        contentLocation = (parsedNotification?.contentLocation ?: contentLocation).cleanIdentifier(),
    ).takeIf { it.hasMatchMaterial }
}

private fun SpamMessage.toPlaceholderMatch(defaultRegion: String): MmsPlaceholderMatch? {
    if (transport != TransportKind.MMS) return null
    // Spam MMS without a stored payload has no match material and is never cleaned up.
    val payload = rawPayload ?: return null
    val parsedNotification = runCatching { MmsPduCodec.parseNotification(payload) }.getOrNull()
    // A payload is tried first as a notification and then as a full message; only the full message
    // contributes recipients.
    if (parsedNotification != null) {
        val participantAddresses =
            listOf(parsedNotification.sender ?: sender)
                .map { address -> normalizeMmsAddress(address, defaultRegion) }
                .filter(::isUsefulMmsAddress)
                .distinct()
        return MmsPlaceholderMatch(
            id = id,
            participants = participantAddresses,
            timestampEpochMillis = receivedAtEpochMillis,
            transactionId = parsedNotification.transactionId.cleanIdentifier(),
            contentLocation = parsedNotification.contentLocation.cleanIdentifier(),
        ).takeIf { it.hasMatchMaterial }
    }

    val parsedMessage = runCatching { MmsPduCodec.parseMessage(payload) }.getOrNull() ?: return null
    val participantAddresses =
        (listOf(parsedMessage.sender ?: sender) + parsedMessage.recipients)
            .map { address -> normalizeMmsAddress(address, defaultRegion) }
            .filter(::isUsefulMmsAddress)
            .distinct()
    return MmsPlaceholderMatch(
        id = id,
        participants = participantAddresses,
        timestampEpochMillis = receivedAtEpochMillis,
        transactionId = parsedMessage.transactionId.cleanIdentifier(),
        contentLocation = parsedMessage.contentLocation.cleanIdentifier(),
    ).takeIf { it.hasMatchMaterial }
}

private fun MmsPlaceholderMatch.matches(
    provider: MmsProviderMatch,
    defaultRegion: String,
): Boolean {
    // A shared transaction id or content location is strong evidence, so only an address overlap
    // is still required. Without an id, the time window and an equal participant set must both
    // hold.
    if (hasMatchingIdentifier(provider)) {
        return hasCompatibleAddressContext(provider, defaultRegion)
    }
    return closeInTime(timestampEpochMillis, provider.timestampEpochMillis) &&
        hasCompatibleAddressContext(provider, defaultRegion) &&
        sameParticipantSet(participants, provider.participants, defaultRegion)
}

private fun MmsPlaceholderMatch.hasMatchingIdentifier(provider: MmsProviderMatch): Boolean {
    val transactionMatch = transactionId.matchesIdentifier(provider.transactionId)
    val contentLocationMatch = contentLocation.matchesIdentifier(provider.contentLocation)
    // At least one identifier must agree, and neither may disagree; a null or blank identifier on
    // either side counts as neither.
    if (!transactionMatch && !contentLocationMatch) return false
    val transactionConflict = transactionId.conflictsWith(provider.transactionId)
    val contentLocationConflict = contentLocation.conflictsWith(provider.contentLocation)
    return !transactionConflict && !contentLocationConflict
}

private fun MmsPlaceholderMatch.hasCompatibleAddressContext(
    provider: MmsProviderMatch,
    defaultRegion: String,
): Boolean {
    // Missing addresses on either side cannot rule a match out, so an empty list is treated as
    // compatible.
    if (participants.isEmpty() || provider.participants.isEmpty()) return true
    return participants.any { placeholderAddress ->
        provider.participants.any { providerAddress ->
            sameMmsAddress(placeholderAddress, providerAddress, defaultRegion)
        }
    }
}

private fun sameParticipantSet(
    left: List<String>,
    right: List<String>,
    defaultRegion: String,
): Boolean =
    left.isNotEmpty() &&
        right.isNotEmpty() &&
        left.size == right.size &&
        left.all { leftAddress ->
            right.any { rightAddress ->
                sameMmsAddress(leftAddress, rightAddress, defaultRegion)
            }
        }

private fun sameMmsAddress(
    left: String,
    right: String,
    defaultRegion: String,
): Boolean =
    left == right || PhoneNumberMatcher.equivalent(left, right, defaultRegion)

private fun closeInTime(
    left: Long,
    right: Long,
): Boolean = kotlin.math.abs(left - right) <= MMS_CONTEXT_FALLBACK_WINDOW_MILLIS

private fun String?.matchesIdentifier(other: String?): Boolean =
    !this.isNullOrBlank() && !other.isNullOrBlank() && this == other

private fun String?.conflictsWith(other: String?): Boolean =
    !this.isNullOrBlank() && !other.isNullOrBlank() && this != other

private fun String?.cleanIdentifier(): String? = this?.trim()?.takeIf { it.isNotBlank() }

private fun splitMmsAddressList(value: String): List<String> =
    value
        .split(',', ';')
        .map { it.trim() }
        .filter { it.isNotBlank() }

private fun normalizeMmsAddress(
    address: String,
    defaultRegion: String,
): String = PhoneNumberNormalizer.normalize(address, defaultRegion)

private fun isUsefulMmsAddress(address: String): Boolean =
    address.isNotBlank() &&
        !address.equals("Unknown MMS sender", ignoreCase = true) &&
        address != "insert-address-token"

private val MmsPlaceholderMatch.hasMatchMaterial: Boolean
    get() = transactionId != null || contentLocation != null || participants.isNotEmpty()

private fun UiMessage.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("address", address)
        .put("body", body)
        .put("timestamp", timestampEpochMillis)
        .put("incoming", incoming)
        .put("transport", transport.name)
        .put("providerId", providerId ?: JSONObject.NULL)
        .put("read", read)
        .put("attachmentName", attachmentName ?: "")
        .put("attachments", JSONArray().also { array -> attachments.forEach { array.put(it.toJson()) } })
        .put("sender", sender)
        .put("senderDisplayName", senderDisplayName ?: "")
        .put("senderPhotoThumbnailUri", senderPhotoThumbnailUri ?: "")
        .put("senderAvatarBytes", senderAvatarBytes?.base64().orEmpty())
        .put("senderAvatarMimeType", senderAvatarMimeType ?: "")
        .put("participants", JSONArray(participants))
        .put("kind", kind.name)
        .put("deliveryStatus", deliveryStatus.name)
        .put("authorizationStatus", authorizationStatus.name)
        .put("reaction", reaction ?: "")
        .put("mediaAllowed", mediaAllowed)
        .put("pendingMmsId", pendingMmsId ?: JSONObject.NULL)
        .put("localEventId", localEventId ?: JSONObject.NULL)
        .put("localEventKind", localEventKind?.name ?: "")

internal fun uiMessageFromJson(json: JSONObject): UiMessage =
    with(json) {
        UiMessage(
            id = getString("id"),
            address = getString("address"),
            body = optString("body"),
            timestampEpochMillis = optLong("timestamp"),
            incoming = optBoolean("incoming"),
            transport = enumValueOrDefault(optString("transport"), TransportKind.SMS),
            providerId = optNullableLong("providerId"),
            read = optBoolean("read"),
            attachmentName = optString("attachmentName").takeIf { it.isNotBlank() },
            attachments = optJSONArray("attachments").mapJsonObjects { uiAttachmentFromJson(it) },
            sender = optString("sender", getString("address")),
            senderDisplayName = optString("senderDisplayName").takeIf { it.isNotBlank() },
            senderPhotoThumbnailUri = optString("senderPhotoThumbnailUri").takeIf { it.isNotBlank() },
            senderAvatarBytes = optString("senderAvatarBytes").takeIf { it.isNotBlank() }?.base64Decoded(),
            senderAvatarMimeType = optString("senderAvatarMimeType").takeIf { it.isNotBlank() },
            participants = optJSONArray("participants").mapStrings().ifEmpty { listOf(getString("address")) },
            kind = enumValueOrDefault(optString("kind"), ConversationKind.DIRECT),
            deliveryStatus = enumValueOrDefault(optString("deliveryStatus"), MessageDeliveryStatus.RECEIVED),
            authorizationStatus =
                enumValueOrDefault(
                    optString("authorizationStatus"),
                    ConversationAuthorizationStatus.AUTHORIZED,
                ),
            reaction = optString("reaction").takeIf { it.isNotBlank() },
            mediaAllowed = optBoolean("mediaAllowed", true),
            pendingMmsId = optNullableLong("pendingMmsId"),
            localEventId = optNullableLong("localEventId"),
            localEventKind =
                optString("localEventKind").takeIf { it.isNotBlank() }?.let { name ->
                    runCatching { UiMessageEventKind.valueOf(name) }.getOrNull()
                },
        )
    }

private fun UiConversation.toJson(): JSONObject =
    JSONObject()
        .put("address", address)
        .put("displayName", displayName ?: "")
        .put("photoThumbnailUri", photoThumbnailUri ?: "")
        .put("avatarBytes", avatarBytes?.base64().orEmpty())
        .put("avatarMimeType", avatarMimeType ?: "")
        .put("latestBody", latestBody)
        .put("latestTimestamp", latestTimestampEpochMillis)
        .put("unreadCount", unreadCount)
        .put("kind", kind.name)
        .put("participants", JSONArray(participants))
        .put("authorizationStatus", authorizationStatus.name)
        .put("phoneLabel", phoneLabel ?: "")

internal fun uiConversationFromJson(json: JSONObject): UiConversation =
    with(json) {
        UiConversation(
            address = getString("address"),
            displayName = optString("displayName").takeIf { it.isNotBlank() },
            photoThumbnailUri = optString("photoThumbnailUri").takeIf { it.isNotBlank() },
            avatarBytes = optString("avatarBytes").takeIf { it.isNotBlank() }?.base64Decoded(),
            avatarMimeType = optString("avatarMimeType").takeIf { it.isNotBlank() },
            latestBody = optString("latestBody"),
            latestTimestampEpochMillis = optLong("latestTimestamp"),
            unreadCount = optInt("unreadCount"),
            kind = enumValueOrDefault(optString("kind"), ConversationKind.DIRECT),
            participants = optJSONArray("participants").mapStrings().ifEmpty { listOf(getString("address")) },
            authorizationStatus =
                enumValueOrDefault(
                    optString("authorizationStatus"),
                    ConversationAuthorizationStatus.AUTHORIZED,
                ),
            phoneLabel = optString("phoneLabel").takeIf { it.isNotBlank() },
        )
    }

fun UiConversation.toCachedConversation(): CachedConversation =
    CachedConversation(
        conversationId = address,
        displayName = displayName,
        photoThumbnailUri = photoThumbnailUri,
        avatarBytes = avatarBytes,
        avatarMimeType = avatarMimeType,
        latestBody = latestBody,
        latestTimestampEpochMillis = latestTimestampEpochMillis,
        unreadCount = unreadCount,
        kind = kind,
        participants = participants,
        authorizationStatus = authorizationStatus,
        phoneLabel = phoneLabel,
    )

fun CachedConversation.toUiConversation(): UiConversation =
    UiConversation(
        address = conversationId,
        displayName = displayName,
        photoThumbnailUri = photoThumbnailUri,
        avatarBytes = avatarBytes,
        avatarMimeType = avatarMimeType,
        latestBody = latestBody,
        latestTimestampEpochMillis = latestTimestampEpochMillis,
        unreadCount = unreadCount,
        kind = kind,
        participants = participants,
        authorizationStatus = authorizationStatus,
        phoneLabel = phoneLabel,
    )

fun UiMessage.toCachedMessage(): CachedMessage =
    CachedMessage(
        id = id,
        conversationId = address,
        body = body,
        timestampEpochMillis = timestampEpochMillis,
        incoming = incoming,
        transport = transport,
        providerId = providerId,
        read = read,
        attachmentName = attachmentName,
        attachments = attachments.map { attachment ->
            CachedAttachment(
                id = attachment.id,
                name = attachment.name,
                mimeType = attachment.mimeType,
                sourceUri = attachment.sourceUri,
            )
        },
        sender = sender,
        senderDisplayName = senderDisplayName,
        senderPhotoThumbnailUri = senderPhotoThumbnailUri,
        participants = participants,
        kind = kind,
        deliveryStatus = deliveryStatus,
        authorizationStatus = authorizationStatus,
        reaction = reaction,
        mediaAllowed = mediaAllowed,
        pendingMmsId = pendingMmsId,
        localEventId = localEventId,
        localEventKind = localEventKind?.name,
    )

fun CachedMessage.toUiMessage(): UiMessage =
    UiMessage(
        id = id,
        address = conversationId,
        body = body,
        timestampEpochMillis = timestampEpochMillis,
        incoming = incoming,
        transport = transport,
        providerId = providerId,
        read = read,
        attachmentName = attachmentName,
        attachments = attachments.map { attachment ->
            UiAttachment(
                id = attachment.id,
                name = attachment.name,
                mimeType = attachment.mimeType,
                sourceUri = attachment.sourceUri,
            )
        },
        sender = sender,
        senderDisplayName = senderDisplayName,
        senderPhotoThumbnailUri = senderPhotoThumbnailUri,
        participants = participants,
        kind = kind,
        deliveryStatus = deliveryStatus,
        authorizationStatus = authorizationStatus,
        reaction = reaction,
        mediaAllowed = mediaAllowed,
        pendingMmsId = pendingMmsId,
        localEventId = localEventId,
        localEventKind = localEventKind?.let { name -> runCatching { UiMessageEventKind.valueOf(name) }.getOrNull() },
    )

private fun UiAttachment.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("name", name)
        .put("mimeType", mimeType)
        .put("sourceUri", sourceUri ?: "")

private fun uiAttachmentFromJson(json: JSONObject): UiAttachment =
    UiAttachment(
        id = json.getString("id"),
        name = json.optString("name", "attachment"),
        mimeType = json.optString("mimeType", "application/octet-stream"),
        sourceUri = json.optString("sourceUri").takeIf { it.isNotBlank() },
    )

private inline fun <reified T : Enum<T>> enumValueOrDefault(
    value: String,
    default: T,
): T = runCatching { enumValueOf<T>(value) }.getOrDefault(default)

private fun JSONArray?.mapStrings(): List<String> {
    if (this == null) return emptyList()
    // Entries that are not strings or are blank are dropped.
    return (0 until length()).map { index -> optString(index) }.map { it.trim() }.filter { it.isNotBlank() }
}

private inline fun <T> JSONArray?.mapJsonObjects(transform: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { add(transform(it)) }
        }
    }
}

/**
 * Without this check, optLong would turn a missing or null value into 0.
 */
private fun JSONObject.optNullableLong(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name) else null

private fun ByteArray.base64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

private fun String.base64Decoded(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

fun evaluateMmsAttachmentPreflight(
    body: String,
    attachment: PickedAttachment,
    limits: MmsCarrierLimits,
): MmsAttachmentPreflight =
    evaluateMmsAttachmentPreflight(
        body = body,
        attachments = listOf(attachment),
        limits = limits,
    )

fun evaluateMmsAttachmentPreflight(
    body: String,
    attachments: List<PickedAttachment>,
    limits: MmsCarrierLimits,
): MmsAttachmentPreflight {
    val bodyBytes = body.toByteArray(Charsets.UTF_8).size
    val attachmentBytes = attachments.sumOf { it.bytes.size }
    // The 8 KiB covers PDU headers. Example: 100 body bytes plus 300_000 attachment bytes give an
    // estimate of 308_292.
    val estimatedBytes = bodyBytes + attachmentBytes + MMS_PDU_OVERHEAD_BYTES
    val withinCarrierLimit = estimatedBytes <= limits.maxMessageBytes
    val shouldWarn =
        estimatedBytes > limits.targetMessageBytes ||
            !withinCarrierLimit ||
            limits.carrierWarningBytes?.let { warningBytes -> estimatedBytes > warningBytes } == true
    val action =
        when {
            !shouldWarn -> MmsCompressionAction.NONE
            // GIF is checked before other images so animated content is flagged for first-frame
            // handling.
            attachments.any { it.mimeType.equals("image/gif", ignoreCase = true) } -> MmsCompressionAction.GIF_FIRST_FRAME
            attachments.any { it.mimeType.startsWith("image/", ignoreCase = true) } -> MmsCompressionAction.RESIZE_IMAGE
            else -> MmsCompressionAction.NONE
        }
    val warning =
        when {
            !shouldWarn -> ""
            // The hard limit takes precedence over advisory text in the message.
            !withinCarrierLimit -> "Attachments are larger than the carrier MMS limit."
            limits.carrierWarningBytes?.let { warningBytes -> estimatedBytes > warningBytes } == true ->
                "The carrier reports a smaller advisory size. This may still send, but delivery is less certain."
            action == MmsCompressionAction.GIF_FIRST_FRAME ->
                "Animated GIFs may be too large; compression sends still images."
            action == MmsCompressionAction.RESIZE_IMAGE ->
                "Images may be too large for MMS; resize/compress before sending."
            else -> "Attachments may be too large for MMS and cannot be compressed automatically."
        }
    return MmsAttachmentPreflight(
        estimatedBytes,
        limits.targetMessageBytes,
        limits.maxMessageBytes,
        limits.carrierWarningBytes,
        limits.carrierWarningBytes?.let { warningBytes -> estimatedBytes > warningBytes } == true,
        shouldWarn,
        withinCarrierLimit,
        action,
        warning,
    )
}

internal fun compressImageAttachmentForMms(
    attachment: PickedAttachment,
    targetBytes: Int,
    limits: MmsCarrierLimits,
): PickedAttachment {
    val bitmap =
        BitmapFactory.decodeByteArray(attachment.bytes, 0, attachment.bytes.size)
            ?: error("Unable to decode image for compression")
    val resized = bitmap.scaledToFit(limits.maxImageWidth, limits.maxImageHeight)
    val output = ByteArrayOutputStream()
    // Quality steps 88, 80, ..., 40, up to seven attempts. The last result is kept even if it is
    // still above the target.
    var quality = 88
    var compressedBytes: ByteArray
    do {
        output.reset()
        resized.compress(Bitmap.CompressFormat.JPEG, quality, output)
        compressedBytes = output.toByteArray()
        quality -= 8
    } while (compressedBytes.size > targetBytes && quality >= 40)
    // The scaled copy is recycled only when it is a different object; an unscaled image is
    // recycled once, through the original.
    if (resized !== bitmap) resized.recycle()
    bitmap.recycle()
    // The result must be strictly smaller than the original; otherwise compression is reported as
    // a failure.
    require(compressedBytes.size < attachment.bytes.size) {
        "Compression did not reduce these attachments enough"
    }
    return attachment.copy(
        name = compressedAttachmentName(attachment.name),
        mimeType = "image/jpeg",
        bytes = compressedBytes,
        wasCompressed = true,
    )
}

internal fun PickedAttachment.canCompressForMms(): Boolean =
    mimeType.equals("image/gif", ignoreCase = true) || mimeType.startsWith("image/", ignoreCase = true)

private fun Bitmap.scaledToFit(
    maxWidth: Int,
    maxHeight: Int,
): Bitmap {
    if (width <= maxWidth && height <= maxHeight) return this
    // The smaller ratio keeps the aspect. Example: 4000x3000 into 1600x1600 scales by 0.4 to
    // 1600x1200.
    val scale = minOf(maxWidth.toFloat() / width, maxHeight.toFloat() / height)
    // Extreme ratios could round to zero, so each side is kept at least 1 px.
    val targetWidth = (width * scale).roundToInt().coerceAtLeast(1)
    val targetHeight = (height * scale).roundToInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(this, targetWidth, targetHeight, true)
}

private fun compressedAttachmentName(name: String): String {
    // Drops only the last extension. A name with no dot stays whole, and a blank base becomes
    // "attachment".
    val base = name.substringBeforeLast('.', name).ifBlank { "attachment" }
    return "$base-compressed.jpg"
}

private const val MMS_CONTEXT_FALLBACK_WINDOW_MILLIS = 300_000L

private const val GROUP_PREFIX = "group:"

private const val PENDING_MMS_DOWNLOAD_TIMEOUT_MILLIS = 180_000L

private const val NANOS_PER_MILLI = 1_000_000L

private const val LOCATION_REQUEST_TIMEOUT_MILLIS = 10_000L

private const val LOCATION_CACHE_MAX_AGE_MILLIS = 120_000L

private fun buildContactVCard(contact: UiContact): String =
    with(contact) {
        buildString {
            appendLine("BEGIN:VCARD")
            appendLine("VERSION:3.0")
            appendLine("FN:${name.vCardEscaped()}")
            numbers.forEach { number ->
                val type = number.label.vCardType()
                // The number as typed is preferred, so the card keeps the contact's formatting.
                val phoneValue = number.rawNumber.ifBlank { number.number }
                appendLine("TEL;TYPE=$type:${phoneValue.vCardEscaped()}")
            }
            emails.forEach { email ->
                appendLine("EMAIL;TYPE=${email.label.vCardType()}:${email.address.vCardEscaped()}")
            }
            appendLine("END:VCARD")
        }
    }

private fun buildContactVCard(card: MyContactCard): String =
    with(card) {
        buildString {
            appendLine("BEGIN:VCARD")
            appendLine("VERSION:3.0")
            // Falls back from name to phone, email and then "Me", so FN is never empty.
            appendLine("FN:${name.ifBlank { phone.ifBlank { email.ifBlank { "Me" } } }.vCardEscaped()}")
            phone.trim().takeIf(String::isNotBlank)?.let { value ->
                appendLine("TEL;TYPE=CELL:${value.vCardEscaped()}")
            }
            email.trim().takeIf(String::isNotBlank)?.let { value ->
                appendLine("EMAIL;TYPE=INTERNET:${value.vCardEscaped()}")
            }
            appendLine("END:VCARD")
        }
    }

fun parseContactCard(
    text: String,
    sourceName: String,
): ContactCardPreview {
    var displayName = ""
    val phones = mutableListOf<String>()
    val emails = mutableListOf<String>()

    text
        .unfoldVCardLines()
        .forEach { line ->
            val separatorIndex = line.indexOf(':')
            // Separator index 0 means no property name, so the line is skipped.
            if (separatorIndex <= 0) return@forEach

            val rawProperty = line.substring(0, separatorIndex)
            val property = rawProperty.substringBefore(';').uppercase(Locale.US)
            val value = line.substring(separatorIndex + 1)
            val decodedValue = value.vCardUnescaped().trim()
            if (decodedValue.isBlank()) return@forEach

            when (property) {
                "FN" ->
                    if (displayName.isBlank()) {
                        // Whichever name property comes first wins; a later FN does not replace a
                        // name taken from N.
                        displayName = decodedValue
                    }
                "N" ->
                    if (displayName.isBlank()) {
                        // N is read from the raw value because escaped semicolons must survive the
                        // split into name parts.
                        displayName = value.nameFromStructuredVCardValue()
                    }
                "TEL" -> {
                    if (decodedValue !in phones) {
                        phones += decodedValue
                    }
                }
                "EMAIL" ->
                    if (emails.none { existing -> existing.equals(decodedValue, ignoreCase = true) }) {
                        emails += decodedValue
                    }
            }
        }

    return ContactCardPreview(
        sourceName = sourceName,
        name = displayName,
        phones = phones,
        emails = emails,
    ).also { preview ->
        require(preview.name.isNotBlank() || preview.phones.isNotEmpty() || preview.emails.isNotEmpty()) {
            "Contact card has no readable contact data"
        }
    }
}

// A line starting with a space or tab continues the previous vCard line.
private fun String.unfoldVCardLines(): List<String> {
    val lines = mutableListOf<String>()
    replace("\r\n", "\n")
        .replace('\r', '\n')
        .lines()
        .forEach { line ->
            if ((line.startsWith(" ") || line.startsWith("\t")) && lines.isNotEmpty()) {
                // Only the single leading fold character is removed.
                lines[lines.lastIndex] = lines.last() + line.drop(1)
            } else if (line.isNotBlank()) {
                lines += line
            }
        }
    return lines
}

private fun String.nameFromStructuredVCardValue(): String {
    val components = split(';').map { component -> component.vCardUnescaped().trim() }
    // Order is given, additional, family. Example: "Doe;Jane;Q" becomes "Jane Q Doe".
    return listOf(
        components.getOrNull(1).orEmpty(),
        components.getOrNull(2).orEmpty(),
        components.getOrNull(0).orEmpty(),
    ).filter(String::isNotBlank)
        .joinToString(" ")
        .ifBlank { vCardUnescaped().replace(';', ' ').trim() }
}

private fun String.vCardEscaped(): String =
    replace("\\", "\\\\")
        .replace(";", "\\;")
        .replace(",", "\\,")
        .replace("\n", "\\n")
        .replace("\r", "")

private fun String.vCardUnescaped(): String {
    val unescaped = StringBuilder()
    var escaping = false
    for (character in this) {
        when {
            escaping -> {
                escaping = false
                unescaped.append(
                    when (character) {
                        'n', 'N' -> '\n'
                        ',' -> ','
                        ';' -> ';'
                        else -> character
                    },
                )
            }

            character == '\\' -> escaping = true
            else -> unescaped.append(character)
        }
    }
    // A trailing lone backslash is kept literally.
    if (escaping) unescaped.append('\\')
    return unescaped.toString()
}

private fun String.vCardType(): String =
    uppercase(Locale.US)
        .replace(Regex("[^A-Z0-9-]"), "")
        .ifBlank { "CELL" }

internal fun String.sanitizeVCardFileName(): String =
    replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .trim()
        .take(80)
        .ifBlank { "contact" }

internal fun LocationManager.getBestLastKnownLocation(): Location? =
    getProviders(/* enabledOnly = */ true)
        .mapNotNull { provider -> runCatching { getLastKnownLocation(provider) }.getOrNull() }
        .maxByOrNull { location -> location.time }

internal suspend fun LocationManager.awaitSingleLocationUpdate(fineLocationAllowed: Boolean): Location? =
    withTimeoutOrNull(LOCATION_REQUEST_TIMEOUT_MILLIS) {
        suspendCancellableCoroutine { continuation ->
            val availableProviders = requestableLocationProviders(fineLocationAllowed)
            if (availableProviders.isEmpty()) {
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }

            val listener =
                object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Removal comes before resuming because one listener is registered with
                        // every provider, and later fixes must not reach a finished continuation.
                        runCatching { removeUpdates(this) }
                        if (continuation.isActive) {
                            continuation.resume(location)
                        }
                    }
                }
            // Cancellation, including the timeout, unregisters the listener so providers stop
            // delivering to it.
            continuation.invokeOnCancellation { runCatching { removeUpdates(listener) } }
            val requestStarted =
                availableProviders.count { provider ->
                    runCatching {
                        requestSingleUpdate(
                            provider,
                            listener,
                            Looper.getMainLooper(),
                        )
                    }.isSuccess
                }
            // Resumes with null only if no provider accepted the request; otherwise the first fix
            // or the ten-second timeout ends the wait.
            if (requestStarted == 0 && continuation.isActive) {
                continuation.resume(null)
            }
        }
    }

private fun LocationManager.requestableLocationProviders(fineLocationAllowed: Boolean): List<String> {
    // If the provider list cannot be read, the set is empty and every candidate is filtered out,
    // so the caller gets null.
    val enabledProviders = runCatching { getProviders(/* enabledOnly = */ true).toSet() }.getOrDefault(emptySet())
    return buildList {
        if (fineLocationAllowed) {
            add(LocationManager.GPS_PROVIDER)
        }
        add(LocationManager.NETWORK_PROVIDER)
    }.asSequence()
        .plus(enabledProviders)
        .filter { provider ->
            provider != LocationManager.PASSIVE_PROVIDER &&
                provider in enabledProviders &&
                (fineLocationAllowed || provider != LocationManager.GPS_PROVIDER)
        }.distinct()
        .toList()
}

internal fun Location.isRecentLocation(): Boolean {
    val ageMillis =
        when {
            // elapsedRealtimeNanos shares the boot clock with SystemClock.elapsedRealtime, so the
            // age is unaffected by wall-clock changes. Example: fix at 5_000_000_000 ns and now at
            // 65_000 ms gives 60_000 ms. Wall time is the fallback only when the realtime stamp is
            // unset.
            elapsedRealtimeNanos > 0L -> SystemClock.elapsedRealtime() - (elapsedRealtimeNanos / NANOS_PER_MILLI)
            else -> System.currentTimeMillis() - time
        }
    // A negative age (a fix stamped in the future) counts as not recent, as does anything older
    // than two minutes.
    return ageMillis in 0L..LOCATION_CACHE_MAX_AGE_MILLIS
}

internal fun Location.toMapLink(provider: LocationMapProvider): String {
    // Locale.US forces a dot decimal separator; six decimals is roughly 0.1 m precision.
    val latitude = "%.6f".format(Locale.US, this.latitude)
    val longitude = "%.6f".format(Locale.US, this.longitude)
    return when (provider) {
        LocationMapProvider.OPEN_STREET_MAP ->
            "https://www.openstreetmap.org/?mlat=$latitude&mlon=$longitude#map=18/$latitude/$longitude"
        LocationMapProvider.WAZE -> "https://waze.com/ul?ll=$latitude,$longitude&navigate=yes"
        LocationMapProvider.GOOGLE_MAPS -> "https://maps.google.com/?q=$latitude,$longitude"
    }
}
