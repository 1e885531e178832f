package net.galdavo.greywall.data

import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind

/**
 * Only incoming unread messages change, and only conversations with a positive unread count are
 * copied.
 */
internal fun markConversationReadLocally(
    state: MessagingUiState,
    address: String,
): MessagingUiState {
    return state.copy(
        messages = state.messages.map { message ->
            if (message.address == address && message.incoming && !message.read) {
                message.copy(read = true)
            } else {
                message
            }
        },
        conversations = state.conversations.map { conversation ->
            if (conversation.address == address && conversation.unreadCount > 0) {
                conversation.copy(unreadCount = 0)
            } else {
                conversation
            }
        },
    )
}

internal fun shouldPreserveCurrentMessagingSnapshot(
    current: MessagingUiState,
    snapshot: MessagingSnapshot?,
    consecutiveEmptySnapshotRefreshes: Int,
): Boolean {
    // Keeps the current lists only for the first empty snapshot after content was shown; once the
    // empty-refresh count is nonzero, the empty result is accepted.
    return snapshot != null &&
        !snapshot.hasConversationContent() &&
        current.hasConversationContent() &&
        consecutiveEmptySnapshotRefreshes == 0
}

internal fun mergeLoadedMessagingState(
    current: MessagingUiState,
    snapshot: MessagingSnapshot?,
    spam: List<SpamMessage>,
    drafts: List<DraftMessage>,
    preserveCurrentSnapshot: Boolean,
    hiddenConversationIds: Set<String> = emptySet(),
): MessagingUiState {
    // Hidden conversations are dropped after the merge, so a snapshot that still holds them cannot
    // bring them back.
    return withoutConversations(
        current.copy(
            messages = snapshot?.messages?.takeUnless { preserveCurrentSnapshot }
                ?: current.messages,
            conversations = snapshot?.conversations?.takeUnless { preserveCurrentSnapshot }
                ?: current.conversations,
            contacts = snapshot?.contacts?.takeUnless { preserveCurrentSnapshot } ?: current.contacts,
            spam = spam,
            drafts = drafts,
            initialLoadComplete = current.initialLoadComplete || snapshot != null || current.hasConversationContent(),
            spamActions = current.spamActions.filterKeys { spamId -> spam.any { it.id == spamId } },
            spamBulkAction = null,
        ),
        hiddenConversationIds = hiddenConversationIds,
    )
}

internal fun withoutConversations(
    state: MessagingUiState,
    conversationIds: Set<String>,
): MessagingUiState {
    // An empty set returns the same instance, with no list copying.
    if (conversationIds.isEmpty()) return state
    return state.copy(
        messages = state.messages.filterNot { it.address in conversationIds },
        conversations = state.conversations.filterNot { it.address in conversationIds },
        drafts = state.drafts.filterNot { it.conversationId in conversationIds },
    )
}

/**
 * A null cache gives the all-default state, so initial load is still incomplete.
 */
internal fun messagingStateFromCachedSnapshot(snapshot: MessagingSnapshot?): MessagingUiState {
    if (snapshot == null) return MessagingUiState()
    return MessagingUiState(
        messages = snapshot.messages,
        conversations = snapshot.conversations,
        contacts = snapshot.contacts,
        initialLoadComplete = snapshot.hasConversationContent(),
    )
}

/**
 * Contacts are ignored, so a state holding only contacts counts as empty.
 */
internal fun MessagingUiState.hasConversationContent(): Boolean {
    return messages.isNotEmpty() || conversations.isNotEmpty()
}

internal fun MessagingSnapshot.hasConversationContent(): Boolean {
    return messages.isNotEmpty() || conversations.isNotEmpty()
}

internal fun spamActionSuccessMessage(
    action: SpamAction,
    transport: TransportKind,
): String {
    // For MMS, restoring or allowing starts a download, so the message says that instead of
    // "restored".
    return when (action) {
        SpamAction.RESTORE -> if (transport == TransportKind.MMS) "MMS download started" else "Message restored"
        SpamAction.ALLOW -> if (transport == TransportKind.MMS) {
            "Sender allowed; MMS download started"
        } else {
            "Sender allowed; message restored"
        }
        SpamAction.BLOCK -> "Sender blocked"
        SpamAction.DELETE -> "Spam message deleted"
    }
}
