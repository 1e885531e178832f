/*
 * Binds a coroutine scope and snackbar host into a (String) -> Unit, so text is passed to
 * showFeedback by any caller holding a plain callback.
 */
package net.galdavo.greywall

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ShowFeedback(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : (String) -> Unit {
    /**
     * This method does not suspend; it passes the scope along with the text.
     */
    override fun invoke(feedback: String) {
        showFeedback(
            scope,
            snackbar,
            feedback
        )
    }
}
