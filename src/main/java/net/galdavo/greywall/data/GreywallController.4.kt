package net.galdavo.greywall.data

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Parcelable
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import net.galdavo.greywall.core.storage.ConversationEvent
import net.galdavo.greywall.core.storage.ConversationEventKind
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.receive.MessageNotifier
import net.galdavo.greywall.telephony.receive.NotificationConversation

class GreywallController(
    private val appContext: Context,
    private val store: GreywallStore,
    private val telephony: TelephonyRepository,
    private val messageNotifier: MessageNotifier,
    private val appSettings: SharedPreferences,
) {
    fun sharedContentFromIntent(intent: Intent): SharedComposeContent? {
        // Only send actions produce content; any other intent, or one with neither text nor
        // attachments, returns null.
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return null
        // Text and subject are trimmed, blanks dropped and exact duplicates removed, so a subject
        // equal to the text appears once.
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
            text = text,
            attachments = attachments,
        )
    }

    /**
     * Stream URIs may come as a single extra, a list extra or clip data; all three are merged and
     * repeats removed.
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

    fun contactCardAttachment(contact: UiContact): PickedAttachment {
        val bytes = buildContactVCard(contact).toByteArray(Charsets.UTF_8)
        return PickedAttachment(
            fileName = "${sanitizeVCardFileName(contact.name.ifBlank { "contact" })}.vcf",
            mimeType = "text/vcard",
            bytes = bytes,
            sizeBytes = bytes.size,
        )
    }

    fun myContactCard(): MyContactCard {
        // A saved phone, even an empty one, overrides detection; only when the key was never
        // written is the first detected number used.
        val savedPhone = if (appSettings.contains("my_contact_card_phone")) {
            appSettings.getString("my_contact_card_phone", "").orEmpty()
        } else {
            detectedPhoneNumbers().firstOrNull().orEmpty()
        }
        return MyContactCard(
            name = appSettings.getString("my_contact_card_name", "").orEmpty(),
            phone = savedPhone,
            email = appSettings.getString("my_contact_card_email", "").orEmpty(),
        )
    }

    fun setMyContactCard(card: MyContactCard) {
        appSettings.edit()
            .putString("my_contact_card_name", card.name.trim())
            .putString("my_contact_card_phone", card.phone.trim())
            .putString("my_contact_card_email", card.email.trim())
            .apply()
    }

    fun myContactCardAttachment(): PickedAttachment {
        val card = myContactCard()
        require(card.hasShareableContent) { "Add your contact card details in Settings before sending it" }
        val bytes = buildContactVCard(card).toByteArray(Charsets.UTF_8)
        return PickedAttachment(
            fileName = "${sanitizeVCardFileName(card.fileNameBase)}.vcf",
            mimeType = "text/vcard",
            bytes = bytes,
            sizeBytes = bytes.size,
        )
    }

    suspend fun currentLocationMapLink(): String {
        require(locationPermissionGranted()) { "Location permission is required" }
        // A recent last-known fix is returned at once; otherwise a single update is awaited, using
        // the fine provider only if fine permission is held.
        val locationManager = appContext.getSystemService(LocationManager::class.java)!!
        // A recent last-known fix is used directly; otherwise wait for a fresh fix and fall back to the older one.
        val lastKnownLocation = getBestLastKnownLocation(locationManager)
        if (lastKnownLocation != null && lastKnownLocation.isRecentLocation()) {
            return lastKnownLocation.toMapLink(locationMapProvider())
        }
        val hasFineLocationPermission =
            appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return (locationManager.awaitSingleLocationUpdate(hasFineLocationPermission) ?: lastKnownLocation)
            ?.toMapLink(locationMapProvider())
            ?: error("Location is not available yet. Make sure device Location is on and try again.")
    }

    fun locationPermissionGranted(): Boolean =
        appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun recordCallEvent(conversation: UiConversation, targetAddress: String, targetLabel: String? = null) {
        // If normalization yields a blank string, the raw address is kept so the event always has
        // a target.
        val normalizedTarget = PhoneNumberNormalizer.normalize(targetAddress, defaultRegion()).ifBlank { targetAddress }
        val displayTarget = targetLabel?.takeIf(String::isNotBlank) ?: normalizedTarget
        store.insertConversationEvent(
            ConversationEvent(
                conversationAddress = conversation.address,
                kind = ConversationEventKind.CALL,
                timestampMillis = System.currentTimeMillis(),
                displayText = "Call placed to $displayTarget",
                targetAddress = normalizedTarget,
                targetName = targetLabel,
                participants = conversation.participants,
            ),
        )
    }

    fun richNotificationsPublic(): Boolean =
        appSettings.getBoolean("rich_notifications_public", false)

    fun setRichNotificationsPublic(enabled: Boolean) {
        appSettings.edit().putBoolean("rich_notifications_public", enabled).apply()
    }

    /**
     * An unknown or missing stored name falls back to OpenStreetMap instead of failing.
     */
    fun locationMapProvider(): LocationMapProvider =
        appSettings.getString("location_map_provider", null)
            ?.let { value -> LocationMapProvider.entries.firstOrNull { it.name == value } }
            ?: LocationMapProvider.OPEN_STREET_MAP

    fun setLocationMapProvider(provider: LocationMapProvider) {
        appSettings.edit().putString("location_map_provider", provider.name).apply()
    }

    fun spam(): List<SpamMessage> {
        // Downloaded MMS placeholders are reconciled before listing so the spam list reflects
        // completed downloads.
        reconcileDownloadedMmsPlaceholders()
        return store.listSpam()
    }

    fun markRead(message: UiMessage) {
        val conversationAddress = canonicalAddress(message.address)
        if (!message.read) {
            // A message with no provider id cannot be marked in the provider, and the whole method
            // returns here, so notifications are not refreshed either.
            val providerId = message.providerId ?: return
            telephony.markRead(providerId, message.transport)
        }
        if (message.incoming) {
            // The unread check runs on a fresh inbox read, after the provider mark above, so the
            // message just marked counts as read.
            val allMessages = inbox().filter { it.address == conversationAddress }
            val hasUnread = allMessages.any { it.incoming && !it.read }
            if (hasUnread) {
                messageNotifier.refreshIncomingIfActive(notificationConversation(conversationAddress, allMessages))
            } else {
                // With nothing left unread the notifications are cleared; if the filtered inbox is
                // empty, the message itself still supplies the addresses to cancel.
                dismissIncomingNotifications(conversationAddress, allMessages.ifEmpty { listOf(message) })
            }
        }
    }

    fun markConversationRead(address: String) {
        val conversationAddress = canonicalAddress(address)
        val allMessages = inbox().filter { it.address == conversationAddress }
        allMessages
            .filter { it.incoming && !it.read }
            .forEach { message ->
                message.providerId?.let { telephony.markRead(it, message.transport) }
            }
        dismissIncomingNotifications(conversationAddress, allMessages)
    }

    private fun notificationConversation(
        conversationAddress: String,
        messages: List<UiMessage>,
    ): NotificationConversation {
        // A "group:" prefix or any group-kind message makes this a group, whose participants are
        // normalized, stripped of blanks, deduplicated and sorted into a stable list.
        val isGroup = conversationAddress.startsWith("group:") || messages.any { it.kind == ConversationKind.GROUP }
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

    private fun dismissIncomingNotifications(conversationAddress: String, messages: List<UiMessage>) {
        messageNotifier.cancelConversation(conversationAddress)
        // Both the given and canonical forms are cancelled, and the set keeps insertion order
        // while dropping duplicates when the two forms match.
        val addresses = linkedSetOf(conversationAddress, canonicalAddress(conversationAddress))
        messages
            .filter { it.incoming }
            .forEach { message ->
                addresses += message.address
                // Incoming notifications may have been posted under a message's own address or its
                // sender, so each of these is cancelled as well as the conversation key.
                addresses += message.sender
            }
        addresses
            .filter(String::isNotBlank)
            .forEach(messageNotifier::cancelIncoming)
    }

    fun deleteConversations(addresses: Collection<String>): Int {
        var deleted = 0
        addresses.forEach { address ->
            val messages = inbox().filter { it.address == address }
            val providerTargets = providerDeletionTargets(messages, address)
            deleted += providerTargets.sumOf { target ->
                val deletedRows = telephony.deleteMessage(target.id, target.transport)
                // Local MMS media is removed only after the provider reports at least one deleted
                // row, so a failed provider delete leaves the media for the message that still
                // exists.
                if (deletedRows > 0 && target.transport == TransportKind.MMS) {
                    store.deleteLocalMmsMedia(target.id)
                }
                deletedRows
            }
            // Each distinct pending MMS id is counted once, and only when deletePendingMms reports
            // a removal, so the returned total counts real removals rather than messages scanned.
            deleted += messages.mapNotNull { it.pendingMmsId }.distinct().count { store.deletePendingMms(it) }
            deleted += store.deleteConversationEvents(address)
            messages.forEach { message -> store.setMessageReaction(message.id, null) }
        }
        // Blank addresses are dropped before clearing drafts, and the cached snapshot is touched
        // only when at least one address is non-blank.
        clearDrafts(addresses.filter { it.isNotBlank() }.toSet())
        if (addresses.any { it.isNotBlank() }) {
            removeConversationsFromCachedSnapshot(addresses)
        }
        return deleted
    }
}
