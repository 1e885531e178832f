/*
 * Builds a handler that toggles a conversation's selection by its address, whatever is selected.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiConversation

internal fun conversationToggle(
    toggleSelection: (String) -> Unit,
    conversation: UiConversation,
): () -> Unit = {
    toggleSelection(conversation.address)
}
