/*
 * Authorizes a conversation on the IO dispatcher, then asks the caller to refresh.
 */
package net.galdavo.greywall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiConversation

internal suspend fun conversationAuthorize(
    refresh: () -> Unit,
    controller: GreywallController,
    conversation: UiConversation,
) {
    withContext(Dispatchers.IO) {
        controller.authorizeConversation(conversation)
    }
    // Runs back on the caller's context, and only if authorization didn't throw.
    refresh()
}
