package net.galdavo.greywall.data

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.ConversationBackground
import net.galdavo.greywall.core.storage.ConversationBackgroundKind
import net.galdavo.greywall.core.storage.CustomThemeProfile
import net.galdavo.greywall.core.storage.CustomThemeProfileBackground
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.mms.MmsDiagnosticsStore
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.mms.MmsTransport
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.receive.IncomingMessageRouter

class GreywallController {
    private lateinit var appContext: Context
    private lateinit var store: GreywallStore
    private lateinit var telephony: TelephonyRepository
    private lateinit var mmsTransport: MmsTransport
    private lateinit var contacts: ContactResolver

    private fun applyCustomThemeProfileBackgrounds(profile: CustomThemeProfile) {
        // If several backgrounds share a target, associateBy keeps the last one.
        val backgroundByTarget = profile.backgrounds.associateBy { it.target }
        // Every known target is written. A target with no saved background is reset to BLANK, so a
        // previous profile's background never carries over.
        PROFILE_BACKGROUND_TARGETS.forEach { target ->
            store.upsertConversationBackground(
                backgroundByTarget[target]?.toConversationBackground(target)
                    ?: ConversationBackground(target = target, kind = ConversationBackgroundKind.BLANK)
            )
        }
    }

    /**
     * Colour and image fields are kept only for the matching kind, so stale data from another kind
     * is dropped. Alpha is clamped to the range 0 to 1.
     */
    private fun ConversationBackground.toCustomThemeProfileBackground(target: String): CustomThemeProfileBackground =
        CustomThemeProfileBackground(
            target = target,
            kind = kind,
            colorHex = colorHex.takeIf { kind == ConversationBackgroundKind.COLOR },
            imageBytes = imageBytes.takeIf { kind == ConversationBackgroundKind.IMAGE },
            imageMimeType = imageMimeType.takeIf { kind == ConversationBackgroundKind.IMAGE },
            imageAlpha = imageAlpha.coerceIn(0f, 1f)
        )

    private fun CustomThemeProfileBackground.toConversationBackground(target: String): ConversationBackground =
        ConversationBackground(
            target = target,
            kind = kind,
            colorHex = colorHex.takeIf { kind == ConversationBackgroundKind.COLOR },
            imageBytes = imageBytes.takeIf { kind == ConversationBackgroundKind.IMAGE },
            imageMimeType = imageMimeType.takeIf { kind == ConversationBackgroundKind.IMAGE },
            imageAlpha = imageAlpha.coerceIn(0f, 1f),
            updatedAtEpochMillis = System.currentTimeMillis()
        )

    private fun CustomThemeProfile.toUiCustomThemeProfile(): UiCustomThemeProfile =
        UiCustomThemeProfile(
            id = id,
            name = name,
            dark = dark,
            palette = decodeCustomThemePalette(paletteJson),
            font = font,
            fontSize = fontSize,
            fontScale = fontScale,
            crtEffects = crtEffects,
            crtMovingScanline = crtMovingScanline,
            crtMovingScanlineSpeed = crtMovingScanlineSpeed,
            crtMovingScanlineAlpha = crtMovingScanlineAlpha,
            backgrounds = backgrounds.map { it.toUiCustomThemeProfileBackground() },
            createdAtEpochMillis = createdAtEpochMillis,
            updatedAtEpochMillis = updatedAtEpochMillis
        )

    private fun CustomThemeProfileBackground.toUiCustomThemeProfileBackground(): UiCustomThemeProfileBackground =
        UiCustomThemeProfileBackground(
            target = target,
            background = UiConversationBackground(
                kind = kind,
                colorHex = colorHex.takeIf { kind == ConversationBackgroundKind.COLOR },
                imageBytes = imageBytes.takeIf { kind == ConversationBackgroundKind.IMAGE },
                imageMimeType = imageMimeType.takeIf { kind == ConversationBackgroundKind.IMAGE },
                imageAlpha = imageAlpha.coerceIn(0f, 1f)
            )
        )

