package net.galdavo.greywall

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiConversation

/**
 * Renames a group through the controller, passing only the conversation's address and the new
 * name.
 */
internal suspend fun renameGroup(controller: GreywallController, conversation: UiConversation, name: String) {
    controller.setGroupName(conversation.address, name)
}
