/*
 * Reads a conversation's address, so the address can be passed wherever a function value is
 * needed.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiConversation

private object ConversationAddressGetter : (UiConversation) -> String {
    override fun invoke(conversation: UiConversation): String = conversation.address
}
