/*
 * Sets an emoji reaction on a message on the IO dispatcher, then asks the caller to refresh.
 */
package net.galdavo.greywall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiMessage

internal suspend fun conversationReaction(
    refresh: () -> Unit,
    controller: GreywallController,
    message: UiMessage,
    emoji: String,
) {
    withContext(Dispatchers.IO) {
        controller.setMessageReaction(message, emoji)
    }
    // Reached only when setMessageReaction returns normally, back on the caller's context.
    refresh()
}
