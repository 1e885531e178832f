/*
 * Wraps the controller's lookup of retry content for one outgoing MMS message as a suspend
 * function of a coroutine scope, returning its result, which may be null.
 */
package net.galdavo.greywall

import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.MmsRetryContent
import net.galdavo.greywall.data.UiMessage

internal class OutgoingMmsRetryContent(
    private val controller: GreywallController,
    private val message: UiMessage,
) : suspend (CoroutineScope) -> MmsRetryContent? {
    override suspend fun invoke(scope: CoroutineScope): MmsRetryContent? =
        controller.outgoingMmsRetryContent(message)
}
