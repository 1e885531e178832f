/*
 * Turns the device's SMS/MMS provider history, locally tracked MMS downloads, send states and call
 * events into one newest-first message list, groups it into conversations, and caches the result
 * so startup can show something before a fresh load. GreywallController is the single entry point
 * the UI calls: every method reads its stores again on each call and keeps no mutable state beyond
 * the stores and SharedPreferences it wraps. The same class handles contact avatars (local,
 * contact photo, Gravatar), themes and theme profiles, drafts, conversation backgrounds, sender
 * allow/block rules and sending, with carrier-size checks and JPEG compression for MMS. Top-level
 * functions hold the pure logic it relies on: conversation projection, delivery status, matching
 * pending MMS placeholders against downloaded provider rows, JSON and cache mapping, vCard
 * building and parsing, and single-shot location lookup.
 */
package net.galdavo.greywall.data

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.FilterMode
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.policy.PhoneNumberMatcher
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import net.galdavo.greywall.core.policy.RetentionPolicy
import net.galdavo.greywall.core.storage.AvatarSettingsStore
import net.galdavo.greywall.core.storage.AvatarSource
import net.galdavo.greywall.core.storage.CachedAttachment
import net.galdavo.greywall.core.storage.CachedConversation
import net.galdavo.greywall.core.storage.CachedMessage
import net.galdavo.greywall.core.storage.ContactAvatarSetting
import net.galdavo.greywall.core.storage.ConversationBackground
import net.galdavo.greywall.core.storage.ConversationBackgroundKind
import net.galdavo.greywall.core.storage.ConversationEvent
import net.galdavo.greywall.core.storage.ConversationEventKind
import net.galdavo.greywall.core.storage.ConversationTheme
import net.galdavo.greywall.core.storage.CustomThemeProfile
import net.galdavo.greywall.core.storage.CustomThemeProfileBackground
import net.galdavo.greywall.core.storage.FilterSettingsStore
import net.galdavo.greywall.core.storage.GravatarSyncStatus
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.GroupProfile
import net.galdavo.greywall.core.storage.LocalMmsMedia
import net.galdavo.greywall.core.storage.MessageSendState
import net.galdavo.greywall.core.storage.PendingMms
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.core.storage.RetentionSettingsStore
import net.galdavo.greywall.maintenance.RetentionCleanup
import net.galdavo.greywall.recordStartupCacheConversationCache
import net.galdavo.greywall.recordStartupCacheEmpty
import net.galdavo.greywall.recordStartupCacheFullSnapshot
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.mms.MmsDiagnosticsStore
import net.galdavo.greywall.telephony.mms.MmsOutboundAttachment
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.mms.MmsTransport
import net.galdavo.greywall.telephony.phone.PhoneRegionResolver
import net.galdavo.greywall.telephony.provider.TelephonyMessage
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.receive.IncomingMessageRouter
import net.galdavo.greywall.telephony.receive.MessageNotifier
import net.galdavo.greywall.telephony.receive.NotificationConversation
import net.galdavo.greywall.telephony.send.SmsTransport
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built from any Context plus an injectable Gravatar fetcher; all collaborators below are created
 * once per controller and share the application context. The class holds no mutable fields, so two
 * controllers on the same context see the same stored data.
 */
