package net.galdavo.greywall.data

import android.content.Context
import android.net.Uri
import android.telephony.SmsManager
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.io.File
import java.util.Locale
import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.GroupProfile
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.mms.MmsOutboundAttachment
import net.galdavo.greywall.telephony.provider.TelephonyRepository

// This file is an excerpt of GreywallController. It shows the last part of the class: outgoing MMS
// retry and marking, attachment reading, reactions, group profiles and avatars, country choices,
// carrier MMS limits and conversation authorization. Members used here but declared elsewhere:
//   fun contacts(): List<UiContact>
//   fun normalizeRecipient(address: String): String
//   fun sendDirect(address: String, body: String, attachments: List<PickedAttachment>, enforceMmsLimit: Boolean): SendResult
//   fun sendGroup(recipients: List<String>, body: String, attachments: List<PickedAttachment>, enforceMmsLimit: Boolean): SendResult
//   private fun validateAvatarImage(bytes: ByteArray, maxBytes: Int)
//   fun outgoingMmsRetryContent(message: UiMessage): MmsRetryContent?
class GreywallController(
    private val appContext: Context,
    private val store: GreywallStore,
    private val telephony: TelephonyRepository,
    private val contacts: ContactResolver,
    private val attachmentReader: AttachmentReader,
    private val backupService: GreywallBackupService,
) {
    fun retryOutgoingMms(message: UiMessage, enforceMmsLimit: Boolean): Boolean {
        // A null retry content means the message cannot be resent, and this returns false without
        // sending.
        val retryContent = outgoingMmsRetryContent(message) ?: return false
        val body = retryContent.body
        val attachments = retryContent.attachments

        return if (message.kind == ConversationKind.GROUP) {
            sendGroup(
                recipients = message.participants,
                body = body,
                attachments = attachments,
                enforceMmsLimit = enforceMmsLimit,
            ) is SendResult.Success
        } else {
            sendDirect(
                address = message.participants.firstOrNull() ?: message.address,
                body = body,
                attachments = attachments,
                enforceMmsLimit = enforceMmsLimit,
            ) is SendResult.Success
        }
    }

    fun markOutgoingMmsSent(message: UiMessage): Boolean {
        // Only outgoing MMS rows that have a provider id can be marked. The provider row is
        // updated before the pending send state is removed.
        if (message.incoming || message.transport != TransportKind.MMS) return false
        val providerId = message.providerId ?: return false

        telephony.markMmsSent(providerId)
        store.deleteMessageSendState(TransportKind.MMS, providerId)
        return true
    }

    private fun pickedAttachmentForRetry(attachment: UiAttachment): PickedAttachment {
        val bytes =
            attachmentBytes(attachment)
                ?: throw IllegalStateException("Unable to read MMS attachment")
        // The declared size is taken from the bytes actually read, not from any size stored on the
        // attachment.
        return PickedAttachment(attachment.name, attachment.mimeType, bytes, bytes.size)
    }

    private fun List<PickedAttachment>.toMmsOutboundAttachments(): List<MmsOutboundAttachment> {
        return mapIndexed { index, attachment ->
            MmsOutboundAttachment(
                filename = attachment.name.ifBlank { "attachment-${index + 1}" },
                contentType = attachment.mimeType.ifBlank { "application/octet-stream" },
                bytes = attachment.bytes,
            )
        }
    }

    private fun attachmentBytes(attachment: UiAttachment): ByteArray? {
        // Bytes already held in memory are used first; the source URI is read only when they are
        // absent.
        attachment.bytes?.let { return it }
        val sourceUri = attachment.sourceUri ?: return null
        val uri = Uri.parse(sourceUri)

        // Any read error, a missing file or an over-limit size becomes null instead of an
        // exception. Reads stop at 5 MiB (5 * 1024 * 1024 bytes).
        return runCatching {
            if (uri.scheme.equals("file", ignoreCase = true)) {
                File(uri.path.orEmpty())
                    .takeIf { it.exists() }
                    ?.inputStream()
                    ?.use { it.readBounded(5 * 1024 * 1024, "Attachment") }
            } else {
                appContext.contentResolver.openInputStream(uri)?.use { stream ->
                    stream.readBounded(5 * 1024 * 1024, "Attachment")
                }
            }
        }.getOrNull()
    }

    fun setMessageReaction(message: UiMessage, emoji: String?) {
        val existing = store.listMessageReactions().firstOrNull { it.messageKey == message.id }
        // Choosing the reaction that is already set clears it.
        val logicalEmoji = if (existing?.emoji == emoji) null else emoji
        store.setMessageReaction(message.id, logicalEmoji)

        // The reaction is stored locally before this; a failed carrier fallback send is swallowed
        // so it cannot undo or block the local change.
        runCatching {
            if (logicalEmoji != null) sendCarrierReactionFallback(message, logicalEmoji)
        }
    }

    private fun sendCarrierReactionFallback(message: UiMessage, emoji: String) {
        // The quoted target falls back to the attachment name, then to a fixed label, and is cut
        // to 120 characters.
        val target = message.body.takeIf { it.isNotBlank() } ?: message.attachmentName ?: "Attachment"
        val text = "Reacted $emoji to: \"${target.take(120)}\""
        if (message.kind == ConversationKind.GROUP) {
            sendGroup(message.participants, text, emptyList())
        } else {
            sendDirect(message.participants.firstOrNull() ?: message.address, text, emptyList())
        }
    }

    fun groupProfiles(): List<UiGroupProfile> = store.listGroupProfiles().map {
        UiGroupProfile(
            it.groupId,
            it.displayName,
            it.avatarBytes,
            it.avatarMimeType,
            it.updatedAtEpochMillis,
        )
    }

    fun setGroupName(groupId: String, displayName: String?) {
        val existing = store.groupProfile(groupId)
        store.upsertGroupProfile(
            GroupProfile(
                groupId = groupId,
                displayName = displayName?.trim()?.takeIf { it.isNotBlank() },
                avatarBytes = existing?.avatarBytes,
                avatarMimeType = existing?.avatarMimeType,
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
    }

    fun setGroupAvatar(groupId: String, uri: Uri) {
        val attachment = attachmentReader.read(uri, maxBytes = 2 * 1024 * 1024)
        // The MIME type is checked before the bytes are validated, so a non-image fails fast with
        // a user-facing message.
        require(attachment.mimeType.startsWith("image/", ignoreCase = true)) {
            "Choose an image file"
        }
        validateAvatarImage(attachment.bytes, maxBytes = 2 * 1024 * 1024)
        val existing = store.groupProfile(groupId)
        store.upsertGroupProfile(
            GroupProfile(
                groupId = groupId,
                displayName = existing?.displayName,
                avatarBytes = attachment.bytes,
                avatarMimeType = cleanImageMimeType(attachment.mimeType) ?: "image/*",
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
    }

    fun conversationWithMembers(
        conversation: UiConversation,
        participants: List<String>,
    ): UiConversation {
        // Normalizing before distinct merges different spellings of one number. The group id is
        // hashed from this cleaned list, so the same members always map to the same id and
        // profile.
        val cleaned = participants.map(::normalizeRecipient).distinct()
        // Fewer than two distinct members after cleanup throws IllegalArgumentException.
        require(cleaned.size >= 2) { "Groups need at least two members" }
        val groupId = "group:${hashConversation(cleaned)}"
        val profile = store.groupProfile(groupId)
        // Without a saved name, the group is labelled with its member addresses joined by commas.
        val displayName = profile?.displayName ?: cleaned.joinToString(", ")
        return conversation.copy(
            id = groupId,
            address = displayName,
            avatarBytes = profile?.avatarBytes,
            avatarMimeType = profile?.avatarMimeType,
            contactLookupKey = null,
            participants = cleaned,
            authorizationStatus = authorizationStatus(
                ConversationProjection(groupId, ConversationKind.GROUP, cleaned),
            ),
        )
    }

    fun writeBackup(destination: Uri): Boolean = backupService.writeBackup(destination)
    fun restoreBackup(source: Uri): String = backupService.restoreBackup(source)

    fun countryChoices(): List<CountryChoice> {
        val phoneUtil = PhoneNumberUtil.getInstance()
        return phoneUtil.supportedRegions.toList().sorted().map { region ->
            val label = Locale("", region).displayCountry.takeIf { it.isNotBlank() } ?: region
            CountryChoice(region, label, phoneUtil.getCountryCodeForRegion(region))
        }
    }

    private fun mmsCarrierLimits(): MmsCarrierLimits {
        // The carrier config lookup is wrapped because the SmsManager service or its config can be
        // missing or throw; any failure falls back to the defaults below.
        val config = runCatching {
            appContext.getSystemService(SmsManager::class.java).carrierConfigValues
        }.getOrNull()
        // A zero or negative carrier size counts as unset and falls back to 307200 bytes for both
        // send and download limits.
        val maxMessageSize = config?.getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE)
            ?.takeIf { it > 0 }
        // Only a carrier size from 1 up to 307200 bytes is reported, so a carrier value at or
        // above the default ceiling is used for the limits without being surfaced as a reported
        // limit.
        val reportedMessageLimit = maxMessageSize
            ?.takeIf { it in 1 until 307200 }
        return MmsCarrierLimits(
            sendLimitBytes = maxMessageSize ?: 307200,
            downloadLimitBytes = maxMessageSize ?: 307200,
            reportedMessageLimitBytes = reportedMessageLimit,
            maxImageWidth = (config?.getInt(SmsManager.MMS_CONFIG_MAX_IMAGE_WIDTH) ?: 0)
                .takeIf { it > 0 }
                ?.coerceAtMost(1280)
                ?: 1280,
            maxImageHeight = (config?.getInt(SmsManager.MMS_CONFIG_MAX_IMAGE_HEIGHT) ?: 0)
                .takeIf { it > 0 }
                ?.coerceAtMost(1280)
                ?: 1280,
        )
    }

    private fun authorizationStatus(projection: ConversationProjection): ConversationAuthorizationStatus {
        val contactIndex = ContactIndex(contacts())
        val rulesByAddress = store.listNumberRules().associate { it.address to it.rule }
        return authorizationStatus(projection, contactIndex, rulesByAddress)
    }

    private fun authorizationStatus(
        projection: ConversationProjection,
        contactIndex: ContactIndex,
        rulesByAddress: Map<String, GreywallStore.NumberRule>,
    ): ConversationAuthorizationStatus {
        // Direct conversations are always authorized; only group members are checked.
        if (projection.kind == ConversationKind.DIRECT) {
            return ConversationAuthorizationStatus.AUTHORIZED
        }

        // A single member who is neither explicitly allowed nor a known contact flags the whole
        // group, and the loop returns at the first such member.
        projection.participants.forEach { address ->
            val explicitAllow = rulesByAddress[address] == GreywallStore.NumberRule.ALLOW
            if (!explicitAllow && contactIndex.contactForAddress(address) == null) {
                return ConversationAuthorizationStatus.FLAGGED_UNKNOWN_MEMBERS
            }
        }
        return ConversationAuthorizationStatus.AUTHORIZED
    }

    private fun conversationProjection(
        transport: TransportKind,
        fallbackAddress: String,
        sender: String,
        rawParticipants: List<String>,
        incoming: Boolean,
        localPhones: Set<String>,
        region: String,
    ): ConversationProjection =
        projectConversation(
            transport = transport,
            fallbackAddress = fallbackAddress,
            sender = sender,
            rawParticipants = rawParticipants,
            incoming = incoming,
            localPhones = localPhones,
            region = region,
        )

    private companion object {
        val PROFILE_BACKGROUND_TARGETS = emptyList<String>()
    }

}
