/*
 * Shows the phone's contacts and the dialogs that act on them. ContactsScreen keeps one nullable
 * state per dialog (number chooser, actions, delete, editor, avatar settings, photo pick); each
 * dialog shows while its state is set and clears it on close. The actions dialog hands off to the
 * next dialog by clearing itself and setting that dialog's state. Work that touches the controller
 * runs in the app scope, mostly on IO, and then calls refresh so app.state reloads the contacts.
 * ContactEditor saves a name and number or opens the system contact editor. AvatarSettingsDialog
 * picks the avatar source, sets or clears local and Gravatar images, and asks for Gravatar consent
 * once.
 */
package net.galdavo.greywall

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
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
import net.galdavo.greywall.core.storage.AvatarSource
import net.galdavo.greywall.data.UiContact
import net.galdavo.greywall.data.UiConversation

/**
 * The phone's contacts with their avatars. A tap opens the contact's conversation (or asks which
 * number, when there are several); a long press opens the contact's actions: edit, avatar
 * settings, contact photo and delete. "+" adds a contact.
 */
@Composable
internal fun ContactsScreen(app: GreywallAppState) {
    val controller = app.controller
    val scope = app.scope
    val showMessage = app.showFeedback
    // Remembered per store, so the same lambda is handed to every action until the store changes.
    val refresh = remember(app.store) { { greywallAppRefresh(app.store, app.scope, app.roleHeld, app.permissionsGranted) } }
    // The contact whose long-press actions dialog is open, or null when it is closed.
    val actionContact = remember { mutableStateOf<UiContact?>(null) }
    // The contact whose numbers are being offered in the chooser dialog.
    val choosing = remember { mutableStateOf<UiContact?>(null) }
    // The contact waiting for delete confirmation.
    val deletingContact = remember { mutableStateOf<UiContact?>(null) }
    // Ids left out of the list even though app.state still has them. The set is passed to
    // deleteContactAndReport and lasts while this screen stays composed.
    val locallyDeletedContactIds = remember { mutableStateOf(emptySet<Long>()) }
    // The contact being edited; adding is a blank contact (id 0) that is not on the phone yet.
    val editingContact = remember { mutableStateOf<UiContact?>(null) }
    // The contact whose avatar settings dialog is open.
    val avatarContact = remember { mutableStateOf<UiContact?>(null) }
    // Set just before the photo picker opens, so its result callback knows which contact the
    // picked image is for.
    val photoContact = remember { mutableStateOf<UiContact?>(null) }

    // A conversation that is already loaded is opened by its address. Any other is kept as the
    // pending conversation, which ConversationScreen shows until its first message is loaded.
    val selectTarget: (UiConversation) -> Unit = { conversation ->
        if (app.state.conversations.any { it.address == conversation.address }) {
            // The conversation exists in app.state, so selecting its address is enough.
            setConversationAddress(app.conversationAddress, conversation.address)
        } else {
            // Not loaded yet, so the whole UiConversation is handed over for ConversationScreen to
            // show meanwhile.
            setPendingConversation(app.pendingConversation, conversation)
        }
    }
    // Builds a direct conversation for one number. Any exception from newDirectConversation is
    // shown as feedback and nothing opens.
    val openConversation: (String) -> Unit = { number ->
        runCatching { controller.newDirectConversation(number) }
            .onSuccess(selectTarget)
            .onFailure { showMessage(it.message ?: "Unable to start conversation") }
    }
    // GetContent returns a null uri when the user cancels the picker.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val contact = photoContact.value
        // Cleared before the update starts, so a later pick cannot reuse this contact.
        photoContact.value = null
        // The update runs only when there is both a picked image and the contact it was picked
        // for.
        if (uri != null && contact != null) scope.launch { contactPhotoUpdate(controller, contact, uri, refresh, showMessage) }
    }

    // A row shows the contact's first number, so only contacts with a number are listed.
    val contacts = app.state.contacts.filter { it.id !in locallyDeletedContactIds.value && it.numbers.isNotEmpty() }
    // Row content for the filtered list. It receives the states whose setting opens the number
    // chooser and the actions dialog below.
    val rowContent = ContactRowContent(contacts, openConversation, actionContact, choosing)
    Box(modifier = Modifier.fillMaxSize()) {
        // Drawn over the empty LazyColumn when every contact is filtered out or none are loaded.
        if (contacts.isEmpty()) {
            Text("No contacts", modifier = Modifier.padding(16.dp))
        }
        // The bottom padding lets the last row scroll clear of the floating add button.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
            // Rows are keyed by contact id, so ids must be unique within the list, as Compose
            // requires for lazy keys.
            items(contacts.size, key = { contacts[it].id }) { rowContent(this, it) }
        }
        // Adding starts the editor with a blank contact of id 0, which ContactEditor treats as a
        // new contact.
        FloatingActionButton(
            onClick = { editingContact.value = UiContact(id = 0L, name = "", photoThumbnailUri = null, numbers = emptyList()) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        ) { addIconText() }
    }

    // Offers one row per number of the contact. The targets are typed List<Any?> because that is
    // the list ContactItemContent receives.
    choosing.value?.let { contact ->
        val targets: List<Any?> = contact.numbers.map { ContactTarget(contact, it) }
        // Each row is given selectTarget, so a picked number goes through the same open-or-pending
        // path as a direct tap.
        val targetRows = ContactItemContent(targets, controller, selectTarget, showMessage).content
        // Has only a Cancel button; choosing happens through the number rows.
        AlertDialog(
            onDismissRequest = { choosing.value = null },
            confirmButton = { TextButton(onClick = { choosing.value = null }, content = cancelDialogLabel) },
            title = { Text(contact.name) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Rows have no key, so their state follows their position in the list.
                    items(targets.size) { index -> targetRows(this, index) }
                }
            },
        )
    }

    // Each action first clears this dialog and then sets the next one's state, so only one of the
    // two is shown.
    actionContact.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { actionContact.value = null },
            confirmButton = { TextButton(onClick = { actionContact.value = null }, content = cancelContactActionsLabel) },
            title = { Text(contact.name) },
            text = {
                Column {
                    // Opens ContactEditor in edit mode with this contact, whose id is non-zero.
                    TextButton(onClick = { actionContact.value = null; editingContact.value = contact }, content = editLabel)
                    // Opens AvatarSettingsDialog for this contact.
                    TextButton(onClick = { actionContact.value = null; avatarContact.value = contact }, content = avatarSettingsTitle)
                    // photoContact must be set before launch; the result callback reads and clears
                    // it.
                    TextButton(
                        onClick = {
                            actionContact.value = null
                            photoContact.value = contact
                            photoLauncher.launch("image/*")
                        },
                        content = updateContactPhotoLabel,
                    )
                    // Deleting goes through its own confirmation dialog first.
                    TextButton(onClick = { actionContact.value = null; deletingContact.value = contact }, content = deleteContactActionLabel)
                }
            },
        )
    }

    // Confirming clears this dialog at once; the delete then runs in the app scope.
    deletingContact.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { deletingContact.value = null },
            title = deleteContactTitle,
            text = { Text(contact.name) },
            confirmButton = {
                TextButton(
                    onClick = {
                        deletingContact.value = null
                        scope.launch {
                            // Receives the hidden-ids set and the chooser and actions states as
                            // well as refresh and feedback.
                            deleteContactAndReport(controller, contact, showMessage, refresh, locallyDeletedContactIds, choosing, actionContact)
                        }
                    },
                    content = deleteContactLabel,
                )
            },
            dismissButton = { TextButton(onClick = { deletingContact.value = null }, content = cancelDeleteContactLabel) },
        )
    }

    // Shown while a contact, or the blank id-0 contact, is being edited or added.
    editingContact.value?.let { contact -> ContactEditor(app, contact, editingContact, refresh) }
    // The chosen contact is looked up again by id on every recomposition. After a refresh, the
    // chips and the enabled clear buttons then reflect the stored state; if the id is gone, the
    // snapshot taken when the dialog opened is used.
    avatarContact.value?.let { chosen ->
        // The dialog follows refreshes, so the source and the clear buttons show the stored state.
        val contact = app.state.contacts.firstOrNull { it.id == chosen.id } ?: chosen
        // Passes the avatar state in so the dialog and its helpers can close it.
        AvatarSettingsDialog(app, contact, avatarContact, refresh)
    }
}