    private fun validateAvatarImage(bytes: ByteArray, maxBytes: Int) {
        // Rejects both empty input and input larger than maxBytes. The message text assumes
        // maxBytes is 2 MiB.
        require(bytes.isNotEmpty() && bytes.size <= maxBytes) { "Avatar image exceeds 2 MiB" }
        // decodeByteArray returns null for data it cannot decode, which is reported here as an
        // error.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("Unable to decode avatar image")
        require(bitmap.width > 0 && bitmap.height > 0) { "Unable to decode avatar image" }
    }

    fun mmsDiagnosticsReport(): String =
        MmsDiagnosticsStore(appContext).exportText(telephony.mmsDiagnosticsSnapshot())

    fun clearMmsDiagnostics() {
        MmsDiagnosticsStore(appContext).clear()
    }

    fun preflightMmsAttachment(body: String, attachment: PickedAttachment): MmsAttachmentPreflight =
        preflightMmsAttachments(body, listOf(attachment))

    fun preflightMmsAttachments(
        body: String,
        attachments: List<PickedAttachment>
    ): MmsAttachmentPreflight = evaluateMmsAttachmentPreflight(body, attachments, mmsCarrierLimits())

    fun compressAttachmentForMms(attachment: PickedAttachment, body: String = ""): PickedAttachment =
        compressAttachmentsForMms(listOf(attachment), body).single()

    fun compressAttachmentsForMms(
        attachments: List<PickedAttachment>,
        body: String = ""
    ): List<PickedAttachment> {
        // Fails fast when preflight offers no compression route, so callers never get back a list
        // that would still exceed the carrier limit.
        require(evaluateMmsAttachmentPreflight(body, attachments, mmsCarrierLimits()).compressionAction != MmsCompressionAction.NONE) {
            "These attachments cannot be compressed automatically"
        }
        val limits = mmsCarrierLimits()
        // Floored at 1 so the division below never divides by zero. In that case the preflight
        // check above has already passed, and every attachment is returned unchanged anyway.
        val compressCount = attachments.count { it.canCompressForMms() }.coerceAtLeast(1)
        val nonCompressBytes = attachments
            .filterNot { it.canCompressForMms() }
            .sumOf { it.bytes.size }
        // Leave room for the text, message overhead and the attachments that are sent unchanged.
        val totalTarget = limits.targetMessageBytes - body.toByteArray(Charsets.UTF_8).size - 8_192 - nonCompressBytes
        // Worked example: with a 300 KiB target, a 10 KiB body and no unchanged attachments, the
        // total is 307200 - 10240 - 8192 = 288768 bytes, so two compressible images get 144384
        // bytes each. Both the total and the per-image share are floored at 96 KiB, so an
        // oversized body or large unchanged files never yield a zero or negative target.
        val perAttachmentTarget = (totalTarget.coerceAtLeast(96 * 1024) / compressCount).coerceAtLeast(96 * 1024)
        return attachments.map { attachment ->
            if (attachment.canCompressForMms()) {
                compressImageAttachmentForMms(attachment, perAttachmentTarget, limits)
            } else {
                attachment
            }
        }
    }

    private fun requireMmsAttachmentWithinCarrierLimit(
        body: String,
        attachment: PickedAttachment
    ) {
        requireMmsAttachmentsWithinCarrierLimit(body, listOf(attachment))
    }

    private fun requireMmsAttachmentsWithinCarrierLimit(
        body: String,
        attachments: List<PickedAttachment>
    ) {
        // The carrier limits are read again on each call rather than cached.
        val preflight = evaluateMmsAttachmentPreflight(body, attachments, mmsCarrierLimits())
        require(preflight.originalAllowed) {
            preflight.warning.ifBlank { "Attachments are larger than the carrier MMS limit." }
        }
    }

    fun saveAttachment(attachment: UiAttachment, destination: Uri): Boolean {
        attachment.bytes?.let { bytes ->
            appContext.contentResolver.openOutputStream(destination)?.use { output ->
                output.write(bytes)
                // Returns as soon as the in-memory bytes are written. If the output stream cannot
                // be opened, it falls back to copying from the source URI.
                return true
            }
        }
        return attachment.sourceUri?.let { sourceUri ->
            telephony.copyAttachment(sourceUri, destination)
        } ?: false
    }

