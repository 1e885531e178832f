/*
 * Wraps a coroutine scope and snackbar state as a plain string callback, so callers supply only
 * the message for showFeedback.
 */
package net.galdavo.greywall

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class ShowFeedbackCallback(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        showFeedback(scope, snackbar, message)
    }
}