class GreywallController(
    context: Context,
    private val gravatarFetcher: GravatarFetcher = HttpGravatarFetcher(),
) {
    /**
     * Every collaborator gets the application context, so the controller never keeps the possibly
     * shorter-lived context it was constructed with.
     */
    private val appContext = context.applicationContext
    private val store = GreywallStore(appContext)
    private val telephony = TelephonyRepository(appContext)
    private val smsTransport = SmsTransport(appContext)
    private val mmsTransport = MmsTransport(appContext)
    private val messageNotifier = MessageNotifier(appContext)
    private val filterSettings = FilterSettingsStore(appContext)
    private val retentionSettings = RetentionSettingsStore(appContext)
    private val avatarSettings = AvatarSettingsStore(appContext)
    private val contacts = ContactResolver(appContext)
    private val attachmentReader = AttachmentReader(appContext)
    private val phoneRegion = PhoneRegionResolver(appContext)
    /**
     * Theme, contact-card, map-provider and notification keys are written to the same preferences
     * file that AvatarSettingsStore uses, so new keys here must not reuse a name that store
     * already writes.
     */
    private val appSettings = appContext.getSharedPreferences(AvatarSettingsStore.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Drafts live in their own file: each body is stored under "body:<conversationId>" and the set
     * of ids under KEY_DRAFT_IDS, and the two must be updated together.
     */
    private val drafts = appContext.getSharedPreferences("greywall_drafts", Context.MODE_PRIVATE)
    /**
     * The backup service receives the very same preference objects, so anything written through
     * appSettings or drafts is what it sees.
     */
    private val backupService = GreywallBackupService(
        context = appContext,
        appSettings = appSettings,
        drafts = drafts,
    )

    /**
     * Builds the full message list from scratch on every call; markRead, markConversationRead and
     * deleteConversations each call it again, so its cost is paid every time they run.
     */
    fun inbox(): List<UiMessage> {
        // A failed reconciliation must not block loading the inbox.
        runCatching { reconcileDownloadedMmsPlaceholders() }
            .onFailure { error ->
                Log.w(LOG_TAG, "MMS placeholder reconciliation failed; continuing with available messaging data", error)
            }
        // A contact or rule load failure degrades to an empty list, which makes every sender look
        // unknown: mediaAllowed turns false and group conversations become flagged.
        val contactList = loadContactsSafely()
        val senderRules = loadNumberRulesSafely()
        return loadMessages(contacts = contactList, numberRules = senderRules)
    }

    /**
     * Merges three sources into UiMessage rows: provider SMS/MMS, locally tracked pending MMS
     * downloads and local conversation events. Their ids get distinct prefixes ("sms:"/"mms:",
     * "pending-mms:", "event:"), which keeps them unique across sources and is the key reactions
     * are stored under.
     */
    private fun loadMessages(
        contacts: List<UiContact>,
        numberRules: List<GreywallStore.NumberRuleEntry>
    ): List<UiMessage> {
        val defaultRegion = defaultRegion()
        val contactIndex = ContactIndex(contacts)
        val rulesByAddress = numberRules.associate { it.address to it.rule }
        // The device's own numbers are handed to the projection so they are removed from
        // participant lists and do not turn a one-to-one MMS into a group.
        val localSelfNumbers = localPhoneNumbers(defaultRegion)
        val messageSendStates = runCatching {
            store.listMessageSendStates()
        }.getOrElse {
            Log.w(LOG_TAG, "message send-state load failed; continuing with available messaging data", it)
            emptyList()
        }
        // Keyed by transport and provider id together because SMS and MMS rows come from separate
        // provider tables whose ids can coincide.
        val sendStateByKey = messageSendStates.associateBy { it.transport to it.providerId }
        val localMms = runCatching {
            store.listLocalMmsMedia()
        }.getOrElse {
            Log.w(LOG_TAG, "local MMS media load failed; continuing with available messaging data", it)
            emptyList()
        }
        val localMmsByProviderId = localMms.associateBy { it.providerId }
        val pendingMms = runCatching {
            store.listPendingMms()
        }.getOrElse {
            Log.w(LOG_TAG, "pending MMS load failed; continuing with available messaging data", it)
            emptyList()
        }
        // Only placeholders that already know their provider row take part in the notification
        // filter below; placeholders without a provider id are simply added later as pending rows.
        val pendingProviderIds = pendingMms.mapNotNull { it.providerMmsId }.toSet()
        // Type 130 is an MMS notification; those already tracked as pending downloads are shown as placeholders instead.
        val telephonyMessages = runCatching {
            // Int.MAX_VALUE asks for the whole history; there is no paging here.
            telephony.recentMessages(Int.MAX_VALUE)
        }.getOrElse {
            Log.w(LOG_TAG, "telephony history load failed; continuing with available messaging data", it)
            emptyList()
        }.filterNot {
            it.transport == TransportKind.MMS &&
                it.id in pendingProviderIds &&
                it.mmsMessageType == MMS_MESSAGE_TYPE_NOTIFICATION_IND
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
                // The sender is the explicit sender if present, else the first projected
                // participant, else the normalized raw address; for an outgoing direct message
                // with no sender this yields the other party's number.
                val senderAddress = message.sender?.let { PhoneNumberNormalizer.normalize(it, defaultRegion) }
                    ?: projection.participants.firstOrNull()
                    ?: PhoneNumberNormalizer.normalize(message.address, defaultRegion)
                // Contact and rule are looked up by the sender, not the conversation id, so in a
                // group each row shows the member who wrote it.
                val contact = contactIndex.contactForAddress(senderAddress)
                val rule = rulesByAddress[senderAddress]
                val messageSendState = sendStateByKey[message.transport to message.id]
                val localMedia = localMmsByProviderId[message.id]
                val importedAttachments = message.attachments.map {
                    UiAttachment(
                        id = it.id,
                        name = it.name,
                        mimeType = it.mimeType,
                        sourceUri = it.sourceUri
                    )
                }
                // Stored incoming media is only considered for incoming MMS; outgoing MMS uses the
                // preview files or the send state instead.
                val fallbackIncomingAttachments = if (message.incoming && message.transport == TransportKind.MMS) {
                    localMmsAttachments(localMedia)
                } else {
                    emptyList()
                }
                val fallbackOutgoingAttachments = if (
                    !message.incoming &&
                    message.transport == TransportKind.MMS
                ) {
                    // Outgoing previews come from files named "outgoing-<providerId>-..." in the
                    // app's mms-outgoing directory, falling back to attachments held in the send
                    // state.
                    localOutgoingMmsAttachments(
                        providerId = message.id,
                        sendState = messageSendState,
                        directory = File(appContext.filesDir, OUTGOING_MMS_PREVIEW_DIRECTORY)
                    )
                } else {
                    emptyList()
                }
                // Locally stored attachments win only when they hold more entries than the provider reported.
                val fallbackAttachments = when {
                    fallbackOutgoingAttachments.size > importedAttachments.size -> fallbackOutgoingAttachments
                    fallbackIncomingAttachments.size > importedAttachments.size -> fallbackIncomingAttachments
                    else -> emptyList()
                }
                // Example: the provider reports one part and the preview directory holds two
                // files, so the two local files are used; with equal counts the provider's list is
                // kept.
                val attachments = fallbackAttachments.ifEmpty { importedAttachments }
                // The id is transport name in lower case plus provider id, e.g. "mms:42", and is
                // the key reactions and the cache use.
                UiMessage(
                    id = "${message.transport.name.lowercase()}:${message.id}",
                    address = projection.id,
                    body = localMmsBody(message, messageSendState, localMedia),
                    timestampEpochMillis = message.timestampEpochMillis,
                    incoming = message.incoming,
                    transport = message.transport,
                    providerId = message.id,
                    read = message.read,
                    attachmentName = message.attachmentName ?: fallbackAttachments.firstOrNull()?.name,
                    attachments = attachments,
                    sender = senderAddress,
                    senderDisplayName = contact?.name,
                    senderPhotoThumbnailUri = contact?.resolvedPhotoThumbnailUri,
                    senderAvatarBytes = contact?.avatarBytes,
                    senderAvatarMimeType = contact?.avatarMimeType,
                    participants = projection.participants,
                    kind = projection.kind,
                    deliveryStatus = providerDeliveryStatus(message, messageSendState),
                    authorizationStatus = authorizationStatus(projection, contactIndex, rulesByAddress),
                    mediaAllowed = contact != null || rule == GreywallStore.NumberRule.ALLOW
                )
            }
        // Placeholders are always incoming, marked read so they never add to unread counts, and
        // always allow media.
        val pendingMessages = pendingMms.map { mms ->
            val contact = contactIndex.contactForAddress(mms.sender)
            UiMessage(
                id = "pending-mms:${mms.id}",
                address = mms.conversationAddress,
                body = when (mms.status) {
                    PendingMmsStatus.DOWNLOADING -> mms.body.ifBlank { "MMS downloading" }
                    PendingMmsStatus.FAILED -> mms.lastError ?: "MMS download failed"
                },
                timestampEpochMillis = mms.receivedAtEpochMillis,
                incoming = true,
                transport = TransportKind.MMS,
                providerId = mms.providerMmsId,
                read = true,
                attachmentName = null,
                sender = mms.sender,
                senderDisplayName = contact?.name,
                senderPhotoThumbnailUri = contact?.resolvedPhotoThumbnailUri,
                senderAvatarBytes = contact?.avatarBytes,
                senderAvatarMimeType = contact?.avatarMimeType,
                participants = mms.participants,
                kind = mms.conversationKind,
                deliveryStatus = when (mms.status) {
                    PendingMmsStatus.DOWNLOADING -> MessageDeliveryStatus.DOWNLOADING
                    PendingMmsStatus.FAILED -> MessageDeliveryStatus.FAILED
                },
                authorizationStatus = authorizationStatus(
                    projection = ConversationProjection(mms.conversationAddress, mms.conversationKind, mms.participants),
                    contactIndex = contactIndex,
                    rulesByAddress = rulesByAddress
                ),
                mediaAllowed = true,
                pendingMmsId = mms.id
            )
        }
        // Unlike the loads above, this store call is not wrapped in runCatching, so a failure here
        // propagates out of loadMessages.
        val eventMessages = store.listConversationEvents().map { event ->
            UiMessage(
                id = "event:${event.id}",
                address = event.conversationId,
                body = event.body,
                timestampEpochMillis = event.timestampEpochMillis,
                incoming = false,
                transport = TransportKind.SMS,
                providerId = null,
                read = true,
                sender = event.targetAddress ?: event.conversationId,
                senderDisplayName = event.targetLabel,
                participants = event.participants.ifEmpty { listOf(event.conversationId) },
                kind = if (event.conversationId.startsWith(GROUP_PREFIX) || event.participants.size > 1) {
                    ConversationKind.GROUP
                } else {
                    ConversationKind.DIRECT
                },
                deliveryStatus = MessageDeliveryStatus.SENT,
                mediaAllowed = true,
                localEventId = event.id,
                localEventKind = when (event.kind) {
                    ConversationEventKind.CALL -> UiMessageEventKind.CALL
                }
            )
        }
        // Sorting is by timestamp only, newest first; sortedWith is stable, so equal
        // timestamps keep provider, pending, event order.
        return (uiMessages + pendingMessages + eventMessages).sortedWith(LoadMessagesTimestampComparator())
    }

    /**
     * Loads everything fresh, attaches stored reactions by message id, builds conversations with
     * group profiles, then writes the result to the cache; placeholder reconciliation runs here
     * and again inside nothing else, so loadMessages itself never reconciles.
     */
    fun messagingSnapshot(): MessagingSnapshot {
        runCatching {
            reconcileDownloadedMmsPlaceholders()
        }.onFailure {
            Log.w(LOG_TAG, "MMS placeholder reconciliation failed; continuing with available messaging data", it)
        }
        val contacts = loadContactsSafely()
        val numberRules = loadNumberRulesSafely()
        val reactionsByKey = runCatching {
            store.listMessageReactions()
        }.getOrElse {
            Log.w(LOG_TAG, "message reaction load failed; continuing with available messaging data", it)
            emptyList()
        }.associate { it.messageKey to it.emoji }
        val messages = loadMessages(contacts, numberRules).map { message ->
            message.copy(reaction = reactionsByKey[message.id])
        }
        val groupProfiles = runCatching {
            groupProfiles()
        }.getOrElse {
            Log.w(LOG_TAG, "group profile load failed; continuing with available messaging data", it)
            emptyList()
        }
        val conversations = buildConversations(messages, contacts, groupProfiles)
        val snapshot = MessagingSnapshot(
            messages = messages,
            conversations = conversations,
            contacts = contacts
        )
        // allowEmpty is false here, so a load that yields no conversation content (for example
        // after every source failed) leaves the previous cache untouched instead of wiping it.
        cacheMessagingSnapshot(snapshot, allowEmpty = false)
        return snapshot
    }

    /**
     * Reads the cache tables written by cacheMessagingSnapshot: messages plus conversations when
     * messages exist, conversations alone when only those exist, otherwise null. Contacts are
     * never cached, so the list is always empty here, and each outcome records a startup metric.
     */
    fun cachedMessagingSnapshot(): MessagingSnapshot? {
        val messages = runCatching {
            store.listCachedMessages().map { it.toUiMessage() }
        }.getOrElse {
            Log.w(LOG_TAG, "cached message load failed; continuing with available messaging data", it)
            emptyList()
        }
        val conversations = cachedConversations()
        if (messages.isNotEmpty()) {
            recordStartupCacheFullSnapshot(
                messages = messages.size,
                conversations = conversations.size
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

    private fun cachedFullMessagingSnapshot(): MessagingSnapshot? = runCatching { store.uiSnapshot(MESSAGING_SNAPSHOT_KEY)?.let { decodeMessagingSnapshot(it) } }.getOrNull()

    /**
     * Writes even an empty snapshot, which lets removing the last cached conversation clear the
     * cache.
     */
    internal fun saveMessagingSnapshotCache(snapshot: MessagingSnapshot) {
        cacheMessagingSnapshot(snapshot, allowEmpty = true)
    }

    @Suppress("CognitiveComplexMethod", "LongMethod", "NestedBlockDepth")
    private fun cacheMessagingSnapshot(snapshot: MessagingSnapshot, allowEmpty: Boolean) {
        if (!allowEmpty && !snapshot.hasConversationContent()) return
        runCatching {
            store.replaceCachedMessaging(snapshot.messages.map { it.toCachedMessage() }, snapshot.conversations.map { it.toCachedConversation() })
            store.deleteUiSnapshot(MESSAGING_SNAPSHOT_KEY)
        }.onFailure { Log.w(LOG_TAG, "messaging cache write failed; continuing with available messaging data", it) }
    }

    private fun encodeMessagingSnapshot(snapshot: MessagingSnapshot): JSONObject {
        return JSONObject()
            .put("messages", JSONArray().apply { snapshot.messages.take(500).forEach { put(it.toJson()) } })
            .put("conversations", JSONArray().apply { snapshot.conversations.take(250).forEach { put(it.toJson()) } })
    }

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

    private fun cachedConversations(): List<UiConversation> =
        runCatching { store.listCachedConversations().map { it.toUiConversation() } }
            .getOrElse {
                Log.w(LOG_TAG, "cached conversation load failed; continuing with available messaging data", it)
                emptyList()
            }

    /**
     * Catches any contact failure, including a missing permission, and returns an empty list so
     * message loading continues.
     */
    private fun loadContactsSafely(): List<UiContact> {
        return runCatching { contacts() }.getOrElse {
            Log.w(LOG_TAG, "contact load failed; continuing with available messaging data", it)
            emptyList()
        }
    }

    private fun loadNumberRulesSafely(): List<GreywallStore.NumberRuleEntry> {
        return runCatching { store.listNumberRules() }.getOrElse {
            Log.w(LOG_TAG, "sender-rule load failed; continuing with available messaging data", it)
            emptyList()
        }
    }

    private fun <T> runSafely(operation: String, fallback: T, block: () -> T): T {
        return runCatching(block).getOrElse {
            Log.w(LOG_TAG, "$operation failed; continuing with available messaging data", it)
            fallback
        }
    }

    private fun runSafely(operation: String, block: () -> Unit) {
        runCatching(block).onFailure { Log.w(LOG_TAG, "$operation failed; continuing with available messaging data", it) }
    }

    /**
     * Lists contacts for the current default region and resolves each one's avatar; this performs
     * one avatar-setting read per contact.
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
                resolvedPhotoThumbnailUri = resolved.photoThumbnailUri,
                avatarBytes = resolved.bytes,
                avatarMimeType = resolved.mimeType,
                avatarKey = key,
                avatarSource = resolved.source,
                avatarOverrideSource = setting?.overrideSource,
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

    /**
     * Passing null removes the override, so the global avatar priority list applies again.
     */
    fun setContactAvatarOverride(contact: UiContact, source: AvatarSource?) {
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: ContactAvatarSetting(contact.avatarKey)
        store.upsertContactAvatarSetting(
            setting.copy(overrideSource = source, updatedAtEpochMillis = System.currentTimeMillis()),
        )
    }

    fun setContactLocalAvatar(contact: UiContact, uri: Uri) {
        val attachment = attachmentReader.read(uri, MAX_CONTACT_AVATAR_BYTES)
        require(attachment.mimeType.startsWith("image/", ignoreCase = true)) { "Choose an image file" }
        validateAvatarImage(attachment.bytes, MAX_CONTACT_AVATAR_BYTES)
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: ContactAvatarSetting(contact.avatarKey)
        store.upsertContactAvatarSetting(
            setting.copy(
                localAvatarBytes = attachment.bytes,
                localAvatarMimeType = attachment.mimeType.cleanImageMimeType() ?: "image/*",
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Does nothing when no setting exists, since there is no local avatar to clear.
     */
    fun clearContactLocalAvatar(contact: UiContact) {
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: return
        store.upsertContactAvatarSetting(
            setting.copy(localAvatarBytes = null, localAvatarMimeType = null, updatedAtEpochMillis = System.currentTimeMillis()),
        )
    }

    /**
     * Resets the Gravatar fields to the never-synced state (status NEVER, timestamp 0) while
     * keeping the local avatar and override.
     */
    fun clearContactGravatar(contact: UiContact) {
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: return
        store.upsertContactAvatarSetting(
            setting.copy(
                gravatarAvatarBytes = null,
                gravatarAvatarMimeType = null,
                gravatarHash = null,
                gravatarStatus = GravatarSyncStatus.NEVER,
                gravatarUpdatedAtEpochMillis = 0L,
                updatedAtEpochMillis = System.currentTimeMillis(),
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
            // Counts emails actually tried, so a hit on the first of three reports 1.
            checked++
            val hash = gravatarHashForEmail(email.address)
            when (val result = gravatarFetcher.fetch(hash)) {
                is GravatarFetchResult.Found -> {
                    // An undecodable download throws here, which ends this contact's sync and,
                    // through syncGravatars, the whole batch.
                    validateAvatarImage(result.bytes, MAX_GRAVATAR_DOWNLOAD_BYTES)
                    val setting = store.contactAvatarSetting(contact.avatarKey) ?: ContactAvatarSetting(contact.avatarKey)
                    store.upsertContactAvatarSetting(
                        setting.copy(
                            gravatarAvatarBytes = result.bytes,
                            gravatarAvatarMimeType = result.mimeType.cleanImageMimeType() ?: "image/*",
                            gravatarHash = hash,
                            gravatarStatus = GravatarSyncStatus.FOUND,
                            gravatarUpdatedAtEpochMillis = System.currentTimeMillis(),
                            updatedAtEpochMillis = System.currentTimeMillis(),
                        ),
                    )
                    return GravatarSyncResult(GravatarSyncOutcome.FOUND, checked, "Gravatar downloaded")
                }
                GravatarFetchResult.NotFound -> Unit
                is GravatarFetchResult.Failure -> lastError = result.message
            }
        }
        val status = if (lastError == null) GravatarSyncStatus.NOT_FOUND else GravatarSyncStatus.ERROR
        // A failed lookup keeps the previously stored Gravatar; a clean miss clears it.
        val setting = store.contactAvatarSetting(contact.avatarKey) ?: ContactAvatarSetting(contact.avatarKey)
        store.upsertContactAvatarSetting(
            setting.copy(
                gravatarAvatarBytes = if (status == GravatarSyncStatus.NOT_FOUND) null else setting.gravatarAvatarBytes,
                gravatarAvatarMimeType = if (status == GravatarSyncStatus.NOT_FOUND) null else setting.gravatarAvatarMimeType,
                gravatarHash = if (status == GravatarSyncStatus.NOT_FOUND) matchedHash else setting.gravatarHash,
                gravatarStatus = status,
                gravatarUpdatedAtEpochMillis = System.currentTimeMillis(),
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
        return if (lastError == null) {
            GravatarSyncResult(GravatarSyncOutcome.NOT_FOUND, checked, "No Gravatar found")
        } else {
            GravatarSyncResult(GravatarSyncOutcome.ERROR, checked, lastError)
        }
    }

    /**
     * Syncs every contact one after another, making one fetch per email; skipped counts contacts
     * with no email.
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
        return GravatarSyncSummary(allContacts.size, checked, found, notFound, errors, skipped)
    }

    fun addContact(name: String, number: String): Long = contacts.addContact(name, number, defaultRegion())

    fun updateContact(contactId: Long, name: String, number: String?) {
        contacts.updateContact(contactId, name, number, defaultRegion())
    }

    fun newContactIntent(): Intent = contacts.newContactIntent()

    fun editContactIntent(contactId: Long, lookupKey: String?): Intent = contacts.editContactIntent(contactId, lookupKey)

    /**
     * Reads the chosen photo with a 2 MiB bound; a null stream becomes an IllegalStateException
     * from checkNotNull.
     */
    fun updateContactPhoto(contactId: Long, uri: Uri) {
        val bytes = appContext.contentResolver.openInputStream(uri)?.use { it.readBounded(MAX_CONTACT_PHOTO_BYTES, "Contact photo") }
        contacts.updateContactPhoto(contactId, checkNotNull(bytes) { "Unable to read contact photo" })
    }

    fun deleteContact(contactId: Long): Boolean = contacts.deleteContact(contactId)

    /**
     * Handles only SEND and SEND_MULTIPLE. Text and subject are trimmed, blanks dropped,
     * duplicates merged and joined with newlines, so text "hi" with subject "hi" yields "hi".
     * Every shared stream is read in full (5 MiB each) and a read failure throws out of this
     * method.
     */
    fun sharedContentFromIntent(intent: Intent): SharedComposeContent? {
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return null
        val text = listOfNotNull(
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
            intent.getStringExtra(Intent.EXTRA_SUBJECT),
        ).map { it.trim() }
            .filter(String::isNotBlank)
            .distinct()
            .joinToString(separator = "\n")
        val attachments = pickAttachments(sharedStreamUris(intent))
        if (text.isBlank() && attachments.isEmpty()) return null
        return SharedComposeContent(
            id = "share:${System.currentTimeMillis()}:${text.hashCode()}:${attachments.sumOf { it.bytes.size }}",
            body = text,
            attachments = attachments,
        )
    }

    /**
     * Collects uris from a single EXTRA_STREAM, a list EXTRA_STREAM and the clip data, since a
     * sender may fill any of them; distinct drops the same uri arriving through more than one
     * route.
     */
    private fun sharedStreamUris(intent: Intent): List<Uri> =
        buildList {
            (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let(::add)
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.forEach(::add)
            intent.clipData?.let { clip ->
                for (index in 0 until clip.itemCount) {
                    clip.getItemAt(index).uri?.let(::add)
                }
            }
        }.distinct()

    /**
     * Builds a vCard 3.0 text in UTF-8; the file name comes from the contact name, sanitized, with
     * "contact" when the name is blank.
     */
    fun contactCardAttachment(contact: UiContact): PickedAttachment {
        val bytes = buildContactVCard(contact).toByteArray(Charsets.UTF_8)
        return PickedAttachment(
            name = "${contact.name.ifBlank { "contact" }.sanitizeVCardFileName()}.vcf",
            mimeType = "text/vcard",
            bytes = bytes,
            originalSizeBytes = bytes.size,
        )
    }

    /**
     * A phone key that exists, even holding "", wins over detection, so clearing the phone in
     * settings stops the SIM number from reappearing; only a never-saved card falls back to the
     * first detected number.
     */
    fun myContactCard(): MyContactCard {
        val savedPhone = if (appSettings.contains(KEY_MY_CONTACT_CARD_PHONE)) {
            appSettings.getString(KEY_MY_CONTACT_CARD_PHONE, "").orEmpty()
        } else {
            detectedPhoneNumbers().firstOrNull().orEmpty()
        }
        return MyContactCard(
            name = appSettings.getString(KEY_MY_CONTACT_CARD_NAME, "").orEmpty(),
            phone = savedPhone,
            email = appSettings.getString(KEY_MY_CONTACT_CARD_EMAIL, "").orEmpty(),
        )
    }

    /**
     * Values are trimmed before storing, and all three keys are written, which marks the phone as
     * user-set from then on.
     */
    fun setMyContactCard(card: MyContactCard) {
        appSettings.edit()
            .putString(KEY_MY_CONTACT_CARD_NAME, card.name.trim())
            .putString(KEY_MY_CONTACT_CARD_PHONE, card.phone.trim())
            .putString(KEY_MY_CONTACT_CARD_EMAIL, card.email.trim())
            .apply()
    }

    /**
     * Throws IllegalArgumentException with a settings hint when the card has nothing worth
     * sending.
     */
    fun myContactCardAttachment(): PickedAttachment {
        val card = myContactCard()
        require(card.hasShareableContent) { "Add your contact card details in Settings before sending it" }
        val bytes = buildContactVCard(card).toByteArray(Charsets.UTF_8)
        return PickedAttachment(
            name = "${card.fileNameBase.sanitizeVCardFileName()}.vcf",
            mimeType = "text/vcard",
            bytes = bytes,
            originalSizeBytes = bytes.size,
        )
    }

    /**
     * Needs fine or coarse permission. A last-known position at most two minutes old is used
     * directly; otherwise the method waits up to ten seconds for one new position and throws
     * IllegalStateException when neither exists.
     */
    suspend fun currentLocationMapLink(): String {
        require(locationPermissionGranted()) { "Location permission is required" }
        val locationManager = appContext.getSystemService(LocationManager::class.java)!!
        // A recent last-known fix is used directly; otherwise wait for a fresh fix and fall back to the older one.
        val lastKnownLocation = locationManager.getBestLastKnownLocation()
        if (lastKnownLocation != null && lastKnownLocation.isRecentLocation()) {
            return lastKnownLocation.toMapLink(locationMapProvider())
        }
        // Fine permission is checked separately because GPS is requested only when it is granted;
        // a coarse-only grant uses network providers.
        val hasFineLocationPermission =
            appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return (locationManager.awaitSingleLocationUpdate(hasFineLocationPermission) ?: lastKnownLocation)
            ?.toMapLink(locationMapProvider())
            ?: error("Location is not available yet. Make sure device Location is on and try again.")
    }

    /**
     * Either location permission is enough to start; the precision then depends on which one is
     * granted.
     */
    fun locationPermissionGranted(): Boolean =
        appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Stores a call as a local conversation event under the conversation's address. The target is
     * normalized, falling back to the raw text when normalization is blank, and the body names the
     * label if one is given, else the number.
     */
    fun recordCallEvent(conversation: UiConversation, targetAddress: String, targetLabel: String? = null) {
        val normalizedTarget = PhoneNumberNormalizer.normalize(targetAddress, defaultRegion()).ifBlank { targetAddress }
        val displayTarget = targetLabel?.takeIf(String::isNotBlank) ?: normalizedTarget
        store.insertConversationEvent(
            ConversationEvent(
                conversationId = conversation.address,
                kind = ConversationEventKind.CALL,
                timestampEpochMillis = System.currentTimeMillis(),
                body = "Call placed to $displayTarget",
                targetAddress = normalizedTarget,
                targetLabel = targetLabel,
                participants = conversation.participants,
            ),
        )
    }

    fun richNotificationsPublic(): Boolean =
        appSettings.getBoolean(KEY_RICH_NOTIFICATIONS_PUBLIC, false)

    fun setRichNotificationsPublic(enabled: Boolean) {
        appSettings.edit().putBoolean(KEY_RICH_NOTIFICATIONS_PUBLIC, enabled).apply()
    }

    /**
     * An unknown or missing stored name falls back to OpenStreetMap.
     */
    fun locationMapProvider(): LocationMapProvider =
        appSettings.getString(KEY_LOCATION_MAP_PROVIDER, null)
            ?.let { value -> LocationMapProvider.entries.firstOrNull { it.name == value } }
            ?: LocationMapProvider.OPEN_STREET_MAP

    fun setLocationMapProvider(provider: LocationMapProvider) {
        appSettings.edit().putString(KEY_LOCATION_MAP_PROVIDER, provider.name).apply()
    }

    /**
     * Reconciles placeholders first so spam entries whose MMS already arrived are removed; unlike
     * inbox, a reconciliation failure here propagates.
     */
    fun spam(): List<SpamMessage> {
        reconcileDownloadedMmsPlaceholders()
        return store.listSpam()
    }

    /**
     * Marks an unread message in the provider, then for incoming messages reloads the
     * conversation: if unread messages remain the notification is refreshed, otherwise it is
     * cancelled. An unread message without a provider id leaves the method before notifications
     * are touched.
     */
    fun markRead(message: UiMessage) {
        val conversationAddress = canonicalAddress(message.address)
        if (!message.read) {
            val providerId = message.providerId ?: return
            telephony.markRead(providerId, message.transport)
        }
        if (message.incoming) {
            // The reload happens after the provider update, so the message just marked already
            // counts as read.
            val conversationMessages = inbox().filter { it.address == conversationAddress }
            val hasUnread = conversationMessages.any { it.incoming && !it.read }
            if (hasUnread) {
                messageNotifier.refreshIncomingIfActive(notificationConversation(conversationAddress, conversationMessages))
            } else {
                // Falling back to the message itself still cancels notifications keyed by its own
                // address and sender when the reload finds nothing.
                dismissIncomingNotifications(conversationAddress, conversationMessages.ifEmpty { listOf(message) })
            }
        }
    }

    /**
     * Marks every unread incoming row of the conversation that has a provider id, then cancels its
     * notifications without checking what remains.
     */
    fun markConversationRead(address: String) {
        val conversationAddress = canonicalAddress(address)
        val conversationMessages = inbox().filter { it.address == conversationAddress }
        conversationMessages
            .filter { it.incoming && !it.read }
            .forEach { message ->
                message.providerId?.let { telephony.markRead(it, message.transport) }
            }
        dismissIncomingNotifications(conversationAddress, conversationMessages)
    }

    /**
     * Group status comes from the id prefix or any group row; group participants are normalized,
     * blanks removed, deduplicated and sorted, while a direct conversation lists only its own
     * address.
     */
    private fun notificationConversation(
        conversationAddress: String,
        messages: List<UiMessage>,
    ): NotificationConversation {
        val isGroup = conversationAddress.startsWith(GROUP_PREFIX) || messages.any { it.kind == ConversationKind.GROUP }
        return NotificationConversation(
            address = conversationAddress,
            kind = if (isGroup) ConversationKind.GROUP else ConversationKind.DIRECT,
            participants = if (isGroup) {
                messages
                    .flatMap { it.participants }
                    .map { PhoneNumberNormalizer.normalize(it, defaultRegion()) }
                    .filter(String::isNotBlank)
                    .distinct()
                    .sorted()
            } else {
                listOf(conversationAddress)
            },
        )
    }

    /**
     * Cancels the conversation notification, then each per-sender notification under the
     * conversation id, its canonical form and every incoming row's address and sender; the linked
     * set sends each distinct key once.
     */
    private fun dismissIncomingNotifications(conversationAddress: String, messages: List<UiMessage>) {
        messageNotifier.cancelConversation(conversationAddress)
        val addresses = linkedSetOf(conversationAddress, canonicalAddress(conversationAddress))
        messages
            .filter { it.incoming }
            .forEach { message ->
                addresses += message.address
                addresses += message.sender
            }
        addresses
            .filter(String::isNotBlank)
            .forEach(messageNotifier::cancelIncoming)
    }

    /**
     * For each address it reloads the whole inbox, deletes provider rows (and stored MMS media for
     * deleted MMS rows), pending placeholders and call events, and clears reactions. Drafts and
     * cached entries for all addresses are removed afterwards. The return value sums provider
     * rows, pending rows and events deleted.
     */
    fun deleteConversations(addresses: Collection<String>): Int {
        var deleted = 0
        addresses.forEach { address ->
            val messages = inbox().filter { it.address == address }
            val providerTargets = providerDeletionTargets(messages, address)
            deleted += providerTargets.sumOf { target ->
                val deletedRows = telephony.deleteMessage(target.id, target.transport)
                if (deletedRows > 0 && target.transport == TransportKind.MMS) {
                    store.deleteLocalMmsMedia(target.id)
                }
                deletedRows
            }
            // Counts only placeholders whose deletion returned true.
            deleted += messages.mapNotNull { it.pendingMmsId }.distinct().count { store.deletePendingMms(it) }
            deleted += store.deleteConversationEvents(address)
            // Reactions are cleared for every row loaded for the address, whether or not its
            // deletion succeeded.
            messages.forEach { message -> store.setMessageReaction(message.id, null) }
        }
        clearDrafts(addresses.filter { it.isNotBlank() }.toSet())
        if (addresses.any { it.isNotBlank() }) {
            removeConversationsFromCachedSnapshot(addresses)
        }
        return deleted
    }

    fun filterMode(): FilterMode = filterSettings.read().mode
    fun temporaryOpenUntil(): Long? = filterSettings.read().temporarilyOpenUntilEpochMillis
    fun setFilterMode(mode: FilterMode) = filterSettings.setMode(mode)
    /**
     * The window ends at now plus the given duration in milliseconds.
     */
    fun temporarilyOpenFor(durationMillis: Long) = filterSettings.temporarilyOpenUntil(System.currentTimeMillis() + durationMillis)
    fun closeTemporaryOpen() = filterSettings.closeTemporaryOpen()
    fun spamRetentionDays(): Int = retentionSettings.spamRetentionDays()
    fun historyRetentionDays(): Int = retentionSettings.historyRetentionDays()
    fun spamRetentionOptions(): List<Int> = RetentionPolicy.SPAM_RETENTION_OPTIONS_DAYS
    fun historyRetentionOptions(): List<Int> = RetentionPolicy.HISTORY_RETENTION_OPTIONS_DAYS
    fun setSpamRetentionDays(days: Int) {
        retentionSettings.setSpamRetentionDays(days)
        // Cleanup starts right away so a shorter retention takes effect without waiting for a
        // scheduled run.
        RetentionCleanup.runInBackground(appContext)
    }
    fun setHistoryRetentionDays(days: Int) {
        retentionSettings.setHistoryRetentionDays(days)
        RetentionCleanup.runInBackground(appContext)
    }
    /**
     * Rules are stored under the canonical address, so any spelling of the same number maps to one
     * rule; group ids pass through unchanged.
     */
    fun allowSender(address: String) = store.setNumberRule(canonicalAddress(address), GreywallStore.NumberRule.ALLOW)
    fun blockSender(address: String) = store.setNumberRule(canonicalAddress(address), GreywallStore.NumberRule.BLOCK)
    fun removeSenderRule(address: String) = store.setNumberRule(canonicalAddress(address), null)
    fun senderRules(): List<UiSenderRule> = store.listNumberRules().map {
        UiSenderRule(it.address, when (it.rule) {
            GreywallStore.NumberRule.ALLOW -> UiSenderRule.Rule.ALLOW
            GreywallStore.NumberRule.BLOCK -> UiSenderRule.Rule.BLOCK
        })
    }
    fun deleteSpam(id: Long): Boolean = store.deleteSpam(id)
    fun deleteAllSpam(): Int = store.deleteAllSpam()
    /**
     * The sender is allowed before restoring, so the rule is already stored when the restored
     * message is routed or next loaded.
     */
    fun allowSpam(message: SpamMessage): Boolean {
        allowSender(message.sender)
        return restoreSpam(message)
    }
    /**
     * Blocking only deletes the spam row; the message itself is not restored anywhere.
     */
    fun blockSpam(message: SpamMessage): Boolean {
        blockSender(message.sender)
        return store.deleteSpam(message.id)
    }
    fun restoreSpam(message: SpamMessage): Boolean {
        // SMS is written back to the provider with its stored receive time, and the result reports
        // whether the spam row was deleted.
        when (message.transport) {
            TransportKind.SMS -> {
                telephony.restoreIncoming(message.sender, message.body, message.receivedAtEpochMillis)
                return store.deleteSpam(message.id)
            }
            TransportKind.MMS -> {
                val payload = message.rawPayload ?: return false
                val retry = runCatching {
                    IncomingMessageRouter(appContext).retryReviewedMmsNotification(
                        spamId = message.id,
                        rawNotificationPdu = payload,
                        receivedAtEpochMillis = message.receivedAtEpochMillis,
                    )
                }
                // If the reviewed notification can't be retried, route the stored payload directly.
                if (retry.isFailure) {
                    // Reached only when the retry threw; rawPayload is handed over as the retrieved
                    // PDU and the sender field as the notification sender. The review row is not
                    // deleted here, only passed on as spamId, and the method still returns true.
                    IncomingMessageRouter(appContext).routeDownloadedMms(
                        notificationSender = message.sender,
                        retrievedPdu = payload,
                        receivedAtEpochMillis = message.receivedAtEpochMillis,
                        spamId = message.id,
                        reviewOverride = true,
                    )
                }
            }
        }
        return true
    }
    /**
     * Expires stale downloads first, then, if any placeholder or spam MMS with a payload exists,
     * compares them with up to 1,000 recent incoming provider MMS rows and deletes the ones
     * already downloaded. Expired placeholders stay in the list and can still be matched and
     * removed.
     */
    private fun reconcileDownloadedMmsPlaceholders() {
        val pending = store.listPendingMms(limit = 1000)
        expireStalePendingMms(pending)
        val reviews = store.listSpam(limit = 1000).filter {
            it.transport == TransportKind.MMS && it.rawPayload != null
        }
        // Without placeholders or spam payloads there is nothing to match, so the provider query
        // is skipped.
        if (pending.isEmpty() && reviews.isEmpty()) return
        val providerMessages = telephony.recentMessages(limit = 1_000)
            .filter { it.transport == TransportKind.MMS && it.incoming }
        val cleanup = mmsPlaceholderIdsMatchedByProvider(
            providerMessages = providerMessages,
            pendingMessages = pending,
            spamMessages = reviews,
            region = defaultRegion(),
        )
        cleanup.pendingIds.forEach { store.deletePendingMms(it) }
        cleanup.spamIds.forEach { store.deleteSpam(it) }
    }
    /**
     * A DOWNLOADING placeholder not updated for three minutes or more turns FAILED with a retry
     * hint, and its provider row, if known, is marked as a failed download. Example: updated at t,
     * now t + 180,000 ms, so it expires exactly at that point.
     */
    private fun expireStalePendingMms(
        pending: List<PendingMms>,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ) {
        pending.filter { shouldExpirePendingMms(it, nowEpochMillis) }.forEach { placeholder ->
            store.updatePendingMmsStatus(
                id = placeholder.id,
                status = PendingMmsStatus.FAILED,
                lastError = "MMS download timed out. Tap retry to download again.",
                nowEpochMillis = nowEpochMillis,
            )
            placeholder.providerMmsId?.let { providerId ->
                telephony.markIncomingMmsDownloadFailed(messageId = providerId)
            }
        }
    }
    /**
     * Adds an allow rule for every participant that is not a known contact; contacts get no rule.
     */
    fun authorizeConversation(conversation: UiConversation) {
        val region = defaultRegion()
        conversation.participants.forEach { address ->
            if (!contacts.isKnownContact(address, region)) allowSender(address)
        }
    }
    /**
     * Returns members that are neither contacts nor explicitly allowed; blocked members are
     * included with explicitlyBlocked set.
     */
    fun unknownMembers(conversation: UiConversation): List<UiGroupMember> {
        val region = defaultRegion()
        return conversation.participants.map { address ->
            val contact = contacts.contactForAddress(address, region)
            val rule = store.getNumberRule(address)
            UiGroupMember(
                address = address,
                displayName = contact?.name,
                photoThumbnailUri = contact?.photoThumbnailUri,
                isContact = contact != null,
                explicitlyAllowed = rule == GreywallStore.NumberRule.ALLOW,
                explicitlyBlocked = rule == GreywallStore.NumberRule.BLOCK,
            )
        }.filter { !it.isContact && !it.explicitlyAllowed }
    }
    /**
     * A missing draft reads as an empty string.
     */
    fun draftBody(conversationId: String): String = drafts.getString("body:$conversationId", null).orEmpty()
    /**
     * A blank body removes both the stored text and the id; otherwise both are written. The id set
     * is replaced by a new set from minus/plus because SharedPreferences forbids modifying the set
     * it returned.
     */
    fun saveDraft(conversationId: String, body: String) {
        val draftIds = drafts.getStringSet(KEY_DRAFT_IDS, emptySet()).orEmpty()
        val editor = drafts.edit()
        if (body.isBlank()) {
            editor.remove("body:$conversationId")
            editor.putStringSet(KEY_DRAFT_IDS, draftIds - conversationId)
        } else {
            editor.putString("body:$conversationId", body)
            editor.putStringSet(KEY_DRAFT_IDS, draftIds + conversationId)
        }
        editor.apply()
    }
    fun clearDraft(conversationId: String) = saveDraft(conversationId, "")
    /**
     * Lists ids whose body is not blank, ordered by conversation id string.
     */
    fun draftMessages(): List<DraftMessage> = (drafts.getStringSet(KEY_DRAFT_IDS, emptySet()).orEmpty())
        .mapNotNull { id ->
            draftBody(id).takeIf { it.isNotBlank() }?.let { DraftMessage(id, it) }
        }
        .sortedWith(DraftMessagesComparator())
    /**
     * All bodies and the id set are changed in one editor commit.
     */
    private fun clearDrafts(ids: Set<String>) {
        if (ids.isEmpty()) return
        val draftIds = drafts.getStringSet(KEY_DRAFT_IDS, emptySet()).orEmpty()
        val editor = drafts.edit()
        ids.forEach { editor.remove("body:$it") }
        editor.putStringSet(KEY_DRAFT_IDS, draftIds - ids)
        editor.apply()
    }
    fun defaultRegion(): String = phoneRegion.region()
    fun detectedRegion(): String = phoneRegion.detectedRegion()
    fun countryOverride(): String? = phoneRegion.override()
    fun setCountryOverride(value: String?) = phoneRegion.setOverride(value)
    /**
     * Group ids are returned unchanged; anything else is normalized for the current default
     * region.
     */
    fun canonicalAddress(address: String): String =
        canonicalConversationId(address, defaultRegion())
    private fun canonicalConversationId(address: String, region: String): String = when {
        address.startsWith(GROUP_PREFIX) -> address
        else -> PhoneNumberNormalizer.normalize(address, region)
    }
    /**
     * Uses the send form from normalizeForSend, which is a different function from the normalize
     * used for conversation ids.
     */
    fun normalizeRecipient(address: String): String =
        PhoneNumberNormalizer.normalizeForSend(address, defaultRegion())
    /**
     * Filters the cached snapshot by canonical id and writes it back even if it becomes empty,
     * then deletes cached conversations by the raw addresses. When the cache is already empty the
     * method returns before that delete, and reading the cache also records a startup metric.
     */
    private fun removeConversationsFromCachedSnapshot(addresses: Collection<String>) {
        val region = defaultRegion()
        val removedIds = addresses.map { canonicalConversationId(it, region) }.filter { it.isNotBlank() }.toSet()
        if (removedIds.isEmpty()) return
        val snapshot = cachedMessagingSnapshot() ?: return
        val filteredMessages = snapshot.messages.filterNot {
            canonicalConversationId(it.address, region) in removedIds
        }
        val filteredConversations = snapshot.conversations.filterNot {
            canonicalConversationId(it.address, region) in removedIds
        }
        saveMessagingSnapshotCache(
            snapshot.copy(
                conversations = filteredConversations,
                messages = filteredMessages,
            ),
        )
        store.deleteCachedConversations(addresses)
    }
    /**
     * Recipients are put in send form and deduplicated, then the device's own numbers are dropped,
     * comparing in the normalize form those numbers are stored in; two spellings with the same
     * send form collapse into one.
     */
    private fun carrierGroupRecipients(recipients: List<String>): List<String> {
        val region = defaultRegion()
        val localNumbers = localPhoneNumbers(region)
        return recipients
            .map { PhoneNumberNormalizer.normalizeForSend(it, region) }
            .distinct()
            .filterNot { recipient ->
                PhoneNumberNormalizer.normalize(recipient, region) in localNumbers
            }
    }
    /**
     * Builds an unsaved conversation with no timestamp or preview, addressed by the send form of
     * the number.
     */
    fun newDirectConversation(address: String): UiConversation {
        val recipient = normalizeRecipient(address)
        return UiConversation(
            address = recipient,
            displayName = null,
            photoThumbnailUri = null,
            latestBody = "",
            latestTimestampEpochMillis = 0L,
            unreadCount = 0,
            kind = ConversationKind.DIRECT,
            participants = listOf(recipient),
        )
    }
    /**
     * The group id is the prefix plus a hash of the cleaned recipients, and hashConversation sorts
     * first, so recipient order does not change the id. Fewer than two recipients after removing
     * own numbers throws IllegalArgumentException.
     */
    fun newGroupConversation(recipients: List<String>): UiConversation {
        val normalized = carrierGroupRecipients(recipients)
        require(normalized.size >= 2) { "Enter at least two group recipients" }
        val id = "$GROUP_PREFIX${hashConversation(normalized)}"
        val profile = store.groupProfile(id)
        return UiConversation(
            address = id,
            displayName = profile?.displayName ?: normalized.joinToString(", "),
            photoThumbnailUri = null,
            avatarBytes = profile?.avatarBytes,
            avatarMimeType = profile?.avatarMimeType,
            latestBody = "",
            latestTimestampEpochMillis = 0L,
            unreadCount = 0,
            kind = ConversationKind.GROUP,
            participants = normalized,
        )
    }

    /**
     * Collects numbers from active subscriptions (needs READ_PHONE_STATE) and then the line-1
     * number, normalizing each. Every platform read is wrapped so a throwing call contributes
     * nothing instead of failing; the result is deduplicated with subscription numbers first.
     */
    fun detectedPhoneNumbers(): List<String> {
        val defaultRegion = defaultRegion()
        val telephonyManager = appContext.getSystemService(TelephonyManager::class.java)
        val numbers = mutableListOf<String>()

        if (appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val subscriptionManager = appContext.getSystemService(SubscriptionManager::class.java)
            numbers += runCatching {
                subscriptionManager?.activeSubscriptionInfoList ?: emptyList()
            }.getOrDefault(emptyList()).mapNotNull { info ->
                runCatching { info.number }.getOrNull()
            }.filter { rawNumber ->
                rawNumber.isNotBlank()
            }.map { rawNumber ->
                PhoneNumberNormalizer.normalize(rawNumber, defaultRegion)
            }
        }

        if (canReadLine1Number()) {
            runCatching { telephonyManager?.line1Number }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { numbers += PhoneNumberNormalizer.normalize(it, defaultRegion) }
        }
        return numbers.distinct()
    }

    /**
     * Gives one entry per active SIM: its subscription number, else its own line-1 number on API
     * 24 and later, else the device line-1 number. With no subscriptions, a single "SIM" entry is
     * returned only when a line-1 number exists.
     */
    fun simPhoneNumbers(): List<UiSimPhoneNumber> {
        val defaultRegion = defaultRegion()
        val telephonyManager = appContext.getSystemService(TelephonyManager::class.java)
        val line1Number =
            if (canReadLine1Number()) {
                normalizedLine1Number(telephonyManager, defaultRegion)
            } else {
                null
            }
        val subscriptions = activeSimSubscriptions()
        if (subscriptions.isEmpty()) {
            return line1Number?.let { listOf(UiSimPhoneNumber(label = "SIM", phoneNumber = it)) }
                ?: emptyList()
        }

        return subscriptions.mapIndexed { index, info ->
            val subscriptionNumber = normalizedSubscriptionNumber(info, defaultRegion)
            val line1 =
                if (canReadLine1Number() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    runCatching { telephonyManager?.createForSubscriptionId(info.subscriptionId) }
                        .getOrNull()
                        ?.let { normalizedLine1Number(it, defaultRegion) }
                } else {
                    null
                }
            UiSimPhoneNumber(
                label = simPhoneNumberLabel(info, index),
                // The device-wide line number is only attributed to a SIM when there is exactly one.
                phoneNumber = subscriptionNumber ?: line1 ?: line1Number.takeIf { subscriptions.size == 1 },
            )
        }
    }

    /**
     * Produces the set of own numbers used to drop the device from participant lists.
     */
    private fun localPhoneNumbers(defaultRegion: String): Set<String> {
        return detectedPhoneNumbers()
            .map { PhoneNumberNormalizer.normalize(it, defaultRegion) }
            .filter { it.isNotBlank() }
            .toSet()
    }

    /**
     * Returns no subscriptions without READ_PHONE_STATE; otherwise they are ordered by SIM slot,
     * then subscription id.
     */
    private fun activeSimSubscriptions(): List<SubscriptionInfo> {
        if (appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return emptyList()
        }
        val subscriptionManager = appContext.getSystemService(SubscriptionManager::class.java)
        val infos =
            runCatching {
                subscriptionManager?.activeSubscriptionInfoList ?: emptyList()
            }.getOrDefault(emptyList())
        return infos.sortedWith(
            ActiveSimSubscriptionsThenByComparator(ActiveSimSubscriptionsComparator()),
        )
    }

    /**
     * Slots are zero-based, so slot 0 is "SIM 1"; a negative slot uses the list position, e.g.
     * index 1 gives "SIM 2".
     */
    private fun simPhoneNumberLabel(
        info: SubscriptionInfo,
        index: Int,
    ): String {
        val slotIndex = info.simSlotIndex.takeIf { it >= 0 }
        return "SIM ${slotIndex?.plus(1) ?: index + 1}"
    }

    private fun normalizedSubscriptionNumber(
        info: SubscriptionInfo,
        defaultRegion: String,
    ): String? {
        return normalizedPhoneNumberOrNull(runCatching { info.number }.getOrNull(), defaultRegion)
    }

    private fun normalizedLine1Number(
        telephonyManager: TelephonyManager?,
        defaultRegion: String,
    ): String? {
        return normalizedPhoneNumberOrNull(runCatching { telephonyManager?.line1Number }.getOrNull(), defaultRegion)
    }

    private fun normalizedPhoneNumberOrNull(
        raw: String?,
        defaultRegion: String,
    ): String? {
        if (raw.isNullOrBlank()) return null
        val normalized = PhoneNumberNormalizer.normalize(raw, defaultRegion)
        return normalized.takeIf { it.isNotBlank() }
    }

    /**
     * Before Android O only READ_PHONE_STATE allows reading the line number; from O onward
     * READ_PHONE_NUMBERS is accepted as well.
     */
    private fun canReadLine1Number(): Boolean {
        val readPhoneState =
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return readPhoneState
        }
        return readPhoneState ||
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * setSelectedTheme accepts only names in this list, after migration.
     */
    fun builtInThemes(): List<String> {
        return listOf(
            "System",
            "Greywall Light",
            "Greywall Dark",
            "Ocean Light",
            "Ocean Dark",
            "Forest Light",
            "Forest Dark",
            "Orange Light",
            "Orange Dark",
            "Teal Light",
            "Teal Dark",
            "Midnight Light",
            "Midnight Dark",
            "Ember Light",
            "Ember Dark",
            "Slate Light",
            "Slate Dark",
            "Rose Light",
            "Rose Dark",
            "Green CRT",
            "Orange CRT",
            "High Contrast Light",
            "High Contrast Dark",
            "Custom Light",
            "Custom Dark",
        )
    }

    fun themeFamilies(): List<String> {
        return listOf(
            "System",
            "Greywall",
            "Ocean",
            "Forest",
            "Orange",
            "Teal",
            "Midnight",
            "Ember",
            "Slate",
            "Rose",
            "High Contrast",
            "Green CRT",
            "Orange CRT",
            "Custom",
        )
    }

    /**
     * The CRT names are checked before the "Orange" prefix, otherwise "Orange CRT" would map to
     * Orange; unknown names map to System.
     */
    fun themeFamily(theme: String = selectedTheme()): String {
        return when {
            theme == "System" -> "System"
            theme == "Green CRT" -> "Green CRT"
            theme == "Orange CRT" -> "Orange CRT"
            theme.startsWith("Greywall") -> "Greywall"
            theme.startsWith("Ocean") -> "Ocean"
            theme.startsWith("Forest") -> "Forest"
            theme.startsWith("Orange") -> "Orange"
            theme.startsWith("Teal") -> "Teal"
            theme.startsWith("Midnight") -> "Midnight"
            theme.startsWith("Ember") -> "Ember"
            theme.startsWith("Slate") -> "Slate"
            theme.startsWith("Rose") -> "Rose"
            theme.startsWith("High Contrast") -> "High Contrast"
            theme.startsWith("Custom") -> "Custom"
            else -> "System"
        }
    }

    /**
     * System and Light themes are not dark; both CRT themes count as dark.
     */
    fun themeUsesDark(theme: String = selectedTheme()): Boolean {
        return theme.endsWith("Dark") || theme.isCrtTheme()
    }

    /**
     * CRT families have no light or dark variant and keep their name; an unknown family yields a
     * name setSelectedTheme will reject.
     */
    fun themeNameFor(
        family: String,
        dark: Boolean,
    ): String {
        return when (family) {
            "System" -> "System"
            "Green CRT", "Orange CRT" -> family
            else -> "$family ${if (dark) "Dark" else "Light"}"
        }
    }

    /**
     * A stored outdated name is migrated and written back on read, so each one is rewritten once;
     * the default is System.
     */
    fun selectedTheme(): String {
        val rawTheme = appSettings.getString(KEY_THEME, "System") ?: "System"
        val migrated = migrateThemeName(rawTheme)
        if (migrated != rawTheme) {
            appSettings.edit().putString(KEY_THEME, migrated).apply()
        }
        return migrated
    }

    /**
     * Throws IllegalArgumentException when the migrated name is not a built-in theme.
     */
    fun setSelectedTheme(theme: String) {
        val migrated = migrateThemeName(theme)
        require(builtInThemes().contains(migrated)) { "Unknown theme" }
        appSettings.edit().putString(KEY_THEME, migrated).apply()
    }

    fun customThemePrimary(): String {
        return customThemePalette().color(ThemeColorRole.PRIMARY) ?: legacyCustomPrimary()
    }

    /**
     * The stored palette is decoded, and when it has no primary color the legacy primary key fills
     * it in.
     */
    fun customThemePalette(): CustomThemePalette {
        val stored = decodeCustomThemePalette(appSettings.getString(KEY_CUSTOM_PALETTE, null))
        val legacyPrimary = legacyCustomPrimary()
        return if (stored.color(ThemeColorRole.PRIMARY) == null) {
            stored.withColor(ThemeColorRole.PRIMARY, legacyPrimary)
        } else {
            stored
        }
    }

    fun customThemeFont(): String {
        return appSettings.getString(KEY_CUSTOM_FONT, "System") ?: "System"
    }

    fun customThemeFontSize(): String {
        return appSettings.getString(KEY_CUSTOM_FONT_SIZE, "Normal") ?: "Normal"
    }

    fun customThemeFontScale(): String {
        return appSettings.getString(KEY_CUSTOM_FONT_SCALE, "1.0") ?: "1.0"
    }

    fun customThemeCrtEffects(): Boolean {
        return appSettings.getBoolean(KEY_CUSTOM_CRT_EFFECTS, false)
    }

    fun customThemeCrtMovingScanline(): Boolean {
        return appSettings.getBoolean(KEY_CUSTOM_CRT_MOVING_SCANLINE, false)
    }

    /**
     * The stored speed is clamped on read to 0.25–3.0, so a stored 5.0 is returned as 3.0.
     */
    fun customThemeCrtMovingScanlineSpeed(): Float {
        return appSettings.getFloat(KEY_CUSTOM_CRT_MOVING_SCANLINE_SPEED, DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_SPEED).coerceIn(MIN_CUSTOM_CRT_MOVING_SCANLINE_SPEED, MAX_CUSTOM_CRT_MOVING_SCANLINE_SPEED)
    }

    fun customThemeCrtMovingScanlineAlpha(): Float {
        return appSettings.getFloat(KEY_CUSTOM_CRT_MOVING_SCANLINE_ALPHA, DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_ALPHA).coerceIn(MIN_CUSTOM_CRT_MOVING_SCANLINE_ALPHA, MAX_CUSTOM_CRT_MOVING_SCANLINE_ALPHA)
    }

    /**
     * Keeps the current font size and forwards to the four-argument form.
     */
    fun setCustomTheme(
        primary: String,
        font: String,
        scale: String,
    ) {
        setCustomTheme(primary, font, customThemeFontSize(), scale)
    }

    /**
     * Changes only the primary color of the current palette and keeps the other colors.
     */
    fun setCustomTheme(
        primary: String,
        font: String,
        fontSize: String,
        scale: String,
    ) {
        setCustomTheme(customThemePalette().withColor(ThemeColorRole.PRIMARY, primary), font, fontSize, scale)
    }

    /**
     * Writes the palette and also mirrors its primary into the legacy key, so customThemePrimary
     * and legacyCustomPrimary stay in agreement. Omitted CRT arguments keep the current values,
     * and speed and alpha are clamped before storing.
     */
    fun setCustomTheme(
        palette: CustomThemePalette,
        font: String,
        fontSize: String,
        scale: String,
        crtEffects: Boolean = customThemeCrtEffects(),
        crtMovingScanline: Boolean = customThemeCrtMovingScanline(),
        crtMovingScanlineSpeed: Float = customThemeCrtMovingScanlineSpeed(),
        crtMovingScanlineAlpha: Float = customThemeCrtMovingScanlineAlpha(),
    ) {
        appSettings.edit()
            .putString(KEY_CUSTOM_PRIMARY, palette.color(ThemeColorRole.PRIMARY) ?: legacyCustomPrimary())
            .putString(KEY_CUSTOM_PALETTE, encodeCustomThemePalette(palette))
            .putString(KEY_CUSTOM_FONT, font)
            .putString(KEY_CUSTOM_FONT_SIZE, fontSize)
            .putString(KEY_CUSTOM_FONT_SCALE, scale)
            .putBoolean(KEY_CUSTOM_CRT_EFFECTS, crtEffects)
            .putBoolean(KEY_CUSTOM_CRT_MOVING_SCANLINE, crtMovingScanline)
            .putFloat(KEY_CUSTOM_CRT_MOVING_SCANLINE_SPEED, crtMovingScanlineSpeed.coerceIn(MIN_CUSTOM_CRT_MOVING_SCANLINE_SPEED, MAX_CUSTOM_CRT_MOVING_SCANLINE_SPEED))
            .putFloat(KEY_CUSTOM_CRT_MOVING_SCANLINE_ALPHA, crtMovingScanlineAlpha.coerceIn(MIN_CUSTOM_CRT_MOVING_SCANLINE_ALPHA, MAX_CUSTOM_CRT_MOVING_SCANLINE_ALPHA))
            .apply()
    }

    fun customThemeProfiles(): List<UiCustomThemeProfile> {
        return store.listCustomThemeProfiles(false).map { it.toUiCustomThemeProfile() }
    }

    /**
     * The name is trimmed and checked (not blank, at most 48 characters, unique ignoring case);
     * the profile captures the current custom settings and the five profile backgrounds under a
     * new random UUID.
     */
    fun saveCurrentCustomThemeProfile(
        name: String,
        dark: Boolean = themeUsesDark(),
    ): UiCustomThemeProfile {
        val validName = validateCustomThemeProfileName(name, store.listCustomThemeProfiles(false))
        val now = System.currentTimeMillis()
        val profile =
            currentCustomThemeProfile(
                id = UUID.randomUUID().toString(),
                name = validName,
                dark = dark,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            )
        store.upsertCustomThemeProfile(profile)
        return profile.toUiCustomThemeProfile()
    }

    /**
     * Replaces the profile's settings with the current ones while keeping its id, name and
     * creation time.
     */
    fun updateCustomThemeProfile(id: String, dark: Boolean = themeUsesDark()): UiCustomThemeProfile {
        val existing = store.customThemeProfile(id) ?: error("Theme profile not found")
        val profile = currentCustomThemeProfile(
            id = existing.id,
            name = existing.name,
            dark = dark,
            createdAtEpochMillis = existing.createdAtEpochMillis,
            updatedAtEpochMillis = System.currentTimeMillis()
        )
        store.upsertCustomThemeProfile(profile)
        return profile.toUiCustomThemeProfile()
    }

    /**
     * The profile's own id is excluded from the duplicate check, so renaming it to a different
     * case of its current name is allowed.
     */
    fun renameCustomThemeProfile(id: String, name: String): UiCustomThemeProfile {
        val existingProfiles = store.listCustomThemeProfiles(false)
        val existing = store.customThemeProfile(id) ?: error("Theme profile not found")
        val updated = existing.copy(
            name = validateCustomThemeProfileName(name, existingProfiles, existing.id),
            updatedAtEpochMillis = System.currentTimeMillis()
        )
        store.upsertCustomThemeProfile(updated)
        return updated.toUiCustomThemeProfile()
    }

    /**
     * Order matters: the custom settings are written first, then the theme switches to Custom
     * Light or Dark, then all five profile background targets are overwritten, with a target
     * absent from the profile set to blank.
     */
    fun loadCustomThemeProfile(id: String): UiCustomThemeProfile {
        val profile = store.customThemeProfile(id) ?: error("Theme profile not found")
        setCustomTheme(
            palette = decodeCustomThemePalette(profile.paletteJson),
            font = profile.font,
            fontSize = profile.fontSize,
            scale = profile.fontScale,
            crtEffects = profile.crtEffects,
            crtMovingScanline = profile.crtMovingScanline,
            crtMovingScanlineSpeed = profile.crtMovingScanlineSpeed,
            crtMovingScanlineAlpha = profile.crtMovingScanlineAlpha
        )
        setSelectedTheme(themeNameFor("Custom", profile.dark))
        applyCustomThemeProfileBackgrounds(profile)
        return profile.toUiCustomThemeProfile()
    }

    fun deleteCustomThemeProfile(id: String): Boolean = store.deleteCustomThemeProfile(id)

    /**
     * Restores the System theme and removes every custom theme key; saved profiles and backgrounds
     * are left alone. Per-conversation themes are deleted only when asked, and their count is
     * returned (0 otherwise).
     */
    fun resetThemeDefaults(resetConversationThemes: Boolean): Int {
        appSettings.edit()
            .putString(KEY_THEME, "System")
            .remove(KEY_CUSTOM_PRIMARY)
            .remove(KEY_CUSTOM_PALETTE)
            .remove(KEY_CUSTOM_FONT)
            .remove(KEY_CUSTOM_FONT_SIZE)
            .remove(KEY_CUSTOM_FONT_SCALE)
            .remove(KEY_CUSTOM_CRT_EFFECTS)
            .remove(KEY_CUSTOM_CRT_MOVING_SCANLINE)
            .remove(KEY_CUSTOM_CRT_MOVING_SCANLINE_SPEED)
            .remove(KEY_CUSTOM_CRT_MOVING_SCANLINE_ALPHA)
            .apply()
        return if (resetConversationThemes) store.deleteAllConversationThemes() else 0
    }

    /**
     * An invalid stored color falls back to the default.
     */
    private fun legacyCustomPrimary(): String =
        normalizedThemeHexColor(appSettings.getString(KEY_CUSTOM_PRIMARY, "#7C3AED")) ?: "#7C3AED"

    /**
     * Unknown names pass through unchanged, and setSelectedTheme then rejects them.
     */
    private fun migrateThemeName(theme: String): String =
        when (theme) {
            "Light" -> "Greywall Light"
            "Dark" -> "Greywall Dark"
            "Green CRT Dark", "Green CRT Light" -> "Green CRT"
            "Orange CRT Light", "Orange CRT Dark" -> "Orange CRT"
            "AMOLED" -> "Green CRT"
            "Greywall Green" -> "Greywall Light"
            "Custom" -> "Custom Light"
            "High Contrast" -> "High Contrast Dark"
            "Midnight" -> "Midnight Dark"
            "Ocean" -> "Ocean Light"
            "Forest" -> "Forest Light"
            "Ember" -> "Ember Dark"
            "Rose" -> "Rose Light"
            "Teal" -> "Teal Light"
            "Slate" -> "Slate Dark"
            "Orange" -> "Orange Light"
            else -> theme
        }

    /**
     * The require runs outside runCatching, so blank input throws IllegalArgumentException instead
     * of returning Failure. Text alone goes as SMS: an outbox row is recorded first and its id
     * handed to the transport with a fresh request id. Any attachment makes it an MMS, whose size
     * check failure becomes a Failure carrying the preflight warning.
     */
    fun sendDirect(
        address: String,
        body: String,
        attachments: List<PickedAttachment>,
        enforceMmsLimit: Boolean = true
    ): SendResult {
        require(address.isNotBlank() && (body.isNotBlank() || attachments.isNotEmpty()))
        val normalizedAddress = PhoneNumberNormalizer.normalizeForSend(address, defaultRegion())
        return runCatching {
            if (attachments.isEmpty()) {
                val messageId = telephony.recordSmsOutbox(normalizedAddress, body)
                val requestId = UUID.randomUUID().toString()
                SendResult.Success(
                    smsTransport.sendText(normalizedAddress, body, requestId = requestId, messageId = messageId)
                )
            } else {
                if (enforceMmsLimit) requireMmsAttachmentsWithinCarrierLimit(body, attachments)
                mmsTransport.sendOrdinary(listOf(normalizedAddress), body, attachments.toMmsOutboundAttachments())
                SendResult.Success(smsParts = 1)
            }
        }.getOrElse { SendResult.Failure(it.message ?: "Carrier send failed") }
    }

    /**
     * Recipients are cleaned as for newGroupConversation, and fewer than two throws before
     * runCatching. Groups always go as MMS, even with text only, and smsParts is reported as 1.
     */
    fun sendGroup(
        recipients: List<String>,
        body: String,
        attachments: List<PickedAttachment>,
        enforceMmsLimit: Boolean = true
    ): SendResult {
        val carrierRecipients = carrierGroupRecipients(recipients)
        require(carrierRecipients.size >= 2 && (body.isNotBlank() || attachments.isNotEmpty()))
        return runCatching {
            if (enforceMmsLimit && attachments.isNotEmpty()) requireMmsAttachmentsWithinCarrierLimit(body, attachments)
            mmsTransport.sendOrdinary(carrierRecipients, body, attachments.toMmsOutboundAttachments())
            SendResult.Success(smsParts = 1)
        }.getOrElse { SendResult.Failure(it.message ?: "Carrier group MMS send failed") }
    }

    /**
     * Reads with a 5 MiB bound; a larger stream throws.
     */
    fun pickAttachment(uri: Uri): PickedAttachment = attachmentReader.read(uri, MAX_ATTACHMENT_READ_BYTES)

    fun pickAttachments(uris: List<Uri>): List<PickedAttachment> = uris.map(::pickAttachment)

    /**
     * Reads up to 10 MiB and checks only the MIME type; the bytes are not decoded here.
     */
    fun pickBackgroundImage(uri: Uri): PickedBackgroundImage {
        val attachment = attachmentReader.read(uri, maxBytes = MAX_BACKGROUND_IMAGE_BYTES)
        require(attachment.mimeType.startsWith("image/", ignoreCase = true)) { "Choose an image file" }
        return PickedBackgroundImage(name = attachment.name, mimeType = attachment.mimeType, bytes = attachment.bytes)
    }

    /**
     * The global background is stored under "__global__"; none stored gives a blank background.
     */
    fun globalConversationBackground(): UiConversationBackground =
        store.conversationBackground(GLOBAL_BACKGROUND_ID)?.toUiBackground() ?: UiConversationBackground.blank()

    /**
     * Overrides are keyed by canonical id, so every spelling of a number shares one override.
     */
    fun conversationBackgroundOverride(conversationId: String): UiConversationBackground? {
        val canonicalId = canonicalConversationId(conversationId, defaultRegion())
        return store.conversationBackground(canonicalId)?.toUiBackground()
    }

    /**
     * Mailbox backgrounds are not consulted here; only the conversation override and the global
     * one are.
     */
    fun effectiveConversationBackground(conversationId: String): UiConversationBackground =
        conversationBackgroundOverride(conversationId) ?: globalConversationBackground()

    fun setGlobalConversationBackground(background: UiConversationBackground) {
        store.upsertConversationBackground(background.toStoreBackground(GLOBAL_BACKGROUND_ID))
    }

    /**
     * Mailbox backgrounds are stored under "__mailbox__:" plus the mailbox id.
     */
    fun mailboxBackground(mailboxId: String): UiConversationBackground =
        store.conversationBackground("$MAILBOX_BACKGROUND_PREFIX$mailboxId")?.toUiBackground() ?: UiConversationBackground.blank()

    fun setMailboxBackground(mailboxId: String, background: UiConversationBackground) {
        store.upsertConversationBackground(background.toStoreBackground("$MAILBOX_BACKGROUND_PREFIX$mailboxId"))
    }

    fun setConversationBackgroundOverride(conversationId: String, background: UiConversationBackground) {
        val canonicalId = canonicalConversationId(conversationId, defaultRegion())
        store.upsertConversationBackground(background.toStoreBackground(canonicalId))
    }

    fun clearConversationBackgroundOverride(conversationId: String) {
        store.deleteConversationBackground(canonicalConversationId(conversationId, defaultRegion()))
    }

    /**
     * Returns null when the conversation has no stored theme, meaning the global theme applies.
     */
    fun conversationThemeOverride(conversationId: String): UiConversationTheme? =
        store.conversationTheme(canonicalConversationId(conversationId, defaultRegion()))?.let { theme ->
            UiConversationTheme(dark = theme.dark, palette = decodeCustomThemePalette(theme.paletteJson))
        }

    fun setConversationThemeOverride(conversationId: String, theme: UiConversationTheme) {
        store.upsertConversationTheme(
            ConversationTheme(
                conversationId = canonicalConversationId(conversationId, defaultRegion()),
                dark = theme.dark,
                paletteJson = encodeCustomThemePalette(theme.palette),
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

    fun clearConversationThemeOverride(conversationId: String) {
        store.deleteConversationTheme(canonicalConversationId(conversationId, defaultRegion()))
    }

    private fun contactAvatarKey(contactId: Long, lookupKey: String?): String =
        lookupKey?.trim()?.ifBlank { null } ?: "contact:$contactId"

    /**
     * With an override only that one source is tried; otherwise the priority list is walked and
     * the first available source wins. Example: priority CONTACT, LOCAL, GRAVATAR with no
     * thumbnail but local bytes gives LOCAL. An override of GRAVATAR with no Gravatar bytes yields
     * no avatar at all rather than falling back.
     */
    private fun resolveContactAvatar(
        photoThumbnailUri: String?,
        storedAvatar: ContactAvatarSetting?
    ): ResolvedContactAvatar {
        val requestedSource = storedAvatar?.overrideSource
        val sources = if (storedAvatar == null || requestedSource == null) avatarSettings.avatarPriority() else listOf(requestedSource)
        sources.forEach { source ->
            when (source) {
                AvatarSource.LOCAL -> {
                    val bytes = storedAvatar?.localAvatarBytes
                    if (bytes != null) {
                        return ResolvedContactAvatar(bytes, storedAvatar.localAvatarMimeType, null, source)
                    }
                }

                AvatarSource.CONTACT -> {
                    if (!photoThumbnailUri.isNullOrBlank()) {
                        return ResolvedContactAvatar(null, null, photoThumbnailUri, source)
                    }
                }

                AvatarSource.GRAVATAR -> {
                    val bytes = storedAvatar?.gravatarAvatarBytes
                    if (bytes != null) {
                        return ResolvedContactAvatar(bytes, storedAvatar.gravatarAvatarMimeType, null, source)
                    }
                }
            }
        }
        return ResolvedContactAvatar(null, null, null, null)
    }

    private fun ConversationBackground.toUiBackground(): UiConversationBackground =
        UiConversationBackground(
            kind = kind,
            colorHex = colorHex,
            imageBytes = imageBytes,
            imageMimeType = imageMimeType,
            imageAlpha = imageAlpha
        )

    /**
     * Only the fields that belong to the kind are kept (color for COLOR, image fields for IMAGE),
     * and alpha is clamped to 0–1; the same rule is applied in the profile conversions below.
     */
    private fun UiConversationBackground.toStoreBackground(conversationId: String): ConversationBackground =
        ConversationBackground(
            conversationId = conversationId,
            kind = kind,
            colorHex = colorHex.takeIf { kind == ConversationBackgroundKind.COLOR },
            imageBytes = imageBytes.takeIf { kind == ConversationBackgroundKind.IMAGE },
            imageMimeType = imageMimeType.takeIf { kind == ConversationBackgroundKind.IMAGE },
            imageAlpha = imageAlpha.coerceIn(0f, 1f),
            updatedAtEpochMillis = System.currentTimeMillis()
        )

    // Snapshots the current custom theme settings and the profile background targets into a profile.
    private fun currentCustomThemeProfile(
        id: String,
        name: String,
        dark: Boolean,
        createdAtEpochMillis: Long,
        updatedAtEpochMillis: Long
    ): CustomThemeProfile {
        val paletteJson = encodeCustomThemePalette(customThemePalette())
        val font = customThemeFont()
        val fontSize = customThemeFontSize()
        val fontScale = customThemeFontScale()
        val crtEffects = customThemeCrtEffects()
        val crtMovingScanline = customThemeCrtMovingScanline()
        val crtMovingScanlineSpeed = customThemeCrtMovingScanlineSpeed()
        val crtMovingScanlineAlpha = customThemeCrtMovingScanlineAlpha()
        // A target with no stored background is recorded as BLANK, so loading the profile later
        // clears that target.
        val backgrounds = PROFILE_BACKGROUND_TARGETS.map { target ->
            store.conversationBackground(target)?.toCustomThemeProfileBackground(target)
                ?: CustomThemeProfileBackground(target, ConversationBackgroundKind.BLANK)
        }
        return CustomThemeProfile(
            id,
            name,
            dark,
            paletteJson,
            font,
            fontSize,
            fontScale,
            crtEffects,
            crtMovingScanline,
            crtMovingScanlineSpeed,
            crtMovingScanlineAlpha,
            backgrounds,
            createdAtEpochMillis,
            updatedAtEpochMillis
        )
    }

    /**
     * Writes every profile target, so backgrounds set after the profile was saved are replaced
     * when it loads.
     */
    private fun applyCustomThemeProfileBackgrounds(profile: CustomThemeProfile) {
        val backgroundByTarget = profile.backgrounds.associateBy { it.target }
        PROFILE_BACKGROUND_TARGETS.forEach { target ->
            store.upsertConversationBackground(
                backgroundByTarget[target]?.toConversationBackground(target)
                    ?: ConversationBackground(conversationId = target, kind = ConversationBackgroundKind.BLANK)
            )
        }
    }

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
            conversationId = target,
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

    /**
     * Rejects empty or oversized data, then decodes it with BitmapFactory to confirm it is a
     * readable image with positive size.
     */
    private fun validateAvatarImage(bytes: ByteArray, maxBytes: Int) {
        require(bytes.isNotEmpty() && bytes.size <= maxBytes) { "Avatar image exceeds 2 MiB" }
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

    /**
     * Evaluated against the limits read from the carrier configuration at the time of the call.
     */
    fun preflightMmsAttachments(
        body: String,
        attachments: List<PickedAttachment>
    ): MmsAttachmentPreflight = evaluateMmsAttachmentPreflight(body, attachments, mmsCarrierLimits())

    fun compressAttachmentForMms(attachment: PickedAttachment, body: String = ""): PickedAttachment =
        compressAttachmentsForMms(listOf(attachment), body).single()

    /**
     * Needs a preflight that suggests compression, else throws. The budget left after body,
     * overhead and non-image bytes is split among the images, with a 96 KiB floor. Example: limit
     * 307,200, body 100 B, overhead 8,192, other files 50,000 leaves 248,908, so two images get
     * 124,454 bytes each.
     */
    fun compressAttachmentsForMms(
        attachments: List<PickedAttachment>,
        body: String = ""
    ): List<PickedAttachment> {
        require(evaluateMmsAttachmentPreflight(body, attachments, mmsCarrierLimits()).compressionAction != MmsCompressionAction.NONE) {
            "These attachments cannot be compressed automatically"
        }
        val limits = mmsCarrierLimits()
        // coerceAtLeast(1) keeps the division defined when no attachment can be compressed.
        val compressCount = attachments.count { it.canCompressForMms() }.coerceAtLeast(1)
        val nonCompressBytes = attachments
            .filterNot { it.canCompressForMms() }
            .sumOf { it.bytes.size }
        // Leave room for the text, message overhead and the attachments that are sent unchanged.
        val totalTarget = limits.targetMessageBytes - body.toByteArray(Charsets.UTF_8).size - MMS_PDU_OVERHEAD_BYTES - nonCompressBytes
        val perAttachmentTarget = (totalTarget.coerceAtLeast(MIN_COMPRESSED_IMAGE_BYTES) / compressCount).coerceAtLeast(MIN_COMPRESSED_IMAGE_BYTES)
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

    /**
     * Throws IllegalArgumentException with the preflight warning, or a default text, when the
     * preflight does not allow the attachments as they are.
     */
    private fun requireMmsAttachmentsWithinCarrierLimit(
        body: String,
        attachments: List<PickedAttachment>
    ) {
        val preflight = evaluateMmsAttachmentPreflight(body, attachments, mmsCarrierLimits())
        require(preflight.originalAllowed) {
            preflight.warning.ifBlank { "Attachments are larger than the carrier MMS limit." }
        }
    }

    /**
     * Bytes held in memory are written directly; otherwise the source uri is copied through the
     * telephony repository. Returns false when neither exists, and a null output stream with bytes
     * present falls through to the copy.
     */
    fun saveAttachment(attachment: UiAttachment, destination: Uri): Boolean {
        attachment.bytes?.let { bytes ->
            appContext.contentResolver.openOutputStream(destination)?.use { output ->
                output.write(bytes)
                return true
            }
        }
        return attachment.sourceUri?.let { sourceUri ->
            telephony.copyAttachment(sourceUri, destination)
        } ?: false
    }

    /**
     * Throws when the attachment is not a vCard or its bytes cannot be read; the text is decoded
     * as UTF-8.
     */
    fun contactCardPreview(attachment: UiAttachment): ContactCardPreview {
        require(attachment.isContactCardAttachment()) { "Attachment is not a contact card" }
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

    /**
     * A placeholder id takes precedence over the provider id; deleting a provider MMS row also
     * removes its stored media, and the reaction is cleared only when something was deleted.
     */
    fun deleteMessage(message: UiMessage): Boolean {
        // Local conversation events carry no reaction, so they return right away.
        message.localEventId?.let { eventId ->
            return store.deleteConversationEvent(eventId)
        }
        val deleted = message.pendingMmsId?.let { pendingMmsId ->
            store.deletePendingMms(pendingMmsId)
        } ?: message.providerId?.let { providerId ->
            telephony.deleteMessage(providerId, message.transport).also { deletedRows ->
                if (deletedRows > 0 && message.transport == TransportKind.MMS) {
                    store.deleteLocalMmsMedia(providerId)
                }
            } > 0
        } ?: false
        if (deleted) store.setMessageReaction(message.id, null)
        return deleted
    }

    /**
     * Resets the placeholder to DOWNLOADING, then either routes an already retrieved payload or
     * starts a new download from the stored notification. True means the work started, not that it
     * finished; a throw marks the placeholder FAILED with the error and returns false, and a
     * missing provider id is passed as 0.
     */
    fun retryPendingMms(message: UiMessage): Boolean {
        val pendingId = message.pendingMmsId ?: return false
        val pending = store.getPendingMms(pendingId) ?: return false
        store.updatePendingMmsStatus(pendingId, PendingMmsStatus.DOWNLOADING, null)
        val result = runCatching {
            val payload = pending.retrievedPayload
            if (payload != null) {
                IncomingMessageRouter(appContext).routeDownloadedMms(
                    notificationSender = pending.sender,
                    retrievedPdu = payload,
                    receivedAtEpochMillis = pending.receivedAtEpochMillis,
                    pendingMmsId = pendingId,
                    providerMmsId = pending.providerMmsId ?: 0L
                )
            } else {
                val notification = MmsPduCodec.parseNotification(pending.rawPayload)
                mmsTransport.download(
                    notification = notification,
                    rawNotificationPdu = pending.rawPayload,
                    receivedAtEpochMillis = pending.receivedAtEpochMillis,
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

    /**
     * Only outgoing MMS qualify. The placeholder body "MMS attachment" counts as empty, and every
     * attachment is read back into bytes, so an unreadable one throws IllegalStateException.
     */
    fun outgoingMmsRetryContent(message: UiMessage): MmsRetryContent? {
        if (message.incoming || message.transport != TransportKind.MMS) return null
        val attachments = message.attachments.map { pickedAttachmentForRetry(it) }
        val body = message.body?.takeUnless { it == "MMS attachment" }.orEmpty()
        if (body.isBlank() && attachments.isEmpty()) return null
        return MmsRetryContent(body = body, attachments = attachments)
    }

    /**
     * Resends as a brand-new message using the same group or direct path; the existing row is left
     * as it is.
     */
    fun retryOutgoingMms(message: UiMessage, enforceMmsLimit: Boolean): Boolean {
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

    /**
     * After the provider row is marked sent, the local send state is deleted so
     * providerDeliveryStatus falls back to the provider box.
     */
    fun markOutgoingMmsSent(message: UiMessage): Boolean {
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
        return PickedAttachment(attachment.name, attachment.mimeType, bytes, bytes.size)
    }

    /**
     * Blank names become "attachment-1", "attachment-2" and so on by position, and blank types
     * become application/octet-stream.
     */
    private fun List<PickedAttachment>.toMmsOutboundAttachments(): List<MmsOutboundAttachment> {
        return mapIndexed { index, attachment ->
            MmsOutboundAttachment(
                name = attachment.name.ifBlank { "attachment-${index + 1}" },
                mimeType = attachment.mimeType.ifBlank { "application/octet-stream" },
                bytes = attachment.bytes,
            )
        }
    }

    /**
     * In-memory bytes win; file uris are read directly (an absent file yields null), other uris
     * through the content resolver, each bounded to 5 MiB. Any failure, including the size bound,
     * becomes null.
     */
    private fun attachmentBytes(attachment: UiAttachment): ByteArray? {
        attachment.bytes?.let { return it }
        val sourceUri = attachment.sourceUri ?: return null
        val uri = Uri.parse(sourceUri)

        return runCatching {
            if (uri.scheme.equals("file", ignoreCase = true)) {
                File(uri.path.orEmpty())
                    .takeIf { it.exists() }
                    ?.inputStream()
                    ?.use { it.readBounded(MAX_ATTACHMENT_READ_BYTES, "Attachment") }
            } else {
                appContext.contentResolver.openInputStream(uri)?.use { stream ->
                    stream.readBounded(MAX_ATTACHMENT_READ_BYTES, "Attachment")
                }
            }
        }.getOrNull()
    }

    fun setMessageReaction(message: UiMessage, emoji: String?) {
        val existing = store.listMessageReactions().firstOrNull { it.messageKey == message.id }
        // Choosing the reaction that is already set clears it.
        val logicalEmoji = if (existing?.emoji == emoji) null else emoji
        // The local reaction is stored before anything is sent, so it stays even when the carrier
        // message fails.
        store.setMessageReaction(message.id, logicalEmoji)

        // Only setting a reaction sends a carrier text; clearing one sends nothing, and every send
        // error is swallowed here.
        runCatching {
            if (logicalEmoji != null) sendCarrierReactionFallback(message, logicalEmoji)
        }
    }

    private fun sendCarrierReactionFallback(message: UiMessage, emoji: String) {
        // Quotes at most 120 characters of the body, else the attachment name, else "Attachment".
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

    /**
     * A blank name clears the custom name so the member list is shown; the avatar is kept.
     */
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

    /**
     * Same checks as contact avatars (image type, 2 MiB, decodable) and the existing name is kept.
     */
    fun setGroupAvatar(groupId: String, uri: Uri) {
        val attachment = attachmentReader.read(uri, maxBytes = MAX_GROUP_AVATAR_BYTES)
        require(attachment.mimeType.startsWith("image/", ignoreCase = true)) {
            "Choose an image file"
        }
        validateAvatarImage(attachment.bytes, maxBytes = MAX_GROUP_AVATAR_BYTES)
        val existing = store.groupProfile(groupId)
        store.upsertGroupProfile(
            GroupProfile(
                groupId = groupId,
                displayName = existing?.displayName,
                avatarBytes = attachment.bytes,
                avatarMimeType = attachment.mimeType.cleanImageMimeType() ?: "image/*",
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Members are put in send form and deduplicated, and the id is recomputed from them, so
     * changing members produces a different group id. Authorization is computed with a fresh
     * contact and rule load.
     */
    fun conversationWithMembers(
        conversation: UiConversation,
        participants: List<String>,
    ): UiConversation {
        val cleaned = participants.map(::normalizeRecipient).distinct()
        require(cleaned.size >= 2) { "Groups need at least two members" }
        val groupId = "$GROUP_PREFIX${hashConversation(cleaned)}"
        val profile = store.groupProfile(groupId)
        val displayName = profile?.displayName ?: cleaned.joinToString(", ")
        return conversation.copy(
            address = groupId,
            displayName = displayName,
            avatarBytes = profile?.avatarBytes,
            avatarMimeType = profile?.avatarMimeType,
            photoThumbnailUri = null,
            participants = cleaned,
            authorizationStatus = authorizationStatus(
                ConversationProjection(groupId, ConversationKind.GROUP, cleaned),
            ),
        )
    }

    fun writeBackup(destination: Uri): Boolean = backupService.writeBackup(destination)
    fun restoreBackup(source: Uri): String = backupService.restoreBackup(source)

    /**
     * Lists every region the phone-number library supports, sorted by region code, labelled with
     * the device locale's country name (or the code when that is blank) and its calling code.
     */
    fun countryChoices(): List<CountryChoice> {
        val phoneUtil = PhoneNumberUtil.getInstance()
        return phoneUtil.supportedRegions.toList().sorted().map { region ->
            val label = Locale("", region).displayCountry.takeIf { it.isNotBlank() } ?: region
            CountryChoice(region, label, phoneUtil.getCountryCodeForRegion(region))
        }
    }

    /**
     * Reads the carrier's MMS size and image-edge limits, ignoring non-positive values. Example:
     * carrier reports 614,400 bytes, so max and target are 614,400 with no advisory; carrier
     * reports 102,400, so all three are 102,400. Image edges are capped at 1280.
     */
    private fun mmsCarrierLimits(): MmsCarrierLimits {
        val config = runCatching {
            appContext.getSystemService(SmsManager::class.java)?.carrierConfigValues
        }.getOrNull()
        val maxMessageSize = config?.getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE)
            ?.takeIf { it > 0 }
        // An advisory size is kept only when the carrier reports less than the default budget.
        val reportedMessageLimit = maxMessageSize
            ?.takeIf { it in 1 until DEFAULT_MMS_MAX_BYTES }
        return MmsCarrierLimits(
            maxMessageBytes = maxMessageSize ?: DEFAULT_MMS_MAX_BYTES,
            targetMessageBytes = maxMessageSize ?: DEFAULT_MMS_MAX_BYTES,
            carrierWarningBytes = reportedMessageLimit,
            maxImageWidth = (config?.getInt(SmsManager.MMS_CONFIG_MAX_IMAGE_WIDTH) ?: 0)
                .takeIf { it > 0 }
                ?.coerceAtMost(DEFAULT_MMS_IMAGE_MAX_EDGE)
                ?: DEFAULT_MMS_IMAGE_MAX_EDGE,
            maxImageHeight = (config?.getInt(SmsManager.MMS_CONFIG_MAX_IMAGE_HEIGHT) ?: 0)
                .takeIf { it > 0 }
                ?.coerceAtMost(DEFAULT_MMS_IMAGE_MAX_EDGE)
                ?: DEFAULT_MMS_IMAGE_MAX_EDGE,
        )
    }

    /**
     * Loads contacts and rules fresh for a single check, which is costly inside loops.
     */
    private fun authorizationStatus(projection: ConversationProjection): ConversationAuthorizationStatus {
        val contactIndex = ContactIndex(contacts())
        val rulesByAddress = store.listNumberRules().associate { it.address to it.rule }
        return authorizationStatus(projection, contactIndex, rulesByAddress)
    }

    /**
     * Direct conversations are always authorized. A group is flagged as soon as one participant is
     * neither an explicitly allowed number nor a known contact; a BLOCK rule counts as not
     * allowed.
     */
    private fun authorizationStatus(
        projection: ConversationProjection,
        contactIndex: ContactIndex,
        rulesByAddress: Map<String, GreywallStore.NumberRule>,
    ): ConversationAuthorizationStatus {
        if (projection.kind == ConversationKind.DIRECT) {
            return ConversationAuthorizationStatus.AUTHORIZED
        }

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
        sender: String?,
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
        private const val LOG_TAG = "GreywallMessages"
        // Default MMS budget of 300 KiB, used when the carrier reports no size.
        private const val DEFAULT_MMS_MAX_BYTES = 307200
        private const val DEFAULT_MMS_IMAGE_MAX_EDGE = 1280
        // Compressed images are never budgeted below 96 KiB each, even when that overshoots the
        // total.
        private const val MIN_COMPRESSED_IMAGE_BYTES = 96 * 1024
        private const val MAX_ATTACHMENT_READ_BYTES = 5 * 1024 * 1024
        private const val MAX_BACKGROUND_IMAGE_BYTES = 10 * 1024 * 1024
        private const val MAX_CONTACT_PHOTO_BYTES = 2 * 1024 * 1024
        private const val MAX_CONTACT_AVATAR_BYTES = MAX_CONTACT_PHOTO_BYTES
        private const val MAX_GROUP_AVATAR_BYTES = MAX_CONTACT_PHOTO_BYTES
        private const val KEY_THEME = "theme"
        private const val KEY_DRAFT_IDS = "draft_ids"
        private const val KEY_CUSTOM_PALETTE = "custom_palette"
        private const val KEY_CUSTOM_PRIMARY = "custom_primary"
        private const val KEY_CUSTOM_FONT = "custom_font"
        private const val KEY_CUSTOM_FONT_SCALE = "custom_font_scale"
        private const val KEY_CUSTOM_FONT_SIZE = "custom_font_size"
        private const val KEY_CUSTOM_CRT_EFFECTS = "custom_crt_effects"
        private const val KEY_CUSTOM_CRT_MOVING_SCANLINE = "custom_crt_moving_scanline"
        private const val KEY_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = "custom_crt_moving_scanline_alpha"
        private const val KEY_CUSTOM_CRT_MOVING_SCANLINE_SPEED = "custom_crt_moving_scanline_speed"
        private const val KEY_LOCATION_MAP_PROVIDER = "location_map_provider"
        private const val KEY_MY_CONTACT_CARD_NAME = "my_contact_card_name"
        private const val KEY_MY_CONTACT_CARD_PHONE = "my_contact_card_phone"
        private const val KEY_MY_CONTACT_CARD_EMAIL = "my_contact_card_email"
        private const val KEY_RICH_NOTIFICATIONS_PUBLIC = "rich_notifications_public"
        private const val DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = 1.0f
        private const val MIN_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = 0.0f
        private const val MAX_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = 1.0f
        private const val DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_SPEED = 1.0f
        private const val MIN_CUSTOM_CRT_MOVING_SCANLINE_SPEED = 0.25f
        private const val MAX_CUSTOM_CRT_MOVING_SCANLINE_SPEED = 3.0f
        private const val GLOBAL_BACKGROUND_ID = "__global__"
        private const val MAILBOX_BACKGROUND_PREFIX = "__mailbox__:"
        private const val MESSAGING_SNAPSHOT_KEY = "messaging"
        // The five background targets a theme profile captures and restores: global plus the
        // direct, group, spam and drafts mailboxes.
        val PROFILE_BACKGROUND_TARGETS = listOf(
            GLOBAL_BACKGROUND_ID,
            "${MAILBOX_BACKGROUND_PREFIX}direct",
            "${MAILBOX_BACKGROUND_PREFIX}group",
            "${MAILBOX_BACKGROUND_PREFIX}spam",
            "${MAILBOX_BACKGROUND_PREFIX}drafts",
        )
    }
}

const val CUSTOM_THEME_PROFILE_NAME_MAX_LENGTH = 48

private const val MAX_GRAVATAR_DOWNLOAD_BYTES = 2 * 1024 * 1024

/**
 * Returns the trimmed name. Throws IllegalArgumentException when it is blank, longer than 48
 * characters, or equal ignoring case to another profile's name; the profile with currentProfileId
 * is ignored in that comparison.
 */
fun validateCustomThemeProfileName(
    name: String,
    existingProfiles: List<CustomThemeProfile>,
    currentProfileId: String? = null,
): String {
    val normalizedName = name.trim()
    require(normalizedName.isNotBlank()) { "Enter a profile name" }
    require(normalizedName.length <= CUSTOM_THEME_PROFILE_NAME_MAX_LENGTH) {
        "Use $CUSTOM_THEME_PROFILE_NAME_MAX_LENGTH characters or fewer"
    }
    require(
        existingProfiles.none {
            it.id != currentProfileId &&
                it.name.equals(normalizedName, ignoreCase = true)
        },
    ) { "A profile with that name already exists" }
    return normalizedName
}

/**
 * Exact names only; the "Dark" or "Light" spellings are migrated to these before this is called.
 */
internal fun String?.isCrtTheme(): Boolean =
    this == "Green CRT" ||
        this == "Orange CRT"

fun normalizeEmailForGravatar(email: String): String =
    email.trim().lowercase(Locale.US)

/**
 * SHA-256 of the trimmed, lower-cased UTF-8 email, written as 64 lower-case hex digits.
 */
fun gravatarHashForEmail(email: String): String {
    val normalized = normalizeEmailForGravatar(email).toByteArray(Charsets.UTF_8)
    return MessageDigest.getInstance("SHA-256")
        .digest(normalized)
        .joinToString("") { byte -> "%02x".format(byte) }
}

/**
 * Drops parameters and lower-cases the type, so "IMAGE/PNG; q=1" becomes "image/png"; null or any
 * non-image type gives null.
 */
internal fun String?.cleanImageMimeType(): String? {
    val base = this?.substringBefore(';')?.trim()?.lowercase(Locale.US) ?: return null
    return base.takeIf { it.startsWith("image/") }
}

/**
 * Reads the whole stream and throws IllegalArgumentException once the running total passes
 * maxBytes, naming the limit in whole MiB. A stream of exactly maxBytes succeeds; one byte more
 * fails.
 */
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

/**
 * Fixed 8 KiB allowance added to size estimates and subtracted from the compression budget for MMS
 * headers.
 */
private const val MMS_PDU_OVERHEAD_BYTES = 8 * 1024

/**
 * Groups rows by exact address and takes the newest row as the source of kind, participants and
 * preview. The name is the group profile name, else the member names for groups, else the contact
 * name. A conversation is flagged when any of its rows is flagged, and the list is sorted newest
 * first.
 */
fun buildConversations(
    messages: List<UiMessage>,
    contacts: List<UiContact>,
    groupProfiles: List<UiGroupProfile> = emptyList(),
): List<UiConversation> {
    // When two contacts share a normalized number, toMap keeps the later one.
    val contactsByNumber =
        contacts
            .flatMap { contact -> contact.numbers.map { contactNumber -> contactNumber.number to contact } }
            .toMap()
    val profilesByGroupId = groupProfiles.associateBy { it.groupId }
    return messages
        .groupBy { it.address }
        .map { (address, rows) ->
            val latest = rows.maxBy { it.timestampEpochMillis }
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

/**
 * The exact-number map is tried first, then a scan with PhoneNumberMatcher for numbers written
 * differently.
 */
private fun contactFor(
    contactsByNumber: Map<String, UiContact>,
    contacts: List<UiContact>,
    address: String,
): UiContact? =
    contactsByNumber[address] ?: contacts.firstOrNull { contact ->
        contact.numbers.any { number -> PhoneNumberMatcher.equivalent(number.number, address) }
    }

/**
 * A label is returned only for contacts with more than one number, so a single-number contact
 * never shows one; the stored and raw forms are both compared.
 */
private fun contactNumberLabel(
    contact: UiContact?,
    address: String,
): String? {
    if (contact == null || contact.numbers.size <= 1) return null
    return contact.numbers
        .firstOrNull { number ->
            PhoneNumberMatcher.equivalent(number.number, address) ||
                PhoneNumberMatcher.equivalent(number.rawNumber, address)
        }?.label
        ?.takeIf { it.isNotBlank() }
}

/**
 * Maps one provider row to a conversation. Example: incoming MMS with participants A, me, B gives
 * three addresses, so it becomes a group of A and B under "group:<hash>". Incoming MMS with A and
 * me gives two, so it is direct with A. SMS is never grouped.
 */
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
    // Without participants, an incoming MMS uses only the sender (or the raw address), while other
    // rows use both sender and address.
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
    // Incoming rows still contain the device's own number, so three addresses are needed; outgoing
    // rows count participants after own numbers are removed.
    val isGroup =
        if (incoming) {
            addresses.size >= 3
        } else {
            participants.size > 1
        }
    if (transport == TransportKind.MMS && isGroup) {
        return ConversationProjection(
            id = "$GROUP_PREFIX${hashConversation(participants)}",
            kind = ConversationKind.GROUP,
            participants = participants.sorted(),
        )
    }
    // When every address was removed, the normalized raw address stands in.
    val directAddress = participants.firstOrNull() ?: normalizedFallback
    return ConversationProjection(
        id = directAddress,
        kind = ConversationKind.DIRECT,
        participants = listOf(directAddress),
    )
}

/**
 * For outgoing MMS the locally stored body replaces a blank or "MMS attachment" provider body;
 * with no local attachment data the provider body stays; otherwise the local body, else the
 * provider body with the placeholder removed. Incoming MMS with stored media prefers the stored
 * body. Everything else keeps the provider body.
 */
fun localMmsBody(
    message: TelephonyMessage,
    sendState: MessageSendState?,
    localMedia: LocalMmsMedia? = null,
): String =
    when {
        message.transport == TransportKind.MMS && !message.incoming -> {
            val localBody = sendState?.localBody?.takeIf { it.isNotBlank() }
            when {
                localBody != null &&
                    (message.body.isBlank() || message.body == "MMS attachment") -> localBody
                sendState?.localAttachments.isNullOrEmpty() &&
                    sendState?.localAttachmentBytes == null -> message.body
                else -> sendState?.localBody ?: message.body.takeUnless { it == "MMS attachment" }.orEmpty()
            }
        }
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

/**
 * Preview files are named "outgoing-<providerId>-<index>-<name>": "outgoing-42-0-photo.jpg" gives
 * index 0, name "photo.jpg", type image/jpeg. The trailing dash keeps provider 4 from matching
 * provider 42's files. Names without a numeric index or a file name are skipped, and the rest are
 * ordered by index.
 */
fun outgoingMmsPreviewAttachments(
    providerId: Long,
    directory: File,
): List<UiAttachment> {
    val prefix = "outgoing-$providerId-"
    // listFiles returns null when the directory does not exist, which becomes an empty list.
    return directory
        .listFiles()
        .orEmpty()
        .asSequence()
        .filter { file -> file.isFile && file.name.startsWith(prefix) }
        .mapNotNull { file ->
            val suffix = file.name.removePrefix(prefix)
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
        .mapNotNull(IndexedOutgoingAttachmentGetter)
        .toList()
}

/**
 * Matches the extension ignoring case; an unknown extension or no extension gives
 * application/octet-stream.
 */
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

/**
 * Either vCard MIME type or a .vcf name is enough.
 */
internal fun UiAttachment.isContactCardAttachment(): Boolean =
    mimeType.equals("text/vcard", ignoreCase = true) ||
        mimeType.equals("text/x-vcard", ignoreCase = true) ||
        name.endsWith(".vcf", ignoreCase = true)

/**
 * Ids include the content hash of the bytes, and unnamed parts become "attachment-N" counted from
 * 1.
 */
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

/**
 * A local send state wins over the provider box, with two exceptions for outgoing MMS the provider
 * reports as sent: local UNCONFIRMED becomes DELIVERED and local FAILED becomes SENT.
 * mmsProviderBoxStatus also reports SENT for an unknown or null box, so those cases apply there
 * too.
 */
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
            // Without a local state, an incoming MMS still in notification form is DOWNLOADING and
            // every other incoming row is RECEIVED.
            when {
                message.transport == TransportKind.MMS &&
                    message.mmsMessageType == MMS_MESSAGE_TYPE_NOTIFICATION_IND -> MessageDeliveryStatus.DOWNLOADING
                else -> MessageDeliveryStatus.RECEIVED
            }
        } else {
            when (message.transport) {
                // An unknown SMS box, including a missing one, is treated as SENT.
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

/**
 * Only DOWNLOADING placeholders expire; FAILED ones are left for a manual retry.
 */
fun shouldExpirePendingMms(
    pending: PendingMms,
    nowEpochMillis: Long,
): Boolean =
    pending.status == PendingMmsStatus.DOWNLOADING &&
        nowEpochMillis - pending.updatedAtEpochMillis >= PENDING_MMS_DOWNLOAD_TIMEOUT_MILLIS

/**
 * Rows are filtered by exact address again and deduplicated, so a provider row listed twice is
 * deleted once.
 */
fun providerDeletionTargets(
    messages: List<UiMessage>,
    conversationAddress: String,
): List<ProviderDeletionTarget> =
    messages
        .filter { message -> message.address == conversationAddress }
        .mapNotNull { message ->
            message.providerId?.let { providerId ->
                ProviderDeletionTarget(id = providerId, transport = message.transport)
            }
        }.distinct()

/**
 * Only downloaded provider MMS (retrieve-conf rows) count as proof that a placeholder or spam
 * entry already arrived; the returned sets hold the ids to delete.
 */
fun mmsPlaceholderIdsMatchedByProvider(
    providerMessages: List<TelephonyMessage>,
    pendingMessages: List<PendingMms>,
    spamMessages: List<SpamMessage>,
    region: String,
): MmsPlaceholderCleanup {
    val providerMmsMessages =
        providerMessages
            .filter { it.mmsMessageType == MMS_MESSAGE_TYPE_RETRIEVE_CONF }
            .mapNotNull { message -> message.toProviderMmsMatch(region) }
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
    return MmsPlaceholderCleanup(pendingIds = pendingIds, spamIds = spamIds)
}

// Stable group id: the first 24 hex digits of a SHA-256 over the sorted members.
internal fun hashConversation(participants: List<String>): String {
    // The digest covers exact strings, so one member written in two normalized forms gives two
    // different ids.
    val joined = participants.sorted().joinToString("|").toByteArray(Charsets.UTF_8)
    return MessageDigest.getInstance("SHA-256")
        .digest(joined)
        .joinToString("") { byte -> "%02x".format(byte) }
        .take(24)
}

/**
 * Participants come from the sender, the comma- or semicolon-separated address field and the
 * participant list, split again because entries may themselves be lists, then normalized and
 * filtered.
 */
private fun TelephonyMessage.toProviderMmsMatch(defaultRegion: String): MmsProviderMatch? {
    if (transport != TransportKind.MMS || !incoming) return null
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
        id = id,
        participants = normalizedParticipants,
        timestampEpochMillis = timestampEpochMillis,
        transactionId = transactionId.cleanIdentifier(),
        contentLocation = contentLocation.cleanIdentifier(),
    )
}

/**
 * Values parsed from the stored notification are preferred over stored columns; an unparsable
 * payload falls back to the columns. A placeholder with neither an identifier nor a participant is
 * dropped.
 */
private fun PendingMms.toPlaceholderMatch(defaultRegion: String): MmsPlaceholderMatch? {
    val parsedNotification =
        runCatching {
            MmsPduCodec.parseNotification(rawPayload)
        }.getOrNull()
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

/**
 * The payload is parsed as a notification first; failing that, as a full message whose recipients
 * join the sender. A payload that parses as neither gives no match.
 */
private fun SpamMessage.toPlaceholderMatch(defaultRegion: String): MmsPlaceholderMatch? {
    if (transport != TransportKind.MMS) return null
    val payload = rawPayload ?: return null
    val parsedNotification = runCatching { MmsPduCodec.parseNotification(payload) }.getOrNull()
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

/**
 * A shared identifier without conflict needs only overlapping addresses, and time is ignored.
 * Otherwise the times must be within five minutes, addresses must overlap and the participant sets
 * must have the same size and equivalent members. Example: equal transaction ids and a shared
 * sender match even hours apart.
 */
private fun MmsPlaceholderMatch.matches(
    provider: MmsProviderMatch,
    defaultRegion: String,
): Boolean {
    if (hasMatchingIdentifier(provider)) {
        return hasCompatibleAddressContext(provider, defaultRegion)
    }
    return closeInTime(timestampEpochMillis, provider.timestampEpochMillis) &&
        hasCompatibleAddressContext(provider, defaultRegion) &&
        sameParticipantSet(participants, provider.participants, defaultRegion)
}

/**
 * At least one identifier must be equal and none may differ; equal transaction ids with different
 * content locations are not a match.
 */
private fun MmsPlaceholderMatch.hasMatchingIdentifier(provider: MmsProviderMatch): Boolean {
    val transactionMatch = transactionId.matchesIdentifier(provider.transactionId)
    val contentLocationMatch = contentLocation.matchesIdentifier(provider.contentLocation)
    if (!transactionMatch && !contentLocationMatch) return false
    val transactionConflict = transactionId.conflictsWith(provider.transactionId)
    val contentLocationConflict = contentLocation.conflictsWith(provider.contentLocation)
    return !transactionConflict && !contentLocationConflict
}

/**
 * An empty list on either side places no constraint, otherwise at least one address must be
 * shared.
 */
private fun MmsPlaceholderMatch.hasCompatibleAddressContext(
    provider: MmsProviderMatch,
    defaultRegion: String,
): Boolean {
    if (participants.isEmpty() || provider.participants.isEmpty()) return true
    return participants.any { placeholderAddress ->
        provider.participants.any { providerAddress ->
            sameMmsAddress(placeholderAddress, providerAddress, defaultRegion)
        }
    }
}

/**
 * Equal sizes plus every left address having an equivalent on the right; duplicates on the right
 * are not checked separately.
 */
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

/**
 * MMS_CONTEXT_FALLBACK_WINDOW_MILLIS is 300,000 ms, five minutes, inclusive.
 */
private fun closeInTime(
    left: Long,
    right: Long,
): Boolean = abs(left - right) <= MMS_CONTEXT_FALLBACK_WINDOW_MILLIS

/**
 * A null or blank identifier never matches and never conflicts.
 */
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

/**
 * The placeholder sender text "Unknown MMS sender" and the "insert-address-token" marker carry no
 * address and are excluded.
 */
private fun isUsefulMmsAddress(address: String): Boolean =
    address.isNotBlank() &&
        !address.equals("Unknown MMS sender", ignoreCase = true) &&
        address != "insert-address-token"

private val MmsPlaceholderMatch.hasMatchMaterial: Boolean
    get() = transactionId != null || contentLocation != null || participants.isNotEmpty()

/**
 * Null strings are written as "" and read back as null, null ids as JSON null; avatar bytes go as
 * base64 without line breaks, while attachment bytes are not written.
 */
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

/**
 * getString makes id and address required, so a JSON row missing either throws. Unknown enum names
 * fall back to defaults, sender defaults to the address, and mediaAllowed defaults to true.
 */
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

/**
 * Uses the same "" for null convention as the message encoding.
 */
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

/**
 * CachedAttachment gets no bytes, and sender avatar bytes and MIME type are not passed, so a
 * message read back from the cache carries only source uris.
 */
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

/**
 * An event kind name that no longer exists becomes null instead of failing the whole load.
 */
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

/**
 * Any unknown or empty name gives the default instead of throwing.
 */
private inline fun <reified T : Enum<T>> enumValueOrDefault(
    value: String,
    default: T,
): T = runCatching { enumValueOf<T>(value) }.getOrDefault(default)

/**
 * Entries are trimmed and blanks dropped, so an array of blanks yields an empty list and callers
 * fall back to the address.
 */
private fun JSONArray?.mapStrings(): List<String> {
    if (this == null) return emptyList()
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
 * Tells a missing or JSON-null value apart from a real 0.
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

/**
 * Estimate = body bytes + attachment bytes + 8 KiB. Example: 200 B body, 300,000 B image, limit
 * 307,200 gives 308,392, over the limit, so RESIZE_IMAGE with the "larger than the carrier MMS
 * limit" warning. Warnings rank over-limit, then advisory, then GIF, then resize. With the target
 * equal to the max, as mmsCarrierLimits sets, the first two checks coincide.
 */
fun evaluateMmsAttachmentPreflight(
    body: String,
    attachments: List<PickedAttachment>,
    limits: MmsCarrierLimits,
): MmsAttachmentPreflight {
    val bodyBytes = body.toByteArray(Charsets.UTF_8).size
    val attachmentBytes = attachments.sumOf { it.bytes.size }
    val estimatedBytes = bodyBytes + attachmentBytes + MMS_PDU_OVERHEAD_BYTES
    val withinCarrierLimit = estimatedBytes <= limits.maxMessageBytes
    val shouldWarn =
        estimatedBytes > limits.targetMessageBytes ||
            !withinCarrierLimit ||
            limits.carrierWarningBytes?.let { warningBytes -> estimatedBytes > warningBytes } == true
    val action =
        when {
            !shouldWarn -> MmsCompressionAction.NONE
            // GIF is tested before the general image check because its type also starts with
            // "image/".
            attachments.any { it.mimeType.equals("image/gif", ignoreCase = true) } -> MmsCompressionAction.GIF_FIRST_FRAME
            attachments.any { it.mimeType.startsWith("image/", ignoreCase = true) } -> MmsCompressionAction.RESIZE_IMAGE
            else -> MmsCompressionAction.NONE
        }
    val warning =
        when {
            !shouldWarn -> ""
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

/**
 * Decodes, scales to the carrier's maximum edges, then encodes JPEG at quality 88, 80, … down to
 * 40 (at most seven passes) until the size fits. The result may still exceed the target; it is
 * accepted only when smaller than the input, else IllegalArgumentException.
 */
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
    var quality = 88
    var compressedBytes: ByteArray
    do {
        output.reset()
        resized.compress(Bitmap.CompressFormat.JPEG, quality, output)
        compressedBytes = output.toByteArray()
        quality -= 8
    } while (compressedBytes.size > targetBytes && quality >= 40)
    // recycle frees the pixel memory now; the scaled copy is recycled only when it is a distinct
    // bitmap.
    if (resized !== bitmap) resized.recycle()
    bitmap.recycle()
    require(compressedBytes.size < attachment.bytes.size) {
        "Compression did not reduce these attachments enough"
    }
    return attachment.copy(
        name = compressedAttachmentName(attachment.name),
        mimeType = "image/jpeg",
        bytes = compressedBytes,
        compressed = true,
    )
}

/**
 * Any image type qualifies, GIFs included, which become a single JPEG frame.
 */
internal fun PickedAttachment.canCompressForMms(): Boolean =
    mimeType.equals("image/gif", ignoreCase = true) || mimeType.startsWith("image/", ignoreCase = true)

/**
 * Never enlarges; the tighter ratio is used on both sides so the aspect ratio holds. Example:
 * 4000×3000 within 1280×1280 gives scale 0.32, so 1280×960.
 */
private fun Bitmap.scaledToFit(
    maxWidth: Int,
    maxHeight: Int,
): Bitmap {
    if (width <= maxWidth && height <= maxHeight) return this
    val scale = minOf(maxWidth.toFloat() / width, maxHeight.toFloat() / height)
    val targetWidth = (width * scale).roundToInt().coerceAtLeast(1)
    val targetHeight = (height * scale).roundToInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(this, targetWidth, targetHeight, true)
}

/**
 * "photo.png" becomes "photo-compressed.jpg" and "photo" becomes "photo-compressed.jpg"; ".png"
 * has a blank base and becomes "attachment-compressed.jpg".
 */
private fun compressedAttachmentName(name: String): String {
    val base = name.substringBeforeLast('.', name).ifBlank { "attachment" }
    return "$base-compressed.jpg"
}

private const val MMS_CONTEXT_FALLBACK_WINDOW_MILLIS = 300_000L

private const val GROUP_PREFIX = "group:"

/**
 * Three minutes without an update before a downloading placeholder is marked failed.
 */
private const val PENDING_MMS_DOWNLOAD_TIMEOUT_MILLIS = 180_000L

private const val NANOS_PER_MILLI = 1_000_000L

private const val LOCATION_REQUEST_TIMEOUT_MILLIS = 10_000L

/**
 * Last-known positions older than two minutes count as stale.
 */
private const val LOCATION_CACHE_MAX_AGE_MILLIS = 120_000L

/**
 * Each number is written with its raw form when present and a TYPE built from its label; values
 * are escaped so commas, semicolons and newlines survive.
 */
private fun buildContactVCard(contact: UiContact): String =
    with(contact) {
        buildString {
            appendLine("BEGIN:VCARD")
            appendLine("VERSION:3.0")
            appendLine("FN:${name.vCardEscaped()}")
            numbers.forEach { number ->
                val type = number.label.vCardType()
                val phoneValue = number.rawNumber.ifBlank { number.number }
                appendLine("TEL;TYPE=$type:${phoneValue.vCardEscaped()}")
            }
            emails.forEach { email ->
                appendLine("EMAIL;TYPE=${email.label.vCardType()}:${email.address.vCardEscaped()}")
            }
            appendLine("END:VCARD")
        }
    }

/**
 * FN falls back from name to phone to email to "Me", so the card always has a formatted name.
 */
private fun buildContactVCard(card: MyContactCard): String =
    with(card) {
        buildString {
            appendLine("BEGIN:VCARD")
            appendLine("VERSION:3.0")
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

/**
 * Unfolds lines, splits each at its first colon and reads FN, N, TEL and EMAIL; values are
 * unescaped and trimmed, and blanks are ignored. Whichever of FN or N appears first sets the name.
 * Phones are deduplicated exactly, emails ignoring case, and a card with nothing usable throws
 * IllegalArgumentException.
 */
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
            // Lines without a colon, or starting with one, carry no property and are skipped.
            if (separatorIndex <= 0) return@forEach

            val rawProperty = line.substring(0, separatorIndex)
            val property = rawProperty.substringBefore(';').uppercase(Locale.US)
            val value = line.substring(separatorIndex + 1)
            val decodedValue = value.vCardUnescaped().trim()
            if (decodedValue.isBlank()) return@forEach

            when (property) {
                "FN" ->
                    if (displayName.isBlank()) {
                        displayName = decodedValue
                    }
                "N" ->
                    if (displayName.isBlank()) {
                        // The raw value is passed so the structured name can be split into
                        // components before unescaping.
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
        displayName = displayName,
        phones = phones,
        emails = emails,
    ).also { preview ->
        require(preview.displayName.isNotBlank() || preview.phones.isNotEmpty() || preview.emails.isNotEmpty()) {
            "Contact card has no readable contact data"
        }
    }
}

// A line starting with a space or tab continues the previous vCard line.
private fun String.unfoldVCardLines(): List<String> {
    val lines = mutableListOf<String>()
    // CRLF and lone CR become LF; a line starting with a space or tab loses that one character and
    // is appended to the previous line, and blank lines are dropped.
    replace("\r\n", "\n")
        .replace('\r', '\n')
        .lines()
        .forEach { line ->
            if ((line.startsWith(" ") || line.startsWith("\t")) && lines.isNotEmpty()) {
                lines[lines.lastIndex] = lines.last() + line.drop(1)
            } else if (line.isNotBlank()) {
                lines += line
            }
        }
    return lines
}

/**
 * N holds family;given;additional, printed as "given additional family": "Doe;Jane;;;" gives "Jane
 * Doe". If all three are blank, the whole value with semicolons turned into spaces is used.
 */
private fun String.nameFromStructuredVCardValue(): String {
    val components = split(';').map { component -> component.vCardUnescaped().trim() }
    return listOf(
        components.getOrNull(1).orEmpty(),
        components.getOrNull(2).orEmpty(),
        components.getOrNull(0).orEmpty(),
    ).filter(String::isNotBlank)
        .joinToString(" ")
        .ifBlank { vCardUnescaped().replace(';', ' ').trim() }
}

/**
 * Backslashes are escaped first so the escapes added afterwards are not doubled; carriage returns
 * are removed.
 */
private fun String.vCardEscaped(): String =
    replace("\\", "\\\\")
        .replace(";", "\\;")
        .replace(",", "\\,")
        .replace("\n", "\\n")
        .replace("\r", "")

/**
 * "\n" or "\N" becomes a newline and any other escaped character stands for itself; a trailing
 * lone backslash is kept.
 */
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
    if (escaping) unescaped.append('\\')
    return unescaped.toString()
}

/**
 * "Mobile phone" becomes "MOBILEPHONE"; a label with no letters or digits becomes CELL.
 */
private fun String.vCardType(): String =
    uppercase(Locale.US)
        .replace(Regex("[^A-Z0-9-]"), "")
        .ifBlank { "CELL" }

/**
 * Path separators, reserved file-name characters and control characters become "_", then the name
 * is trimmed and cut to 80 characters, with "contact" when blank.
 */
internal fun String.sanitizeVCardFileName(): String =
    replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .trim()
        .take(80)
        .ifBlank { "contact" }

/**
 * Each enabled provider is asked separately, failures ignored, and the position with the latest
 * time wins.
 */
internal fun LocationManager.getBestLastKnownLocation(): Location? =
    getProviders(/* enabledOnly = */ true)
        .mapNotNull { provider -> runCatching { getLastKnownLocation(provider) }.getOrNull() }
        .maxByOrNull { location -> location.time }

/**
 * Returns null after ten seconds, when no provider can be asked, or when every request fails to
 * start; otherwise the first position from any provider. Timeout or cancellation removes the
 * listener through the cancellation handler.
 */
internal suspend fun LocationManager.awaitSingleLocationUpdate(fineLocationAllowed: Boolean): Location? =
    withTimeoutOrNull(LOCATION_REQUEST_TIMEOUT_MILLIS) {
        suspendCancellableCoroutine<Location?> { continuation ->
            val availableProviders = requestableLocationProviders(fineLocationAllowed)
            if (availableProviders.isEmpty()) {
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }

            // One listener is registered with every provider; it removes itself before resuming,
            // so later fixes never reach a finished continuation.
            val listener = SingleLocationListener(continuation, this@awaitSingleLocationUpdate)
            continuation.invokeOnCancellation(
                LocationUpdatesRemover(this@withTimeoutOrNull, this@awaitSingleLocationUpdate, listener),
            )
            val startedRequestCount =
                availableProviders.count { provider ->
                    runCatching {
                        requestSingleUpdate(
                            provider,
                            listener,
                            Looper.getMainLooper(),
                        )
                    }.isSuccess
                }
            // isActive guards against resuming twice when a position already arrived during the
            // requests.
            if (startedRequestCount == 0 && continuation.isActive) {
                continuation.resume(null)
            }
        }
    }

/**
 * Preferred order is GPS (only with fine permission), then network, then any other enabled
 * provider; passive and disabled providers are dropped and duplicates removed.
 */
private fun LocationManager.requestableLocationProviders(fineLocationAllowed: Boolean): List<String> {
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

/**
 * Elapsed-realtime age is used when available, so changes to the wall clock do not affect it;
 * otherwise wall time. Ages from 0 to 120,000 ms count as recent, and a timestamp in the future
 * does not.
 */
internal fun Location.isRecentLocation(): Boolean {
    val ageMillis =
        when {
            elapsedRealtimeNanos > 0L -> SystemClock.elapsedRealtime() - (elapsedRealtimeNanos / NANOS_PER_MILLI)
            else -> System.currentTimeMillis() - time
        }
    return ageMillis in 0L..LOCATION_CACHE_MAX_AGE_MILLIS
}

/**
 * Coordinates use six decimals with Locale.US so the decimal separator is a dot whatever the
 * device locale, e.g. 51.5 becomes "51.500000".
 */
internal fun Location.toMapLink(provider: LocationMapProvider): String {
    val latitude = "%.6f".format(Locale.US, this.latitude)
    val longitude = "%.6f".format(Locale.US, this.longitude)
    return when (provider) {
        LocationMapProvider.OPEN_STREET_MAP ->
            "https://www.openstreetmap.org/?mlat=$latitude&mlon=$longitude#map=18/$latitude/$longitude"
        LocationMapProvider.WAZE -> "https://waze.com/ul?ll=$latitude,$longitude&navigate=yes"
        LocationMapProvider.GOOGLE_MAPS -> "https://maps.google.com/?q=$latitude,$longitude"
    }
}

private class ActiveSimSubscriptionsComparator : Comparator<SubscriptionInfo> {
    // Subscriptions without a valid SIM slot index sort last.
    override fun compare(left: SubscriptionInfo, right: SubscriptionInfo): Int {
        val leftSlot = if (left.simSlotIndex >= 0) left.simSlotIndex else Int.MAX_VALUE
        val rightSlot = if (right.simSlotIndex >= 0) right.simSlotIndex else Int.MAX_VALUE
        return leftSlot.compareTo(rightSlot)
    }
}

private class ActiveSimSubscriptionsThenByComparator(private val primary: Comparator<SubscriptionInfo>) :
    Comparator<SubscriptionInfo> {
    override fun compare(left: SubscriptionInfo, right: SubscriptionInfo): Int {
        // A tie from primary falls back to subscriptionId, so equal entries still get a fixed
        // order.
        return primary.compare(left, right)
            .takeUnless { it == 0 }
            ?: left.subscriptionId.compareTo(right.subscriptionId)
    }
}

/**
 * Drafts are ordered by plain string comparison of their conversation ids.
 */
private class DraftMessagesComparator : Comparator<DraftMessage> {
    override fun compare(left: DraftMessage, right: DraftMessage): Int {
        return left.conversationId.compareTo(right.conversationId)
    }
}

private class LoadMessagesTimestampComparator : Comparator<UiMessage> {
    // Newest messages first.
    override fun compare(left: UiMessage, right: UiMessage): Int {
        return right.timestampEpochMillis.compareTo(left.timestampEpochMillis)
    }
}

/**
 * Function object used by mapNotNull to unwrap the attachment after index sorting.
 */
object IndexedOutgoingAttachmentGetter : (IndexedOutgoingAttachment) -> UiAttachment? {
    override fun invoke(indexed: IndexedOutgoingAttachment): UiAttachment? {
        return indexed.attachment
    }
}

/**
 * Cancellation handler for the location wait; errors from removeUpdates are ignored.
 */
private class LocationUpdatesRemover(
    private val scope: CoroutineScope,
    private val manager: LocationManager,
    private val listener: SingleLocationListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        runCatching { manager.removeUpdates(listener) }
    }
}

/**
 * The continuation is resumed at most once because isActive is checked first. Disabling a provider
 * does not resume it, so the wait then ends only with another provider's position or the timeout.
 */
@Suppress("DEPRECATION")
class SingleLocationListener(
    private val continuation: CancellableContinuation<Location>,
    private val manager: LocationManager
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        if (continuation.isActive) {
            manager.removeUpdates(this)
            continuation.resume(location)
        }
    }

    /**
     * Provider and status callbacks are empty; only an actual position affects the wait.
     */
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated by Android framework")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
