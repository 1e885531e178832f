/*
 * Returns the conversation the controller builds from the given conversation and participant list;
 * callers run it on the IO dispatcher.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiConversation

internal suspend fun loadConversationWithMembers(
    controller: GreywallController,
    conversation: UiConversation,
    participants: List<String>,
): UiConversation {
    return controller.conversationWithMembers(conversation, participants)
}
