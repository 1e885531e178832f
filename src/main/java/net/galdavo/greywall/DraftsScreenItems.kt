package net.galdavo.greywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.galdavo.greywall.data.DraftMessage

// Item content of the drafts list: one clickable card per draft.
class DraftsScreenItems(
    private val items: List<DraftMessage>,
    private val openConversation: (DraftMessage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside the list, so item count must come from this same
        // list.
        val draft = this.items[index]
        // The click action is rebuilt when either the callback or the draft changes, so a card
        // never opens a stale draft.
        val onClick = remember(this.openConversation, draft) { draftOpenAction(this.openConversation, draft) }
        // The card's click handler is the remembered action.
        OutlinedCard(onClick = onClick, modifier = Modifier.fillMaxWidth(), content = draftCardContent(draft))
    }
}

/** Click action that hands its one fixed draft to the open callback. */
internal fun draftOpenAction(openConversation: (DraftMessage) -> Unit, draft: DraftMessage): () -> Unit = {
    openConversation(draft)
}

/** Card body of a draft: the conversation it belongs to and the start of its text. */
internal fun draftCardContent(draft: DraftMessage): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = draft.conversationId,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = draft.body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