    fun contactCardPreview(attachment: UiAttachment): ContactCardPreview {
        require(isContactCardAttachment(attachment)) { "Attachment is not a contact card" }
        val bytes = attachmentBytes(attachment) ?: error("Unable to read contact card")
        return parseContactCard(String(bytes, Charsets.UTF_8), attachment.name)
    }

    fun addContactCard(card: ContactCardPreview): Long =
        contacts.addContact(
            displayName = card.displayName,
            phoneNumbers = card.phones,
            emails = card.emails,
            defaultRegion = defaultRegion()
        )

    fun deleteMessage(message: UiMessage): Boolean {
        // Local conversation events carry no reaction, so they return right away.
        message.localEventId?.let { eventId ->
            return store.deleteConversationEvent(eventId)
        }
        // A pending MMS lives only in the local store, so it is deleted there and never in the
        // provider. A provider message counts as deleted only when at least one row was removed.
        val deleted = message.pendingMmsId?.let { pendingMmsId ->
            store.deletePendingMms(pendingMmsId)
        } ?: message.providerId?.let { providerId ->
            telephony.deleteMessage(providerId, message.transport).also { deletedRows ->
                if (deletedRows > 0 && message.transport == TransportKind.MMS) {
                    // Locally cached MMS media is dropped only after the provider row is really
                    // gone, so a failed delete keeps the media the message still points to.
                    store.deleteLocalMmsMedia(providerId)
                }
            } > 0
        } ?: false
        // The reaction is cleared only on a successful delete, so a failed delete leaves the
        // message as it was.
        if (deleted) store.setMessageReaction(message.id, null)
        return deleted
    }

    fun retryPendingMms(message: UiMessage): Boolean {
        val pendingId = message.pendingMmsId ?: return false
        val pending = store.getPendingMms(pendingId) ?: return false
        // The status is marked DOWNLOADING before the attempt starts. Any exception below flips it
        // to FAILED with the error text, so the entry never stays stuck in DOWNLOADING after a
        // failed start.
        store.updatePendingMmsStatus(pendingId, PendingMmsStatus.DOWNLOADING, null)
        val result = runCatching {
            val payload = pending.retrievedPayload
            // An already retrieved payload is routed straight away without touching the network.
            // Otherwise the stored notification is parsed again and the download is restarted.
            if (payload != null) {
                IncomingMessageRouter(appContext).routeDownloadedMms(
                    sender = pending.sender,
                    pduBytes = payload,
                    timestampMillis = pending.receivedAtEpochMillis,
                    pendingMmsId = pendingId,
                    providerMmsId = pending.providerMmsId ?: 0L
                )
            } else {
                val notification = MmsPduCodec.parseNotification(pending.rawPayload)
                mmsTransport.download(
                    notification = notification,
                    rawPayload = pending.rawPayload,
                    timestampMillis = pending.receivedAtEpochMillis,
                    subscriptionId = pending.subscriptionId,
                    pendingMmsId = pendingId,
                    providerMmsId = pending.providerMmsId ?: 0L
                )
            }
        }
        result.onFailure { error ->
            store.updatePendingMmsStatus(
                pendingId,
                PendingMmsStatus.FAILED,
                "MMS download could not start: ${error.message ?: "carrier error"}"
            )
            return false
        }
        return true
    }

    fun outgoingMmsRetryContent(message: UiMessage): MmsRetryContent? {
        if (message.incoming || message.transport != TransportKind.MMS) return null
        val attachments = message.attachments.map { pickedAttachmentForRetry(it) }
        // The placeholder body "MMS attachment" is treated as no text, so a retry does not resend
        // it as a real message.
        val body = message.body?.takeUnless { it == "MMS attachment" }.orEmpty()
        // A retry is offered only when there is real text or at least one attachment to resend.
        if (body.isBlank() && attachments.isEmpty()) return null
        return MmsRetryContent(body = body, attachments = attachments)
    }

    private companion object {
        /**
         * The list is empty, so applying a profile writes no backgrounds.
         */
        val PROFILE_BACKGROUND_TARGETS = emptyList<String>()
    }
}
