/*
 * Callback that marks an outgoing MMS as sent. The work runs in a coroutine on the given scope, so
 * the caller never waits. After that it reports a failure and refreshes the view.
 */
package net.galdavo.greywall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiMessage

internal class MarkMmsSent(
    private val scope: CoroutineScope,
    private val showMessage: (String) -> Unit,
    private val refresh: () -> Unit,
    private val controller: GreywallController,
) : (UiMessage) -> Unit {
    override fun invoke(message: UiMessage) {
        scope.launch {
            // Only the controller call runs on the IO dispatcher. Execution then resumes in the
            // scope's context for the UI callbacks.
            val marked = withContext(Dispatchers.IO) { controller.markOutgoingMmsSent(message) }
            if (!marked) showMessage("Unable to mark MMS sent")
            // Runs whether or not the marking succeeded, so the view shows the stored state in
            // both cases.
            refresh()
        }
    }
}
