package net.galdavo.greywall

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.galdavo.greywall.data.UiContact
import net.galdavo.greywall.data.UiConversation

/**
 * Picks the target of a new conversation, from contacts, a typed number or an existing one.
 * "Search contacts" filters the contacts and conversations; a contact with several numbers asks
 * which one. Start takes the typed number, or several separated by commas for a group. The picked
 * conversation opens (an existing one by its address); Cancel calls onDismiss.
 */
@Composable
internal fun NewConversationScreen(app: GreywallAppState, onDismiss: () -> Unit) {
    val controller = app.controller
    val query = remember { mutableStateOf("") }
    val choosing = remember { mutableStateOf<UiContact?>(null) }
    val selectTarget: (UiConversation) -> Unit = { conversation ->
        if (app.state.conversations.any { it.address == conversation.address }) {
            setConversationAddress(app.conversationAddress, conversation.address)
        } else {
            setPendingConversation(app.pendingConversation, conversation)
        }
    }
    val openNumber: (String) -> Unit = { number ->
        runCatching { controller.newDirectConversation(number) }
            .onSuccess(selectTarget)
            .onFailure { app.showFeedback(it.message ?: "Unable to start conversation") }
    }
    val term = query.value.trim()
    val digits = term.filter(Char::isDigit)
    val contacts = app.state.contacts.filter { contact ->
        term.isEmpty() || contact.name.contains(term, ignoreCase = true) ||
            (digits.isNotEmpty() && contact.numbers.any { it.number.filter(Char::isDigit).contains(digits) })
    }
    val conversations: List<Any?> = app.state.conversations.filter { conversation ->
        term.isEmpty() || (conversation.displayName ?: "").contains(term, ignoreCase = true) ||
            conversation.address.contains(term, ignoreCase = true)
    }
    val conversationRows = ConversationItemContent(conversations, selectTarget).content

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.padding(8.dp)) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = searchContactsLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                items(contacts.size, key = { "contact:${contacts[it].id}" }) { index ->
                    val contact = contacts[index]
                    TargetRow(
                        contact.name,
                        contact.numbers.joinToString(", ") { it.number },
                        ContactTapHandler(contact, openNumber, choosing),
                    )
                }
                items(conversations.size, key = { "conversation:${(conversations[it] as UiConversation).address}" }) { index ->
                    conversationRows(this, index)
                }
            }
            Row {
                TextButton(onClick = onDismiss, content = cancelLabel)
                TextButton(
                    enabled = digits.isNotEmpty(),
                    onClick = {
                        val numbers = term.split(',', ';').map(String::trim).filter(String::isNotEmpty)
                        runCatching {
                            if (numbers.size > 1) controller.newGroupConversation(numbers) else controller.newDirectConversation(numbers.single())
                        }
                            .onSuccess(selectTarget)
                            .onFailure { app.showFeedback(it.message ?: "Unable to start conversation") }
                    },
                    content = startLabel,
                )
            }
        }
    }

    choosing.value?.let { contact ->
        val targets: List<Any?> = contact.numbers.map { ContactTarget(contact, it) }
        val targetRows = ContactItemContent(targets, controller, selectTarget, app.showFeedback).content
        AlertDialog(
            onDismissRequest = { choosing.value = null },
            confirmButton = { TextButton(onClick = { choosing.value = null }, content = cancelLabel) },
            title = { Text(contact.name) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(targets.size) { index -> targetRows(this, index) }
                }
            },
        )
    }
}
