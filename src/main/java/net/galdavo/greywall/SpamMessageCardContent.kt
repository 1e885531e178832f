/*
 * Builds the card body for one spam message: sender, a clipped body, an MMS notice, transport and
 * date labels, then two rows of action buttons. Every button sends its click to the same runAction
 * callback with the message and one SpamAction, so the caller decides what restore, allow, block
 * and delete do. Click lambdas are remembered per runAction and message pair.
 */
package net.galdavo.greywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.data.SpamAction

/**
 * Returns a column-scoped lambda rather than drawing directly, so callers can pass it straight
 * into a card's content slot.
 */
internal fun spamMessageCardContent(
    message: SpamMessage,
    runAction: (SpamMessage, SpamAction) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = message.sender,
            fontWeight = FontWeight.SemiBold,
        )
        // Capped at four lines so long messages keep the card a bounded height, with the rest
        // ellipsized.
        Text(
            text = message.body,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        // Only MMS gets this notice, which matches the Download label that restoreLabel shows for
        // MMS.
        if (message.transport == TransportKind.MMS) {
            Text(
                text = "Media is blocked in Spam until you allow and restore this sender.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shows the enum constant's name as it is, for example MMS.
        Text(
            text = message.transport.name,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = formatDate(message.receivedAtEpochMillis),
            style = MaterialTheme.typography.labelSmall,
        )
        // Restore and allow use tonal buttons in this row, while block and delete below use
        // outlined ones.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keyed on both runAction and message, so a new callback or message builds a fresh
            // click lambda instead of reusing one bound to the old pair.
            FilledTonalButton(
                onClick = remember(runAction, message) { restoreClick(runAction, message) },
                content = restoreLabel(message),
            )
            FilledTonalButton(
                onClick = remember(runAction, message) { allowClick(runAction, message) },
                content = allowLabel,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = remember(runAction, message) { blockClick(runAction, message) },
                content = blockLabel,
            )
            OutlinedButton(
                onClick = remember(runAction, message) { deleteClick(runAction, message) },
                content = deleteSpamLabel,
            )
        }
    }
}

/** Restoring an MMS downloads it, so its first button says so. */
internal fun restoreLabel(message: SpamMessage): @Composable RowScope.() -> Unit = {
    Text(if (message.transport == TransportKind.MMS) "Download" else "Restore")
}

/**
 * The fixed labels are shared values because they need no per-message input.
 */
internal val allowLabel: @Composable RowScope.() -> Unit = { Text("Allow") }

internal val blockLabel: @Composable RowScope.() -> Unit = { Text("Block") }

internal val deleteSpamLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

/**
 * Each click factory binds the message and one action into a no-argument handler for a button's
 * onClick.
 */
internal fun restoreClick(runAction: (SpamMessage, SpamAction) -> Unit, message: SpamMessage): () -> Unit = {
    runAction(message, SpamAction.RESTORE)
}

internal fun allowClick(runAction: (SpamMessage, SpamAction) -> Unit, message: SpamMessage): () -> Unit = {
    runAction(message, SpamAction.ALLOW)
}

internal fun blockClick(runAction: (SpamMessage, SpamAction) -> Unit, message: SpamMessage): () -> Unit = {
    runAction(message, SpamAction.BLOCK)
}

internal fun deleteClick(runAction: (SpamMessage, SpamAction) -> Unit, message: SpamMessage): () -> Unit = {
    runAction(message, SpamAction.DELETE)
}
