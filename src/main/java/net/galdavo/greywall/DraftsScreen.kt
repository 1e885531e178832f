/*
 * Lists the drafts from the latest state in a padded, spaced column; tapping one opens its
 * conversation by conversationId.
 */
package net.galdavo.greywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Saved drafts, one card each; a tap opens the draft's conversation. */
@Composable
internal fun DraftsScreen(app: GreywallAppState) {
    val drafts = app.state.drafts
    LazyColumn(
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(drafts.size) { index ->
            DraftsScreenItems(drafts) { draft ->
                app.pendingConversation.value = null
                app.conversationAddress.value = draft.conversationId
            }(this, index)
        }
    }
}
