/*
 * Draws one list row for each conversation and passes that conversation to selectTarget when the
 * row is tapped.
 */
package net.galdavo.greywall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.data.UiConversation

internal class ConversationItemContent(
    private val items: List<Any?>,
    private val selectTarget: (UiConversation) -> Unit,
) {
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val conversation = items[index] as UiConversation
        TargetRow(
            conversation.displayName ?: conversation.address,
            if (conversation.kind == ConversationKind.GROUP) "Group" else conversation.phoneLabel ?: "Direct",
            { selectTarget(conversation) },
        )
    }
}
