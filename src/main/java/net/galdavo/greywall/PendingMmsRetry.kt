/*
 * Wraps one message so that invoking it asks the controller to retry that pending MMS and returns
 * the Boolean result.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiMessage

internal class PendingMmsRetry(
    private val controller: GreywallController,
    private val message: UiMessage
) {
    suspend operator fun invoke(): Boolean = controller.retryPendingMms(message)
}