/** Adds a contact (id 0) or edits one: name and number here, or the phone's own contact editor. */
@Composable
private fun ContactEditor(app: GreywallAppState, contact: UiContact, editingContact: MutableState<UiContact?>, refresh: () -> Unit) {
    // Id 0 marks the blank contact built by the add button.
    val adding = contact.id == 0L
    // Keyed by contact id, so typed text survives recomposition but resets when a different
    // contact opens.
    val name = remember(contact.id) { mutableStateOf(contact.name) }
    // Starts from the contact's first raw number, or empty when it has none, as a new contact has.
    val number = remember(contact.id) { mutableStateOf(contact.numbers.firstOrNull()?.rawNumber.orEmpty()) }
    // Closing by dismiss or Cancel drops the typed name and number.
    AlertDialog(
        onDismissRequest = { editingContact.value = null },
        title = { Text(if (adding) "Add contact" else "Edit contact") },
        text = {
            Column {
                // Single-line fields, so the name and number cannot contain line breaks typed from
                // the keyboard.
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(value = number.value, onValueChange = { number.value = it }, label = { Text("Phone number") }, singleLine = true)
                // Closes this dialog before handing off, so unsaved text here is dropped. An
                // activity start that throws, for example when no contacts app exists, is reported
                // with its message.
                TextButton(onClick = {
                    editingContact.value = null
                    val intent: Intent = if (adding) app.controller.newContactIntent() else app.controller.editContactIntent(contact.id, contact.lookupKey)
                    runCatching { app.activity.startActivity(intent) }
                        .onFailure { app.showFeedback(it.message ?: "No contacts app") }
                }) { Text("Open in Contacts app") }
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.value.isNotBlank() && (!adding || number.value.isNotBlank()),
                onClick = {
                    app.scope.launch {
                        // Save is enabled only with a non-blank name, and when adding also a
                        // non-blank number. Any exception from the IO work keeps the dialog open
                        // and shows its message.
                        runCatching {
                            withContext(Dispatchers.IO) {
                                if (adding) {
                                    // Both values are trimmed, so leading and trailing spaces are
                                    // not saved.
                                    app.controller.addContact(name.value.trim(), number.value.trim())
                                } else {
                                    // A blank number is passed as null rather than an empty
                                    // string; a non-blank one is trimmed first.
                                    app.controller.updateContact(contact.id, name.value.trim(), number.value.trim().ifBlank { null })
                                }
                            }
                        }.onSuccess {
                            // The dialog closes only after the save returned, then contacts reload
                            // and the outcome is shown.
                            editingContact.value = null
                            refresh()
                            app.showFeedback(if (adding) "Contact added" else "Contact updated")
                        }.onFailure { app.showFeedback(it.message ?: "Unable to save contact") }
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { editingContact.value = null }, content = cancelLabel) },
    )
}

/**
 * One contact's avatar: which source it shows (or the global priority), a local image, and its
 * Gravatar, looked up only after the user has agreed to send email hashes to Gravatar.
 */
@Composable
private fun AvatarSettingsDialog(app: GreywallAppState, contact: UiContact, avatarContact: MutableState<UiContact?>, refresh: () -> Unit) {
    // The dialog works on the contact passed in, which the caller looks up again by id after each
    // refresh.
    val controller = app.controller
    val scope = app.scope
    val showMessage = app.showFeedback
    // Closes the dialog by clearing the state that ContactsScreen shows it for.
    val dismiss = { avatarContact.value = null }
    // True from the moment a sync starts. It disables the Sync button and changes its label;
    // syncGravatarAndReport receives this state.
    val syncing = remember { mutableStateOf(false) }
    // Keyed by contact id, so another contact starts with an empty status. Empty text is not
    // shown.
    val status = remember(contact.id) { mutableStateOf("") }
    // Shows the Gravatar consent dialog below when the consent flag is not yet stored.
    val confirmingPrivacy = remember { mutableStateOf(false) }
    // A null uri from a cancelled picker leaves the avatar as it is.
    val localLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { LocalAvatarUpdate(controller, contact, uri, showMessage, refresh, avatarContact).update() }
    }
    // syncing is set before the coroutine starts, so the button disables on the tap's own frame.
    val sync: () -> Unit = {
        syncing.value = true
        scope.launch { syncGravatarAndReport(controller, contact, showMessage, refresh, dismiss, syncing, status) }
    }
    // Every action returns to this dialog or to feedback; only Close or dismiss clears
    // avatarContact directly.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Row { avatarSettingsTitle() } },
        text = {
            Column {
                // The contact's name heads the content under the dialog title.
                Text(contact.name, style = MaterialTheme.typography.titleSmall)
                Text("Source", style = MaterialTheme.typography.labelMedium)
                // One chip per choice: null first, labelled Default, then every AvatarSource entry
                // in declaration order. A chip is selected when it equals the contact's stored
                // override. A label is the enum name lowercased with the first letter raised, so
                // an entry named ABC shows as Abc.
                Row {
                    (listOf<AvatarSource?>(null) + AvatarSource.entries).forEach { source ->
                        FilterChip(
                            selected = contact.avatarOverrideSource == source,
                            onClick = {
                                scope.launch {
                                    // Any exception from the change is shown as feedback, and then
                                    // no refresh follows.
                                    runCatching {
                                        withContext(Dispatchers.IO) {
                                            // Default clears the override by passing null straight
                                            // to the controller.
                                            if (source == null) {
                                                controller.setContactAvatarOverride(contact, null)
                                            } else {
                                                // Any named source goes through
                                                // updateContactAvatarOverride instead.
                                                updateContactAvatarOverride(controller, contact, source)
                                            }
                                        }
                                    }.onSuccess { refresh() }
                                        .onFailure { showMessage(it.message ?: "Unable to change avatar source") }
                                }
                            },
                            label = { Text(source?.name?.lowercase()?.replaceFirstChar(Char::uppercase) ?: "Default") },
                            modifier = Modifier.padding(end = 4.dp),
                        )
                    }
                }
                // Only the picker is opened here; the picked image is handled by localLauncher.
                TextButton(onClick = { localLauncher.launch("image/*") }, content = chooseLocalLabel)
                // Enabled only while the contact has a stored local avatar.
                TextButton(
                    enabled = contact.hasLocalAvatar,
                    onClick = { scope.launch { clearLocalAvatar(controller, contact, showMessage, refresh, dismiss) } },
                    content = clearLocalLabel,
                )
                // Disabled while a sync is running, so taps cannot start a second one.
                TextButton(
                    enabled = !syncing.value,
                    onClick = {
                        scope.launch {
                            // The stored consent flag is read on IO. With consent the sync starts
                            // at once; without it, the consent dialog opens and nothing is sent.
                            if (withContext(Dispatchers.IO) { controller.gravatarPrivacyConfirmed() }) sync() else confirmingPrivacy.value = true
                        }
                    },
                ) { Text(if (syncing.value) "Syncing Gravatar…" else "Sync Gravatar") }
                // Enabled only while the contact has a stored Gravatar avatar.
                TextButton(
                    enabled = contact.hasGravatarAvatar,
                    onClick = { scope.launch { clearGravatar(controller, contact, showMessage, refresh, dismiss) } },
                    content = clearGravatarLabel,
                )
                // An empty status leaves no gap in the column.
                if (status.value.isNotEmpty()) Text(status.value, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = dismiss, content = closeTextLabel) },
    )
    // Continue stores consent and then syncs; Cancel or dismiss only closes, and nothing is stored
    // or sent.
    if (confirmingPrivacy.value) {
        AlertDialog(
            onDismissRequest = { confirmingPrivacy.value = false },
            title = { Text("Look up Gravatar?") },
            text = {
                Text(
                    "Greywall sends a hash of each of this contact's email addresses to Gravatar " +
                        "(gravatar.com) to download the avatar registered for it.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmingPrivacy.value = false
                    scope.launch {
                        // Stored before the sync, so later taps skip this dialog even if the sync
                        // itself fails.
                        withContext(Dispatchers.IO) { controller.setGravatarPrivacyConfirmed(true) }
                        // sync launches its own coroutine in the app scope, so this one ends at
                        // once.
                        sync()
                    }
                }) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { confirmingPrivacy.value = false }, content = cancelLabel) },
        )
    }
}
