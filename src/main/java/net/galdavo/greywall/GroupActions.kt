/*
 * Builds a group conversation's "More" menu and the three dialogs it opens. Each dialog is shown
 * while its own boolean state is true, and closes by setting that state back to false. The menu
 * items only flip those flags or launch the image picker, so a dialog appears on the next
 * recomposition. Each dialog closes itself before starting its work on app.scope, so the work goes
 * on after the dialog leaves the composition. The call path ends in greywallAppRefresh, which does
 * nothing while the role or permissions are missing.
 */
package net.galdavo.greywall

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.UiContact
import net.galdavo.greywall.data.UiConversation

/** A group conversation's own actions: rename, avatar, members and calling a member. */
@Composable
internal fun GroupActions(app: GreywallAppState, conversation: UiConversation) {
    // Each flag drives one dialog at the end of this function. The flag is set true from the menu,
    // and the dialog sets it false on save, cancel or dismiss.
    val menuOpen = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf(false) }
    val editingMembers = remember { mutableStateOf(false) }
    val calling = remember { mutableStateOf(false) }
    // GetContent returns null when the picker is cancelled, so only a chosen image starts the
    // avatar update. The launcher has to be registered during composition, before any item can
    // launch it.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            app.scope.launch {
                groupAvatarUpdate(app.controller, conversation, uri, app.store, app.scope, app.roleHeld, app.permissionsGranted, app.snackbar)
            }
        }
    }
    Box {
        TextButton(onClick = { menuOpen.value = true }) { Text("More") }
        // Every item closes the menu before acting, so the menu is not left open behind the dialog
        // or the picker.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            DropdownMenuItem(text = { Text("Rename") }, onClick = { menuOpen.value = false; renaming.value = true })
            DropdownMenuItem(text = { Text("Avatar") }, onClick = { menuOpen.value = false; avatarLauncher.launch("image/*") })
            DropdownMenuItem(text = { Text("Edit members") }, onClick = { menuOpen.value = false; editingMembers.value = true })
            DropdownMenuItem(text = { Text("Call") }, onClick = { menuOpen.value = false; calling.value = true })
        }
    }
    // These are shown only while their flags are true. A dialog whose flag is false is not
    // composed, so its remembered fields start over the next time it opens.
    if (renaming.value) RenameGroupDialog(app, conversation, renaming)
    if (editingMembers.value) GroupMembersDialog(app, conversation, editingMembers)
    if (calling.value) GroupCallDialog(app, conversation, calling)
}

/**
 * Edits the group's name, starting from its current display name or an empty field when it has
 * none. Save closes the dialog first and then renames in a coroutine. Any exception from the
 * rename is shown as feedback, with a fixed text when the exception has no message.
 */
@Composable
private fun RenameGroupDialog(app: GreywallAppState, conversation: UiConversation, renaming: MutableState<Boolean>) {
    // Remembered without a key, so the field is seeded from the display name once each time the
    // dialog is composed.
    val name = remember { mutableStateOf(conversation.displayName.orEmpty()) }
    AlertDialog(
        onDismissRequest = { renaming.value = false },
        title = { Text("Rename group") },
        text = {
            OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Group name") }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = {
                renaming.value = false
                app.scope.launch {
                    // runCatching turns a thrown failure into feedback instead of ending the
                    // coroutine with an exception.
                    runCatching {
                        renameGroupAndRefresh(
                            app.controller, conversation, name.value, app.store, app.scope, app.roleHeld,
                            app.permissionsGranted, app.snackbar,
                        )
                    }.onFailure { app.showFeedback(it.message ?: "Unable to rename group") }
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { renaming.value = false }, content = cancelLabel) },
    )
}

/**
 * The members being edited: the current ones (select and remove) above the contacts' numbers that
 * are not members (search, select and add with "+", which also adds a typed number). Save opens
 * the group with these members.
 */
