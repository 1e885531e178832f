/*
 * Function object that forwards each message it receives into the given action-message state
 * through setActionMessage.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import net.galdavo.greywall.data.UiMessage

internal class ActionMessageSetter(
    private val actionMessage: MutableState<UiMessage?>
) : (UiMessage) -> Unit {
    override fun invoke(message: UiMessage) {
        setActionMessage(actionMessage, message)
    }
}
