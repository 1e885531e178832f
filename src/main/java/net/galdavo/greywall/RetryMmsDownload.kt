/*
 * Callback that retries a pending MMS download in a coroutine on the given scope. It reports a
 * failure and then refreshes the view.
 */
package net.galdavo.greywall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiMessage

internal class RetryMmsDownload(
    private val scope: CoroutineScope,
    private val showMessage: (String) -> Unit,
    private val refresh: () -> Unit,
    private val controller: GreywallController,
) : (UiMessage) -> Unit {
    override fun invoke(message: UiMessage) {
        scope.launch {
            // PendingMmsRetry is built and invoked inside the IO context, so its work stays off
            // the scope's thread. Its Boolean result says whether the retry was made.
            val retried = withContext(Dispatchers.IO) { PendingMmsRetry(controller, message)() }
            if (!retried) showMessage("Unable to retry MMS download")
            // Refresh follows every attempt, successful or not.
            refresh()
        }
    }
}