@Composable
private fun GroupMembersDialog(app: GreywallAppState, conversation: UiConversation, editing: MutableState<Boolean>) {
    // The contacts are read from app.state on every recomposition, so both lists follow contact
    // changes while the dialog is open.
    val contacts = app.state.contacts
    // These edits stay local until Save. Cancel or dismiss drops them.
    val members = remember { mutableStateOf(conversation.participants) }
    val removeSelection = remember { mutableStateOf(emptySet<String>()) }
    val addSelection = remember { mutableStateOf(emptySet<String>()) }
    val query = remember { mutableStateOf("") }
    val manualEntry = remember { mutableStateOf("") }
    // A current member is shown under the name of the first contact with an equivalent number.
    // With no such contact, the raw address is the name; the subtitle is always the address.
    val memberChoices = members.value.map { address ->
        val contact = contactFor(contacts, address)
        GroupMemberChoice(
            address, contact?.name ?: address, address, contact?.resolvedPhotoThumbnailUri,
            contact?.avatarBytes, contact?.avatarMimeType, isCurrent = true,
        )
    }
    // Gives one choice per contact number, with the subtitle "number  label". A number judged by
    // equivalentMember to be an existing member is hidden, even when it is written differently.
    // The rest must also match the query.
    val addChoices = contacts.flatMap { contact ->
        contact.numbers.map { number ->
            GroupMemberChoice(
                number.number, contact.name, "${number.number}  ${number.label}", contact.resolvedPhotoThumbnailUri,
                contact.avatarBytes, contact.avatarMimeType, isCurrent = false,
            )
        }
    }.filter { choice -> members.value.none { it.equivalentMember(choice.address) } && choice.matches(query.value) }
    AlertDialog(
        onDismissRequest = { editing.value = false },
        title = { Text("Group members") },
        text = {
            Column {
                // Each list is capped at 200dp, so both lists and the entry fields fit in the
                // dialog together.
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    // The builder returned for the member choices is called with this item scope
                    // and the row's index.
                    items(memberChoices.size) { GroupMemberRemoveItemContent(memberChoices, removeSelection)(this, it) }
                }
                // Enabled only while at least one member is selected for removal.
                TextButton(
                    enabled = removeSelection.value.isNotEmpty(),
                    onClick = GroupMembersRemoveAction(members, removeSelection),
                ) { Text("Remove selected") }
                OutlinedTextField(value = query.value, onValueChange = { query.value = it }, label = searchContactsDialogText, singleLine = true)
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    items(addChoices.size) { GroupMemberAddItemContent(addChoices, addSelection)(this, it) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = manualEntry.value,
                        onValueChange = { manualEntry.value = it },
                        label = { Text("Phone number") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Enabled when there is a selection or typed non-blank text. The action gets
                    // the addresses of only those choices that pass the current filter.
                    TextButton(
                        enabled = addSelection.value.isNotEmpty() || manualEntry.value.isNotBlank(),
                        onClick = GroupMembersAddAction(addChoices.map { it.address }, members, addSelection, manualEntry),
                    ) { addIconText() }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = members.value != conversation.participants,
                onClick = {
                    editing.value = false
                    app.scope.launch {
                        // Enabled only when the edited list differs from the participants. Lists
                        // compare in order, so removing a member and adding it back moves it to
                        // the end and counts as a change. This call also receives the navigation
                        // states: pending conversation, address and screen.
                        updateGroup(
                            app.controller, conversation, members.value, app.pendingConversation, app.conversationAddress,
                            app.screen, app.store, app.scope, app.roleHeld, app.permissionsGranted, app.snackbar,
                        )
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { editing.value = false }, content = cancelLabel) },
    )
}

/** Picks a member to call: the phone's dialer opens on the number and the call is noted in the conversation. */
@Composable
private fun GroupCallDialog(app: GreywallAppState, conversation: UiConversation, calling: MutableState<Boolean>) {
    // Pairs each participant with its matching contact, or with null when no contact number is
    // equivalent.
    val targets = conversation.participants.map { it to contactFor(app.state.contacts, it) }
    // The dialog closes before the dialer starts. ACTION_DIAL only opens the dialer on the number.
    // A missing dialer app makes startActivity throw, which is shown as feedback. The call is
    // recorded off the main thread, and only after the dialer has opened. The store is refreshed
    // only after recording succeeds.
    val call: (String, String?) -> Unit = { address, name ->
        calling.value = false
        runCatching { app.activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", address, null))) }
            .onSuccess {
                app.scope.launch {
                    runCatching { withContext(Dispatchers.IO) { app.controller.recordCallEvent(conversation, address, name) } }
                        .onSuccess { greywallAppRefresh(app.store, app.scope, app.roleHeld, app.permissionsGranted) }
                        .onFailure { app.showFeedback(it.message ?: "Unable to record call") }
                }
            }
            .onFailure { app.showFeedback(it.message ?: "Unable to start call") }
    }
    // The row builder is made once per composition from the targets and the call action. Each list
    // item invokes it with its index, so the item count must equal targets.size.
    val rows = GroupCallPickerItems(targets, call)
    AlertDialog(
        onDismissRequest = { calling.value = false },
        title = { Text("Call a member", style = MaterialTheme.typography.titleMedium) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                items(targets.size) { rows(this, it) }
            }
        },
        confirmButton = { TextButton(onClick = { calling.value = false }, content = cancelDialogLabel) },
    )
}

/** The contact one of whose numbers is this member's, if any. */
private fun contactFor(contacts: List<UiContact>, address: String): UiContact? =
    contacts.firstOrNull { contact -> contact.numbers.any { it.number.equivalentMember(address) } }
