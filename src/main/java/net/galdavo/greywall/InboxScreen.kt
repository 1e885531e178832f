/*
 * Shows one kind of conversation from app.state, kept in the order the state holds them. The GROUP
 * screen shows group conversations and any other screen shows direct ones. Selection lives in
 * app.selectedConversations as a set of addresses. While that set is non-empty, a bar offers
 * cancel and delete and the new-conversation button is hidden. Opening a conversation clears the
 * pending one and sets app.conversationAddress.
 */
package net.galdavo.greywall

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Badge
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.data.UiConversation

/**
 * The Direct or the Group inbox, whichever screen is chosen: its conversations newest first; a
 * tap opens one (or, while some are selected, toggles it), a long press selects, and the selected
 * ones can be deleted.
 */
@Composable
internal fun InboxScreen(app: GreywallAppState) {
    // Every screen value other than GROUP falls through to DIRECT.
    val kind = if (app.screen.value == Screen.GROUP) ConversationKind.GROUP else ConversationKind.DIRECT
    val conversations = app.state.conversations.filter { it.kind == kind }
    // This is a snapshot for this composition. The toggle and the delete action below work from
    // it, not from a fresh read of the state.
    val selected = app.selectedConversations.value
    var newConversation by remember { mutableStateOf(false) }
    // With {a} selected, toggling b gives {a, b}, and toggling a gives the empty set.
    val toggleSelection: (String) -> Unit = { address ->
        app.selectedConversations.value = if (address in selected) selected - address else selected + address
    }
    // Clears any pending conversation before setting the address to open.
    val openConversation: (String) -> Unit = { address ->
        app.pendingConversation.value = null
        app.conversationAddress.value = address
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            if (selected.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${selected.size} selected", modifier = Modifier.weight(1f))
                    TextButton(onClick = { app.selectedConversations.value = emptySet() }, content = cancelDeleteLabel)
                    // The store is given the captured set, and the selection is cleared at once
                    // without waiting for the deletion. Failures are reported through
                    // app.showFeedback.
                    TextButton(
                        onClick = {
                            app.store.deleteConversations(app.scope, selected, app.showFeedback)
                            app.selectedConversations.value = emptySet()
                        },
                        content = deleteLabel,
                    )
                }
            }
            // Each row is keyed by its conversation's address, so rows keep their state when the
            // list changes. Compose requires every key in the list to be unique.
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    conversations.size,
                    key = ItemKeyLookup({ conversationAddress(it as UiConversation) }, conversations),
                    contentType = conversationItemContentType(NullContentType, conversations),
                ) { index ->
                    val conversation = conversations[index]
                    // A long press always toggles the row. The tap is built by conversationTap
                    // from the current selection.
                    InboxConversationRow(
                        conversation = conversation,
                        selected = conversation.address in selected,
                        onClick = conversationTap(selected, openConversation, conversation, toggleSelection),
                        onLongClick = conversationToggle(toggleSelection, conversation),
                    )
                }
            }
        }
        // The button appears only while nothing is selected, so it never covers a selection in
        // progress.
        if (selected.isEmpty()) {
            ExtendedFloatingActionButton(
                onClick = { newConversation = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) { Text("New conversation") }
        }
    }
    // This local flag is forgotten when the inbox leaves the composition, which closes the
    // new-conversation screen.
    if (newConversation) {
        NewConversationScreen(app, onDismiss = { newConversation = false })
    }
}

/** One conversation: avatar, name, time of the latest message, its text and the unread count. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun InboxConversationRow(
    conversation: UiConversation,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Falls back to the raw address when the conversation has no display name.
    val name = conversation.displayName ?: conversation.address
    // An unread conversation gets a bold name and a count badge.
    val unread = conversation.unreadCount > 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatar(
            name = name,
            photoUri = conversation.photoThumbnailUri,
            modifier = Modifier.size(40.dp),
            avatarBytes = conversation.avatarBytes,
            avatarMimeType = conversation.avatarMimeType,
        )
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = name,
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // A timestamp of zero or less shows no time at all.
                if (conversation.latestTimestampEpochMillis > 0L) {
                    Text(
                        text = formatDate(conversation.latestTimestampEpochMillis),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = conversation.latestBody,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (unread) {
                    // The badge shows the exact unread count, with no cap.
                    Badge(Modifier.padding(start = 8.dp)) { Text(conversation.unreadCount.toString()) }
                }
            }
        }
    }
}
