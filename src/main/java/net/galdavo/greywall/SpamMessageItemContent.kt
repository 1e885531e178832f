package net.galdavo.greywall

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.data.SpamAction

// Renders one spam message of the lazy list as an outlined card.
class SpamMessageItemContent(
    private val items: List<SpamMessage>,
    private val runAction: (SpamMessage, SpamAction) -> Unit,
) {
    /**
     * SpamScreen builds a new instance for every item it composes, so the class holds no state
     * beyond its two constructor values.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must stay within the items it was built from, or
        // the lookup throws.
        val message = items[index]
        // The scope parameter is not used, so the card does not use any lazy item modifiers.
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
        ) {
            SpamMessageContent(
                message = message,
                runAction = runAction,
            )
        }
    }
}

/** Body of one spam card: the message with its action rows, as spamMessageCardContent builds them. */
@Composable
internal fun ColumnScope.SpamMessageContent(message: SpamMessage, runAction: (SpamMessage, SpamAction) -> Unit) {
    // spamMessageCardContent returns ColumnScope content, which is run here with the card's column
    // as receiver.
    spamMessageCardContent(message, runAction).invoke(this)
}
