package net.galdavo.greywall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiMessage

/**
 * Sends a failed outgoing MMS again as it was, within the carrier's size limit, then refreshes
 * whether or not it went out.
 */
internal class ResendMessageAction(
    private val scope: CoroutineScope,
    private val showMessage: (String) -> Unit,
    private val refresh: () -> Unit,
    private val controller: GreywallController,
) : (UiMessage) -> Unit {
    override fun invoke(message: UiMessage) {
        scope.launch {
            val resent = runCatching {
                withContext(Dispatchers.IO) { controller.retryOutgoingMms(message, enforceMmsLimit = true) }
            }
            resent.onFailure { showMessage(it.message ?: "Unable to resend MMS") }
            resent.onSuccess { if (!it) showMessage("Unable to resend MMS") }
            refresh()
        }
    }
}
