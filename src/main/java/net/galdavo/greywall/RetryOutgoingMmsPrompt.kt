/*
 * Turns promptRetryOutgoingMms into a per-message callback by capturing the scope, controller,
 * pending send-choice state and callbacks once.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiMessage

internal class RetryOutgoingMmsPrompt(
    private val scope: CoroutineScope,
    private val showMessage: (String) -> Unit,
    private val controller: GreywallController,
    private val pendingMmsSendChoice: MutableState<PendingMmsSendChoice?>,
    private val refresh: () -> Unit,
) : (UiMessage) -> Unit {
    /**
     * Each call passes the held values plus the message, in the order promptRetryOutgoingMms takes
     * them. Its result must be Unit to fit the function type.
     */
    override fun invoke(message: UiMessage) =
        promptRetryOutgoingMms(scope, showMessage, controller, pendingMmsSendChoice, refresh, message)
}
