package net.galdavo.greywall.data

import android.content.Context
import android.content.SharedPreferences
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.FilterMode
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import net.galdavo.greywall.core.policy.RetentionPolicy
import net.galdavo.greywall.core.storage.FilterSettingsStore
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.PendingMms
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.core.storage.RetentionSettingsStore
import net.galdavo.greywall.maintenance.RetentionCleanup
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.phone.PhoneRegionResolver
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.receive.IncomingMessageRouter

class GreywallController(
    private val appContext: Context,
    private val store: GreywallStore,
    private val telephony: TelephonyRepository,
    private val filterSettings: FilterSettingsStore,
    private val retentionSettings: RetentionSettingsStore,
    private val contacts: ContactResolver,
    private val phoneRegion: PhoneRegionResolver,
    private val drafts: SharedPreferences,
) {
    fun filterMode(): FilterMode = filterSettings.read().mode
    fun temporaryOpenUntil(): Long? = filterSettings.read().temporarilyOpenUntilEpochMillis
    fun setFilterMode(mode: FilterMode) = filterSettings.setMode(mode)
    /**
     * Stores an absolute end time, now plus the duration, so the window does not depend on when it
     * is next read.
     */
    fun temporarilyOpenFor(durationMillis: Long) = filterSettings.temporarilyOpenUntil(System.currentTimeMillis() + durationMillis)
    fun closeTemporaryOpen() = filterSettings.closeTemporaryOpen()
    fun spamRetentionDays(): Int = retentionSettings.spamRetentionDays()
    fun historyRetentionDays(): Int = retentionSettings.historyRetentionDays()
    fun spamRetentionOptions(): List<Int> = RetentionPolicy.SPAM_RETENTION_OPTIONS_DAYS
    fun historyRetentionOptions(): List<Int> = RetentionPolicy.HISTORY_RETENTION_OPTIONS_DAYS
    fun setSpamRetentionDays(days: Int) {
        retentionSettings.setSpamRetentionDays(days)
        // Cleanup runs right away so a shorter retention period takes effect without waiting for
        // the next scheduled pass.
        RetentionCleanup.runInBackground(appContext)
    }
    fun setHistoryRetentionDays(days: Int) {
        retentionSettings.setHistoryRetentionDays(days)
        RetentionCleanup.runInBackground(appContext)
    }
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
    fun allowSpam(message: SpamMessage): Boolean {
        // The rule is stored before the restore, so the restored message, and any MMS routed again
        // from it, already sees the sender as allowed.
        allowSender(message.sender)
        return restoreSpam(message)
    }
    fun blockSpam(message: SpamMessage): Boolean {
        blockSender(message.sender)
        // Blocking removes the review entry without restoring the message to the provider.
        return store.deleteSpam(message.id)
    }
    fun restoreSpam(message: SpamMessage): Boolean {
        when (message.transport) {
            TransportKind.SMS -> {
                telephony.restoreIncoming(message.sender, message.body, message.receivedAtEpochMillis)
                return store.deleteSpam(message.id)
            }
            TransportKind.MMS -> {
                // An MMS review with no stored payload cannot be restored; the spam row is kept
                // and false is returned.
                val payload = message.rawPayload ?: return false
                val retry = runCatching {
                    IncomingMessageRouter(appContext).retryReviewedMmsNotification(
                        reviewId = message.id,
                        notificationRequestId = payload,
                        receivedAtEpochMillis = message.receivedAtEpochMillis,
                    )
                }
                // If the reviewed notification can't be retried, route the stored payload directly.
                if (retry.isFailure) {
                    // Reached only when the retry threw; rawPayload is handed over as the PDU and
                    // the sender field as the subscription id. The review row is not deleted here,
                    // only tagged with reviewId, and the method still returns true.
                    IncomingMessageRouter(appContext).routeDownloadedMms(
                        subscriptionId = message.sender,
                        rawPdu = payload,
                        receivedAtEpochMillis = message.receivedAtEpochMillis,
                        reviewId = message.id,
                        allowFilteredQueue = true,
                    )
                }
            }
        }
        // For MMS, true means a retry or direct routing was attempted, not that the message
        // reached the provider; only the SMS branch deletes the spam row itself.
        return true
    }
    private fun reconcileDownloadedMmsPlaceholders() {
        val pending = store.listPendingMms(limit = 1000)
        // Runs on the same list that is matched next, so a placeholder marked FAILED here can
        // still be removed below if the provider already holds the message.
        expireStalePendingMms(pending)
        val reviews = store.listSpam(limit = 1000).filter {
            it.transport == TransportKind.MMS && it.rawPayload != null
        }
        // Skips the provider query when nothing local could be matched. Stale placeholders are
        // still expired first, so a timeout is recorded even when nothing else is pending.
        if (pending.isEmpty() && reviews.isEmpty()) return
        // Only incoming MMS rows from the newest 1,000 provider messages are compared, so a
        // placeholder whose message has scrolled past that window stays in place.
        val providerMessages = telephony.recentMessages(limit = 1_000)
            .filter { it.transport == TransportKind.MMS && it.incoming }
        val cleanup = mmsPlaceholderIdsMatchedByProvider(
            providerMessages = providerMessages,
            pending = pending,
            reviews = reviews,
            region = defaultRegion(),
        )
        cleanup.pendingIds.forEach { store.deletePendingMms(it) }
        cleanup.spamIds.forEach { store.deleteSpam(it) }
    }
    private fun expireStalePendingMms(
        pending: List<PendingMms>,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ) {
        // Each expired placeholder is marked FAILED with the shared timestamp, and its provider
        // row is flagged too, but only when a provider id was recorded.
        pending.filter { shouldExpirePendingMms(it, nowEpochMillis) }.forEach { placeholder ->
            store.updatePendingMmsStatus(
                id = placeholder.id,
                status = PendingMmsStatus.FAILED,
                message = "MMS download timed out. Tap retry to download again.",
                updatedAtEpochMillis = nowEpochMillis,
            )
            placeholder.providerMmsId?.let { providerId ->
                telephony.markIncomingMmsDownloadFailed(messageId = providerId)
            }
        }
    }
    fun authorizeConversation(conversation: UiConversation) {
        val region = defaultRegion()
        conversation.participants.forEach { address ->
            if (!contacts.isKnownContact(address, region)) allowSender(address)
        }
    }
    fun unknownMembers(conversation: UiConversation): List<UiGroupMember> {
        val region = defaultRegion()
        return conversation.participants.map { address ->
            val contact = contacts.contactForAddress(address, region)
            // The rule is read with the address exactly as given, not the canonical form.
            val rule = store.getNumberRule(address)
            UiGroupMember(
                address = address,
                name = contact?.name,
                photoThumbnailUri = contact?.photoThumbnailUri,
                isContact = contact != null,
                explicitlyAllowed = rule == GreywallStore.NumberRule.ALLOW,
                explicitlyBlocked = rule == GreywallStore.NumberRule.BLOCK,
            )
        }.filter { !it.isContact && !it.explicitlyAllowed }
    }
    /**
     * Drafts are stored under "body:" plus the conversation id, with "draft_ids" holding the set
     * of ids that have one.
     */
    fun draftBody(conversationId: String): String = drafts.getString("body:$conversationId", null).orEmpty()
    fun saveDraft(conversationId: String, body: String) {
        // A fresh set is built with plus or minus rather than changing the returned set in place;
        // both keys then change in one apply.
        val draftIds = drafts.getStringSet("draft_ids", emptySet()).orEmpty()
        val editor = drafts.edit()
        // A blank body counts as no draft, so clearDraft drops both the body and its id.
        if (body.isBlank()) {
            editor.remove("body:$conversationId")
            editor.putStringSet("draft_ids", draftIds - conversationId)
        } else {
            editor.putString("body:$conversationId", body)
            editor.putStringSet("draft_ids", draftIds + conversationId)
        }
        editor.apply()
    }
    fun clearDraft(conversationId: String) = saveDraft(conversationId, "")
    fun draftMessages(): List<DraftMessage> = (drafts.getStringSet("draft_ids", emptySet()).orEmpty())
        .mapNotNull { id ->
            draftBody(id).takeIf { it.isNotBlank() }?.let { DraftMessage(id, it) }
        }
        .sortedBy { it.conversationId }
    private fun clearDrafts(ids: Set<String>) {
        // An empty set returns early and writes nothing.
        if (ids.isEmpty()) return
        val draftIds = drafts.getStringSet("draft_ids", emptySet()).orEmpty()
        val editor = drafts.edit()
        ids.forEach { editor.remove("body:$it") }
        editor.putStringSet("draft_ids", draftIds - ids)
        editor.apply()
    }
    fun defaultRegion(): String = phoneRegion.region()
    fun detectedRegion(): String = phoneRegion.detectedRegion()
    fun countryOverride(): String = phoneRegion.override()
    fun setCountryOverride(value: String?) = phoneRegion.setOverride(value)
    fun canonicalAddress(address: String): String =
        canonicalConversationId(address, defaultRegion())
    private fun canonicalConversationId(address: String, region: String): String = when {
        // Group ids are kept as they are; every other address is normalized for the region, so
        // "allow" and "block" rules match however a number was typed.
        address.startsWith("group:") -> address
        else -> PhoneNumberNormalizer.normalize(address, region)
    }
    fun normalizeRecipient(address: String): String =
        PhoneNumberNormalizer.normalizeForSend(address, defaultRegion())
    private fun removeConversationsFromCachedSnapshot(addresses: Collection<String>) {
        val region = defaultRegion()
        // Blank canonical ids are dropped, so an address that normalizes to nothing cannot match
        // cached rows that also normalize to nothing.
        val blockedIds = addresses.map { canonicalConversationId(it, region) }.filter { it.isNotBlank() }.toSet()
        if (blockedIds.isEmpty()) return
        val snapshot = cachedMessagingSnapshot() ?: return
        val filteredMessages = snapshot.messages.filterNot {
            canonicalConversationId(it.address, region) in blockedIds
        }
        val filteredConversations = snapshot.conversations.filterNot {
            canonicalConversationId(it.address, region) in blockedIds
        }
        saveMessagingSnapshotCache(
            snapshot.copy(
                conversations = filteredConversations,
                messages = filteredMessages,
            ),
        )
        // The cache store is given the raw addresses, while the snapshot above is filtered by
        // canonical id.
        store.deleteCachedConversations(addresses)
    }
    private fun carrierGroupRecipients(recipients: List<String>): List<String> {
        val region = defaultRegion()
        val localNumbers = localPhoneNumbers(region)
        // Recipients are normalized for sending, then deduplicated, and the user's own numbers are
        // dropped. For example, the same number entered twice plus the user's own number leaves
        // one recipient.
        return recipients
            .map { PhoneNumberNormalizer.normalizeForSend(it, region) }
            .distinct()
            .filterNot { recipient ->
                PhoneNumberNormalizer.normalize(recipient, region) in localNumbers
            }
    }
    fun newDirectConversation(address: String): UiConversation {
        val recipient = normalizeRecipient(address)
        return UiConversation(
            address = recipient,
            name = null,
            photoThumbnailUri = null,
            snippet = "",
            timestampEpochMillis = 0L,
            unreadCount = 0,
            kind = ConversationKind.DIRECT,
            participants = listOf(recipient),
        )
    }
    fun newGroupConversation(recipients: List<String>): UiConversation {
        val normalized = carrierGroupRecipients(recipients)
        // Checked after deduplication and removal of the user's own numbers, so two entries of one
        // number are rejected.
        require(normalized.size >= 2) { "Enter at least two group recipients" }
        // The id comes from the normalized list, so the same recipients given in the same order
        // map to the same group and its stored profile.
        val id = "group:${hashConversation(normalized)}"
        val profile = store.groupProfile(id)
        return UiConversation(
            address = id,
            name = profile?.displayName ?: normalized.joinToString(", "),
            photoThumbnailUri = null,
            avatarBytes = profile?.avatarBytes,
            avatarMimeType = profile?.avatarMimeType,
            snippet = "",
            timestampEpochMillis = 0L,
            unreadCount = 0,
            kind = ConversationKind.GROUP,
            participants = normalized,
        )
    }
}
