package net.galdavo.greywall.data

import android.content.Context
import android.util.Log
import java.io.File
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import net.galdavo.greywall.core.storage.ConversationEventKind
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.recordStartupCacheConversationCache
import net.galdavo.greywall.recordStartupCacheEmpty
import net.galdavo.greywall.recordStartupCacheFullSnapshot

class GreywallController(
    private val appContext: Context,
    runtimeServices: GreywallRuntimeServices? = null
) {
    private val services = runtimeServices ?: GreywallRuntimeServices.create(appContext)
    private val settings = services.settings
    private val telephony = services.telephony
    private val notifications = services.notifications
    private val sms = services.sms
    private val mmsOutbox = services.mmsOutbox
    private val moshi = services.moshi
    private val store = services.store

    private fun loadMessages(
        contacts: List<UiContact>,
        numberRules: List<GreywallStore.NumberRuleEntry>
    ): List<UiMessage> {
        val defaultRegion = defaultRegion()
        val contactIndex = ContactIndex(contacts)
        // With duplicate addresses, associate keeps the last rule in list order.
        val rulesByAddress = numberRules.associate { it.address to it.rule }
        val localSelfNumbers = localPhoneNumbers(defaultRegion)
        // Each auxiliary source degrades to an empty list on failure so one broken table never
        // blanks the whole message list.
        val messageReactions = runCatching {
            store.listMessageSendStates()
        }.getOrElse {
            Log.w("GreywallMessages", "message send-state load failed; continuing with available messaging data", it)
            emptyList()
        }
        // Keyed by transport and provider id together, since an SMS and an MMS can share the same
        // provider id.
        val messageReactionByKey = messageReactions.associateBy { it.transport to it.providerId }
        val localMms = runCatching {
            store.listLocalMmsMedia()
        }.getOrElse {
            Log.w("GreywallMessages", "local MMS media load failed; continuing with available messaging data", it)
            emptyList()
        }
        val localMmsByProviderId = localMms.associateBy { it.providerId }
        val pendingMms = runCatching {
            store.listPendingMms()
        }.getOrElse {
            Log.w("GreywallMessages", "pending MMS load failed; continuing with available messaging data", it)
            emptyList()
        }
        val pendingProviderIds = pendingMms.mapNotNull { it.providerMmsId }.toSet()
        // Type 130 is an MMS notification; those already tracked as pending downloads are shown as placeholders instead.
        val telephonyMessages = runCatching {
            // Int.MAX_VALUE asks for the full history rather than a recent window.
            telephony.recentMessages(Int.MAX_VALUE)
        }.getOrElse {
            Log.w("GreywallMessages", "telephony history load failed; continuing with available messaging data", it)
            emptyList()
        }.filterNot {
            // Only MMS notifications whose provider id is already tracked as a pending download
            // are dropped, so a tracked id with any other message type still appears alongside its
            // placeholder.
            it.transport == TransportKind.MMS &&
                it.id in pendingProviderIds &&
                it.mmsMessageType == 130
        }
        val uiMessages = telephonyMessages
            .map { message ->
                val projection = conversationProjection(
                    transport = message.transport,
                    fallbackAddress = message.address,
                    sender = message.sender,
                    rawParticipants = message.participants,
                    incoming = message.incoming,
                    localPhones = localSelfNumbers,
                    region = defaultRegion
                )
                // Sender resolution order: explicit sender, then the first projected participant,
                // then the raw thread address, all normalized against the same default region so
                // rule and contact lookups use one key form.
                val senderAddress = message.sender?.let { PhoneNumberNormalizer.normalize(it, defaultRegion) }
                    ?: projection.participants.firstOrNull()
                    ?: PhoneNumberNormalizer.normalize(message.address, defaultRegion)
                val contact = contactIndex.contactForAddress(senderAddress)
                val rule = rulesByAddress[senderAddress]
                val reactionRecord = messageReactionByKey[message.transport to message.id]
                val localMedia = localMmsByProviderId[message.id]
                val importedAttachments = message.attachments.map {
                    UiAttachment(
                        id = it.id,
                        name = it.name,
                        mimeType = it.mimeType,
                        sourceUri = it.sourceUri
                    )
                }
                val fallbackIncomingAttachments = if (message.incoming && message.transport == TransportKind.MMS) {
                    localMmsAttachments(localMedia)
                } else {
                    emptyList()
                }
                val fallbackOutgoingAttachments = if (
                    !message.incoming &&
                    message.transport == TransportKind.MMS
                ) {
                    localOutgoingMmsAttachments(
                        providerMessageId = message.id,
                        sendState = reactionRecord,
                        outgoingDirectory = File(appContext.filesDir, "mms-outgoing")
                    )
                } else {
                    emptyList()
                }
                // Locally stored attachments win only when they hold more entries than the provider reported.
                val fallbackAttachments = when {
                    // When both local lists beat the provider count, the outgoing list is taken
                    // first; each is built only for its own direction, so in practice at most one
                    // is non-empty.
                    fallbackOutgoingAttachments.size > importedAttachments.size -> fallbackOutgoingAttachments
                    fallbackIncomingAttachments.size > importedAttachments.size -> fallbackIncomingAttachments
                    else -> emptyList()
                }
                // An empty fallback means the provider's attachment list is kept as is, including
                // when both are empty.
                val attachments = fallbackAttachments.ifEmpty { importedAttachments }
                UiMessage(
                    id = "${message.transport.name.lowercase()}:${message.id}",
                    conversationId = projection.id,
                    body = localMmsBody(message, reactionRecord, localMedia),
                    timestampEpochMillis = message.timestampEpochMillis,
                    incoming = message.incoming,
                    transport = message.transport,
                    providerMessageId = message.id,
                    read = message.read,
                    attachmentName = message.attachmentName ?: fallbackAttachments.firstOrNull()?.name,
                    attachments = attachments,
                    senderAddress = senderAddress,
                    senderName = contact?.name,
                    contactPhotoUri = contact?.resolvedPhotoThumbnailUri,
                    contactAvatarBytes = contact?.avatarBytes,
                    contactAvatarMimeType = contact?.avatarMimeType,
                    conversationParticipants = projection.participants,
                    conversationKind = projection.kind,
                    deliveryStatus = providerDeliveryStatus(message, reactionRecord),
                    authorizationStatus = authorizationStatus(projection, contactIndex, rulesByAddress),
                    allowedSender = contact != null || rule == GreywallStore.NumberRule.ALLOW
                )
            }
        // Pending downloads become placeholder rows with a "pending-mms:" id, so they never
        // collide with provider-backed ids.
        val pendingMessages = pendingMms.map { mms ->
            val contact = contactIndex.contactForAddress(mms.sender)
            UiMessage(
                id = "pending-mms:${mms.id}",
                conversationId = mms.conversationAddress,
                body = when (mms.status) {
                    // A blank stored body falls back to a fixed downloading label; a failed
                    // download shows its last error when one was recorded.
                    PendingMmsStatus.DOWNLOADING -> mms.body.ifBlank { "MMS downloading" }
                    PendingMmsStatus.FAILED -> mms.lastError ?: "MMS download failed"
                },
                timestampEpochMillis = mms.receivedAtEpochMillis,
                incoming = true,
                transport = TransportKind.MMS,
                providerMessageId = mms.providerMmsId,
                read = true,
                attachmentName = null,
                senderAddress = mms.sender,
                senderName = contact?.name,
                contactPhotoUri = contact?.resolvedPhotoThumbnailUri,
                contactAvatarBytes = contact?.avatarBytes,
                contactAvatarMimeType = contact?.avatarMimeType,
                conversationParticipants = mms.participants,
                conversationKind = mms.conversationKind,
                deliveryStatus = when (mms.status) {
                    PendingMmsStatus.DOWNLOADING -> MessageDeliveryStatus.DOWNLOADING
                    PendingMmsStatus.FAILED -> MessageDeliveryStatus.FAILED
                },
                authorizationStatus = authorizationStatus(
                    projection = ConversationProjection(mms.conversationAddress, mms.conversationKind, mms.participants),
                    contactIndex = contactIndex,
                    rulesByAddress = rulesByAddress
                ),
                allowedSender = true,
                pendingMmsId = mms.id
            )
        }
        // Unlike the other stores, a failure here is not caught and propagates out of
        // loadMessages.
        val eventMessages = store.listConversationEvents().map { event ->
            UiMessage(
                id = "event:${event.id}",
                conversationId = event.conversationId,
                body = event.body,
                timestampEpochMillis = event.timestampEpochMillis,
                incoming = false,
                transport = TransportKind.SMS,
                providerMessageId = null,
                read = true,
                senderAddress = event.targetAddress ?: event.conversationId,
                senderName = event.targetLabel,
                conversationParticipants = event.participants.ifEmpty { listOf(event.conversationId) },
                conversationKind = if (event.conversationId.startsWith("group:") || event.participants.size > 1) {
                    ConversationKind.GROUP
                } else {
                    ConversationKind.DIRECT
                },
                deliveryStatus = MessageDeliveryStatus.SENT,
                allowedSender = true,
                eventId = event.id,
                eventKind = when (event.kind) {
                    ConversationEventKind.CALL -> UiMessageEventKind.CALL
                }
            )
        }
        // Sorting is by timestamp only, newest first; sortedByDescending is stable, so equal
        // timestamps keep provider, pending, event order.
        return (uiMessages + pendingMessages + eventMessages).sortedByDescending { it.timestampEpochMillis }
    }

    fun messagingSnapshot(): MessagingSnapshot {
        // Reconciliation runs before loading so placeholders for MMS that have since downloaded
        // are cleared; a failure is logged and the snapshot is still built.
        runCatching {
            reconcileDownloadedMmsPlaceholders()
        }.onFailure {
            Log.w("GreywallMessages", "MMS placeholder reconciliation failed; continuing with available messaging data", it)
        }
        val contacts = loadContactsSafely()
        val numberRules = loadNumberRulesSafely()
        val reactionsByKey = runCatching {
            store.listMessageReactions()
        }.getOrElse {
            Log.w("GreywallMessages", "message reaction load failed; continuing with available messaging data", it)
            emptyList()
        }.associate { it.messageKey to it.emoji }
        val messages = loadMessages(contacts, numberRules).map { message ->
            message.copy(reaction = reactionsByKey[message.id])
        }
        val groupProfiles = runCatching {
            groupProfiles()
        }.getOrElse {
            Log.w("GreywallMessages", "group profile load failed; continuing with available messaging data", it)
            emptyList()
        }
        val conversations = buildConversations(messages, contacts, groupProfiles)
        val snapshot = MessagingSnapshot(
            messages = messages,
            conversations = conversations,
            contacts = contacts
        )
        // allowEmpty = false is passed so an empty live snapshot is not meant to replace an
        // existing cache.
        cacheMessagingSnapshot(snapshot, allowEmpty = false)
        return snapshot
    }

    /**
     * Returns a full snapshot when cached messages exist, a conversations-only snapshot when only
     * conversations are cached, and null when neither is; contacts are never part of the cached
     * result.
     */
    fun cachedMessagingSnapshot(): MessagingSnapshot? {
        val messages = runCatching {
            store.listCachedMessages().map { it.toUiMessage() }
        }.getOrElse {
            Log.w("GreywallMessages", "cached message load failed; continuing with available messaging data", it)
            emptyList()
        }
        val conversations = cachedConversations()
        if (messages.isNotEmpty()) {
            recordStartupCacheFullSnapshot(
                messageCount = messages.size,
                conversationCount = conversations.size
            )
            return MessagingSnapshot(
                messages = messages,
                conversations = conversations,
                contacts = emptyList()
            )
        }
        if (conversations.isNotEmpty()) {
            recordStartupCacheConversationCache(conversations.size)
            return MessagingSnapshot(
                messages = emptyList(),
                conversations = conversations,
                contacts = emptyList()
            )
        }
        recordStartupCacheEmpty()
        return null
    }
}
