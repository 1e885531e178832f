/*
 * Builds a tap handler: with nothing selected a tap opens the conversation, otherwise it toggles
 * that conversation's selection.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiConversation

internal fun conversationTap(
    selected: Set<String>,
    openConversation: (String) -> Unit,
    conversation: UiConversation,
    toggleSelection: (String) -> Unit,
): () -> Unit = {
    if (selected.isEmpty()) {
        // Both branches pass the same address string.
        openConversation(conversation.address)
    } else {
        toggleSelection(conversation.address)
    }
}
