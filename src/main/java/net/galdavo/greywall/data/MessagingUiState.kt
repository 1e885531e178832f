/*
 * Immutable messaging screen state, updated by copying. spamActions maps a spam message id to its
 * in-progress label, spamBulkAction labels a running bulk delete, and initialLoadComplete latches
 * after the first load.
 */
package net.galdavo.greywall.data

import net.galdavo.greywall.core.model.SpamMessage

data class MessagingUiState(
    val messages: List<UiMessage> = emptyList(),
    val conversations: List<UiConversation> = emptyList(),
    val contacts: List<UiContact> = emptyList(),
    val spam: List<SpamMessage> = emptyList(),
    val drafts: List<DraftMessage> = emptyList(),
    val initialLoadComplete: Boolean = false,
    val syncActive: Boolean = false,
    val spamActions: Map<Long, String> = emptyMap(),
    val spamBulkAction: String? = null,
    val loading: Boolean = false,
    val deleting: Boolean = false,
)
