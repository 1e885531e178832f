/*
 * Renders the Spam folder as one lazy list. The list starts with a header row showing either the
 * running bulk action's text or a count, next to a "Delete all" button. Then, for each sender, a
 * heading item is followed by one item per held message. Per-message actions go through one
 * remembered lambda into the store's runSpamAction, along with the app scope and the feedback
 * callback. Sections follow the order of state.spam, because grouping keeps senders in the order
 * they first appear.
 */
package net.galdavo.greywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.data.SpamAction

/**
 * The Spam folder: held messages in one section per sender (newest sender first), each message a
 * card with restore (download for an MMS), allow, block and delete; "Delete all" empties the folder.
 * Actions run through the state store, which takes the message off the list at once.
 */
@Composable
internal fun SpamScreen(app: GreywallAppState) {
    val state = app.state
    // Keyed on store, scope and showFeedback, the lambda is rebuilt only when one of them changes,
    // so message items receive the same instance across recompositions.
    val runAction: (SpamMessage, SpamAction) -> Unit = remember(app.store, app.scope, app.showFeedback) {
        { message, action -> app.store.runSpamAction(app.scope, message, action, app.showFeedback) }
    }
    // For example, spam [a1, b1, a2] gives the sections a:[a1, a2] and b:[b1], with each sender's
    // messages still in list order.
    val sections: List<Pair<String, List<SpamMessage>>> = state.spam.groupBy { it.sender }.toList()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "spam-header") {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // While a bulk action is running, its text replaces the count; with three held
                // messages and none running, the header reads "3 held in Spam".
                Text(
                    text = state.spamBulkAction
                        ?: if (state.spam.isEmpty()) "No spam" else "${state.spam.size} held in Spam",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Disabled when the folder is empty and while a bulk action is under way, so a
                // second delete-all cannot start on top of the first.
                TextButton(
                    enabled = state.spam.isNotEmpty() && state.spamBulkAction == null,
                    onClick = { app.store.deleteAllSpam(app.scope, app.showFeedback) },
                ) { Text("Delete all") }
            }
        }
        sections.forEach { section ->
            val (sender, messages) = section
            // A one-element list, so the heading can go through the count-based items call; a
            // sender with two messages reads "sender (2)".
            val heading = listOf(sender to "$sender (${messages.size})")
            // Heading keys are built as "section:" plus the sender and message keys as "spam:"
            // plus the id, so the two kinds never collide in the same list.
            items(
                heading.size,
                key = SpamSectionItemKey({ "section:${it.first}" }, listOf(section)),
                contentType = SpamHeadingContentType(SpamHeadingNullContentType, heading),
                itemContent = spamHeadingItemContent(heading),
            )
            // Keys come from message ids, so when the store removes a message only its item leaves
            // and the other items keep their state.
            items(
                messages.size,
                key = { "spam:${messages[it].id}" },
                contentType = SpamMessageContentType({ it.transport }, messages),
            ) { SpamMessageItemContent(messages, runAction)(this, it) }
        }
    }
}
