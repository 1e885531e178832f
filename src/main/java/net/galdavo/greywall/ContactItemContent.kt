/*
 * Draws one list row for each contact phone number, showing the contact name and the number with
 * its label; tapping the row opens a direct conversation and hands it to selectTarget.
 */
package net.galdavo.greywall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiConversation

internal class ContactItemContent(
    private val items: List<Any?>,
    private val controller: GreywallController,
    private val selectTarget: (UiConversation) -> Unit,
    private val showMessage: (String) -> Unit,
) {
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val target = items[index] as ContactTarget
        TargetRow(
            target.contact.name,
            "${target.number.number}  ${target.number.label}",
            {
                // Any exception from starting the conversation is caught and shown through
                // showMessage, falling back to fixed text when the error has no message.
                runCatching { controller.newDirectConversation(target.number.number) }
                    .onSuccess(selectTarget)
                    .onFailure { error -> showMessage(error.message ?: "Unable to start conversation") }
            },
        )
    }
}
