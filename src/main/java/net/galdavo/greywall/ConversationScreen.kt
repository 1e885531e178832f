/*
 * Shows one conversation and everything done from it. ConversationScreen works out which
 * conversation is open, loads its theme override and background on IO, and wraps
 * ConversationContent in the override when one is set. ConversationContent keeps per-conversation
 * state keyed by its address: optimistic bubbles, locally hidden message ids, the pending MMS size
 * choice, and the composer text. It draws the header, message list and composer and the dialogs
 * those open. Composer sends through a size preflight, either to the MMS choice dialog or to
 * sendComposerMessage. MarkReadWhileVisible marks the conversation read only while the activity is
 * resumed and the screen is interactive.
 */
package net.galdavo.greywall

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.ConversationBackgroundKind
import net.galdavo.greywall.data.ContactCardPreview
import net.galdavo.greywall.data.MmsCompressionAction
import net.galdavo.greywall.data.PickedAttachment
import net.galdavo.greywall.data.UiAttachment
import net.galdavo.greywall.data.UiConversation
import net.galdavo.greywall.data.UiConversationBackground
import net.galdavo.greywall.data.UiConversationTheme
import net.galdavo.greywall.data.UiMessage
import net.galdavo.greywall.ui.GreywallThemeOverride

/**
 * The open conversation (conversationAddress, or pendingConversation while it is being started):
 * a header with its name, Back and a group's actions, its messages as bubbles with their actions
 * and attachments, and the composer. Its own theme override and background apply.
 */
@Composable
internal fun ConversationScreen(app: GreywallAppState) {
    // With neither a selected nor a pending address, nothing is drawn. Back in ConversationContent
    // clears both to close the screen.
    val address = app.conversationAddress.value ?: app.pendingConversation.value?.address ?: return
    // The loaded conversation follows refreshes (e.g. after authorizing); a new one stays the
    // pending one until its first message is loaded. A notification may name one not loaded yet.
    val conversation = app.state.conversations.firstOrNull { it.address == address }
        ?: app.pendingConversation.value?.takeIf { it.address == address }
        ?: UiConversation(
            address = address,
            displayName = null,
            photoThumbnailUri = null,
            latestBody = "",
            latestTimestampEpochMillis = 0L,
            unreadCount = 0,
            kind = if (address.startsWith("group:")) ConversationKind.GROUP else ConversationKind.DIRECT,
            participants = app.state.messages.firstOrNull { it.address == address }?.participants ?: listOf(address),
        )
    // Null until the IO load finishes, so the first frames use the app theme. Loading again when
    // the address changes.
    val themeOverride by produceState<UiConversationTheme?>(null, address) {
        value = withContext(Dispatchers.IO) { app.controller.conversationThemeOverride(address) }
    }
    // Null, showing no background, until loaded. Loaded again for each address.
    val background by produceState<UiConversationBackground?>(null, address) {
        value = withContext(Dispatchers.IO) { app.controller.effectiveConversationBackground(address) }
    }
    // Copied to a local val because a delegated property cannot be smart-cast after the null
    // check.
    val override = themeOverride
    if (override != null) {
        // The override's palette and dark flag cover only this conversation's content.
        GreywallThemeOverride(override.palette, override.dark) { ConversationContent(app, conversation, background) }
    } else {
        ConversationContent(app, conversation, background)
    }
}

/**
 * Holds the open conversation's UI state and dialogs. State keyed by conversationId resets when
 * another conversation opens in the same composition; the dialog states are not keyed and carry
 * over.
 */
@Composable
private fun ConversationContent(app: GreywallAppState, conversation: UiConversation, background: UiConversationBackground?) {
    val controller = app.controller
    val scope = app.scope
    val showMessage = app.showFeedback
    // Remembered per store, so the Composer, item content and actions all share one refresh
    // lambda.
    val refresh = remember(app.store) { { greywallAppRefresh(app.store, app.scope, app.roleHeld, app.permissionsGranted) } }
    val conversationId = conversation.address
    // The attachment waiting for the save-file picker's result.
    val pendingSave = remember { mutableStateOf<UiAttachment?>(null) }
    val contactCardPreview = remember { mutableStateOf<ContactCardPreview?>(null) }
    val fullScreenAttachment = remember { mutableStateOf<UiAttachment?>(null) }
    val actionMessage = remember { mutableStateOf<UiMessage?>(null) }
    val deletingMessage = remember { mutableStateOf<UiMessage?>(null) }
    val reviewingUnknowns = remember { mutableStateOf(false) }
    // A size choice belongs to one conversation and is dropped when another opens.
    val pendingMmsSendChoice = remember(conversationId) { mutableStateOf<PendingMmsSendChoice?>(null) }
    // Ids hidden at once while their delete runs.
    val locallyDeletedMessageIds = remember(conversationId) { mutableStateOf(emptySet<String>()) }
    // SENDING bubbles shown until their sends finish; sendComposerMessage adds and removes them.
    val optimisticMessages = remember(conversationId) { mutableStateOf(emptyList<UiMessage>()) }

    // Content shared into the app fills the composer of the conversation picked for it; otherwise
    // the conversation's draft does. The draft is saved when the composer leaves.
    val shared = app.sharedContent.value
    // Read once per conversation because of the remember key. Shared text takes priority over the
    // saved draft.
    val body = remember(conversationId) { mutableStateOf(shared?.body ?: controller.draftBody(conversationId)) }
    // Only shared content brings attachments; otherwise the composer opens with none staged.
    val attachments = remember(conversationId) { mutableStateOf(shared?.attachments.orEmpty()) }
    // Clearing sharedContent once it is consumed keeps it from filling the next conversation
    // opened. The remembered composer state keeps the text.
    LaunchedEffect(shared) { if (shared != null) app.sharedContent.value = null }
    // Runs when the conversation changes or the screen leaves composition, with the composer's
    // current body.
    DisposableEffect(conversationId) { SaveDraftOnDispose(controller, conversationId, refresh, body) }

    // pendingSave is set before the picker opens and read here. It is cleared first, so a
    // cancelled pick (null uri) leaves nothing pending.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val saving = pendingSave.value
        setPendingSave(pendingSave, null)
        if (uri != null && saving != null) scope.launch { SaveAttachmentAndReport(showMessage, controller, saving, uri)(this) }
    }
    // A cancelled picker gives an empty list, and nothing is loaded.
    val attachLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { loadAttachments(controller, uris, attachments, showMessage) }
    }

    // This conversation's stored messages, minus locally hidden ones, plus optimistic bubbles,
    // ordered by timestamp. sortedBy is stable, so at equal timestamps stored messages stay ahead
    // of optimistic ones.
    val messages = (
        app.state.messages.filter { it.address == conversationId && it.id !in locallyDeletedMessageIds.value } +
            optimisticMessages.value
        ).sortedBy { it.timestampEpochMillis }
    // Passing the unread count makes new unread messages trigger another mark-read while the
    // screen is visible.
    MarkReadWhileVisible(app, conversationId, messages.count { it.incoming && !it.read })

    val listState = rememberLazyListState()
    val targetMessageId = app.targetMessageId.value
    // Scrolls to the target message when it is in the list, else to the last message. For example,
    // 10 messages and no target gives index 9; an empty list gives -1, and then no scroll happens.
    // The effect runs again when the count changes, so a new message also scrolls back to a
    // still-set target.
    LaunchedEffect(conversationId, messages.size, targetMessageId) {
        val target = messages.indexOfFirst { it.id == targetMessageId }
        val index = if (target >= 0) target else messages.lastIndex
        if (index >= 0) listState.scrollToItem(index)
    }
    // Builds one item renderer for the list. The dialog states it receives are what open the
    // previews, full-screen viewer and actions dialog below.
    val itemContent = ConversationMessageItemContent(
        messages, conversation, saveLauncher, scope, controller, showMessage, refresh, pendingSave,
        contactCardPreview, fullScreenAttachment, actionMessage, pendingMmsSendChoice, locallyDeletedMessageIds,
    )
    // The id is hidden before the coroutine starts, so the bubble goes on the tap's own frame.
    val deleteMessage: (UiMessage) -> Unit = { deleting ->
        // Hidden at once; DeleteMessageAction shows it again when the delete fails.
        locallyDeletedMessageIds.value = locallyDeletedMessageIds.value + deleting.id
        scope.launch { DeleteMessageAction(deleting, showMessage, refresh, controller, locallyDeletedMessageIds)() }
    }

    // Surface gives the default content colour; the Box stacks the background, the content and the
    // viewer.
    Surface(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Drawn first, so the header, list and composer sit on top of it.
            ConversationBackground(background)
            Column(modifier = Modifier.fillMaxSize()) {
                // Header row: Back, the title taking the free width, and group actions at the end.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Clears both the address and the pending conversation, so ConversationScreen
                    // draws nothing. The target is cleared too, so reopening scrolls to the end.
                    TextButton(onClick = {
                        setConversationAddress(app.conversationAddress, null)
                        setPendingConversation(app.pendingConversation, null)
                        app.targetMessageId.value = null
                    }) { Text("Back") }
                    // Falls back to the raw address and cuts long names to one line with an
                    // ellipsis.
                    Text(
                        text = conversation.displayName ?: conversation.address,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Only groups get GroupActions.
                    if (conversation.kind == ConversationKind.GROUP) GroupActions(app, conversation)
                }
                // Shown only while the conversation is flagged for unknown members.
                if (conversation.authorizationStatus == ConversationAuthorizationStatus.FLAGGED_UNKNOWN_MEMBERS) {
                    TextButton(onClick = { reviewingUnknowns.value = true }) { reviewUnknownMembersText() }
                }
                // weight(1f) lets the list take the height left between the header and the
                // composer.
                LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Keyed by message id, so stored and optimistic ids must not clash.
                    items(messages.size, key = { messages[it].id }) { itemContent(this, it) }
                }
                // The trailing lambda is the attach action; the picker accepts any MIME type and
                // several files.
                Composer(app, conversation, body, attachments, pendingMmsSendChoice, optimisticMessages, refresh) {
                    attachLauncher.launch("*/*")
                }
            }
            // Drawn last in the Box, so it covers the list and the composer while set.
            fullScreenAttachment.value?.let { attachment ->
                Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                    // Decodes the bytes, or else the source uri. Anything that does not decode
                    // shows its name instead.
                    val image = rememberDecodedImage(attachment.bytes, attachment.sourceUri)
                    if (image != null) {
                        // The bottom padding keeps the image clear of the Save and Close row.
                        Image(
                            bitmap = image,
                            contentDescription = attachment.name,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize().padding(bottom = 56.dp),
                        )
                    } else {
                        Text(attachment.name, color = Color.White, modifier = Modifier.align(Alignment.Center))
                    }
                    Row(modifier = Modifier.align(Alignment.BottomCenter)) {
                        // Hands the attachment to the same save path as the bubbles use, through
                        // pendingSave and saveLauncher.
                        TextButton(onClick = { SaveAttachmentAction(saveLauncher, pendingSave)(attachment) }, content = saveWhiteLabel)
                        // Closes the viewer only; the conversation stays open underneath.
                        TextButton(onClick = { setFullScreenAttachment(fullScreenAttachment, null) }, content = closeWhiteLabel)
                    }
                }
            }
        }
    }

    // Each action closes this dialog before running, so its result shows as feedback or after a
    // refresh.
    actionMessage.value?.let { message ->
        val close = { setActionMessage(actionMessage, null) }
        // True for an outgoing MMS with any status other than SENT or DELIVERED, SENDING included.
        val outgoingMms = !message.incoming && message.transport == TransportKind.MMS &&
            message.deliveryStatus != MessageDeliveryStatus.SENT && message.deliveryStatus != MessageDeliveryStatus.DELIVERED
        AlertDialog(
            onDismissRequest = close,
            title = messageActionsTitle,
            text = {
                Column {
                    // Picking an emoji closes the dialog, then the reaction runs. A failure is
                    // shown as feedback.
                    EmojiPicker { emoji ->
                        close()
                        scope.launch {
                            runCatching { conversationReaction(refresh, controller, message, emoji) }
                                .onFailure { showMessage(it.message ?: "Unable to react") }
                        }
                    }
                    // Resend shows only for the outgoing MMS case above.
                    if (outgoingMms) {
                        TextButton(onClick = { close(); ResendMessageAction(scope, showMessage, refresh, controller)(message) }, content = resendMmsLabel)
                    }
                    // Offered for any message that has a pending MMS id, incoming or outgoing.
                    if (message.pendingMmsId != null) {
                        TextButton(onClick = { close(); RetryMmsDownload(scope, showMessage, refresh, controller)(message) }, content = retryMmsDownloadLabel)
                    }
                    // Also needs a provider id. Optimistic bubbles have a null providerId, so they
                    // never offer Mark sent.
                    if (outgoingMms && message.providerId != null) {
                        TextButton(onClick = { close(); MarkMmsSent(scope, showMessage, refresh, controller)(message) }, content = markSentLabel)
                    }
                    // Deleting goes through the confirmation dialog below.
                    TextButton(onClick = { close(); deletingMessage.value = message }, content = deleteMessageLabel)
                }
            },
            confirmButton = { TextButton(onClick = close, content = closeLabel) },
        )
    }
    // Confirming runs deleteMessage, which hides the bubble first.
    deletingMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { deletingMessage.value = null },
            confirmButton = {
                TextButton(onClick = { deletingMessage.value = null; deleteMessage(message) }, content = deleteLabel)
            },
            dismissButton = { TextButton(onClick = { deletingMessage.value = null }, content = cancelDeleteLabel) },
            title = deleteMessageTitle,
            text = deleteMessageBody,
        )
    }
    // Add Contact runs AddContactAction, which gets the preview state; Cancel only clears the
    // preview.
    contactCardPreview.value?.let { preview ->
        AlertDialog(
            onDismissRequest = { setContactCardPreview(contactCardPreview, null) },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { AddContactAction(controller, preview, refresh, showMessage, contactCardPreview)() } },
                    content = addContactLabel,
                )
            },
            dismissButton = { TextButton(onClick = { setContactCardPreview(contactCardPreview, null) }, content = cancelAddContactLabel) },
            title = contactCardTitle,
            text = {
                Column {
                    // The name, in semibold, then each phone and each email on its own line.
                    Text(preview.displayName, fontWeight = FontWeight.SemiBold)
                    (preview.phones + preview.emails).forEach { Text(it) }
                }
            },
        )
    }
    // The member list loads on IO, keyed by conversation, and stays empty until loaded.
    if (reviewingUnknowns.value) {
        // Each unknown member shows by display name, or by address when it has none.
        val members by produceState(emptyList<String>(), conversation) {
            value = withContext(Dispatchers.IO) { controller.unknownMembers(conversation) }.map { it.displayName ?: it.address }
        }
        AlertDialog(
            onDismissRequest = { reviewingUnknowns.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        reviewingUnknowns.value = false
                        scope.launch {
                            // Closes the dialog first; a failed authorize is shown as feedback.
                            runCatching { conversationAuthorize(refresh, controller, conversation) }
                                .onFailure { showMessage(it.message ?: "Unable to authorize members") }
                        }
                    },
                    content = authorizeUnknownsLabel,
                )
            },
            dismissButton = { TextButton(onClick = { reviewingUnknowns.value = false }, content = cancelAuthorizeLabel) },
            title = reviewUnknownMembersText,
            text = { Column { members.forEach { Text(it) } } },
        )
    }
    // A send or retry whose preflight warned waits here. The dialog shows the preflight's warning
    // text.
    pendingMmsSendChoice.value?.let { choice ->
        AlertDialog(
            onDismissRequest = { setPendingMmsSendChoice(pendingMmsSendChoice, null) },
            confirmButton = {
                // Once compressed, a choice that is still too large can only be reviewed or dropped.
                if (!choice.alreadyCompressed && choice.preflight.compressionAction != MmsCompressionAction.NONE) {
                    // Compress and send appears only when compression has not yet been done and
                    // the preflight offers some compression action. The choice is cleared before
                    // the send starts.
                    TextButton(
                        onClick = {
                            setPendingMmsSendChoice(pendingMmsSendChoice, null)
                            scope.launch {
                                // Receives the composer states and the optimistic list, like
                                // sendComposerMessage.
                                MmsSendAction(
                                    choice, controller, pendingMmsSendChoice, scope, showMessage, refresh, conversation,
                                    conversationId, optimisticMessages, body, attachments,
                                ).send()
                            }
                        },
                        content = compressAndSendLabel,
                    )
                }
            },
            dismissButton = {
                Row {
                    // Review puts the message in the composer to be changed before sending.
                    TextButton(
                        onClick = {
                            body.value = choice.body
                            attachments.value = choice.attachments
                            setPendingMmsSendChoice(pendingMmsSendChoice, null)
                        },
                        content = reviewLabel,
                    )
                    // Dropping the choice leaves the composer as it was. A fresh send never
                    // cleared it, so its text and attachments stay staged.
                    TextButton(onClick = { setPendingMmsSendChoice(pendingMmsSendChoice, null) }, content = cancelCompressLabel)
                }
            },
            title = mmsTooLargeText,
            text = { Text(choice.preflight.warning) },
        )
    }
}

/**
 * Marks the conversation read while it is shown: the activity resumed and the screen on. The
 * lifecycle observer and the screen receiver ask again whenever either changes, and so do new
 * unread messages.
 */
@Composable
private fun MarkReadWhileVisible(app: GreywallAppState, conversationId: String, unread: Int) {
    // Read at composition, so the effects use the lifecycle of the screen that hosts this
    // conversation.
    val lifecycleOwner = LocalLifecycleOwner.current
    // A counter whose change reruns the mark-read effect; the observer and the screen receiver are
    // both given it.
    val visibilitySignal = remember { mutableIntStateOf(0) }
    // Set up again if the lifecycle owner or the activity changes.
    DisposableEffect(lifecycleOwner, app.activity) {
        // Any lifecycle event, of whatever kind, signals a recheck.
        val observer = LifecycleEventObserver { _, _ -> visibilitySignal.updateVisibility() }
        lifecycleOwner.lifecycle.addObserver(observer)
        val receiver = ScreenReceiver(visibilitySignal)
        // Screen on and off are broadcast only to receivers registered at runtime, so they cannot
        // be declared in the manifest.
        app.activity.registerReceiver(
            receiver,
            IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) },
        )
        // Its result is this effect's disposal, made with the observer and the receiver registered
        // above.
        ConversationReadDisposableEffect(lifecycleOwner, observer, app.activity, receiver)
    }
    // Runs again for a new conversation, a visibility signal, or a change in the unread count.
    LaunchedEffect(conversationId, visibilitySignal.intValue, unread) {
        // Both conditions are read when the effect runs, not taken from the event that triggered
        // it.
        val resumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val screenOn = app.activity.getSystemService(PowerManager::class.java).isInteractive
        // Runs in the app scope, so the mark outlives this effect if the screen changes meanwhile.
        if (resumed && screenOn) app.store.markConversationDisplayed(app.scope, conversationId)
    }
}

/**
 * The composer: staged attachments with Remove, the message field, and attach, location, emoji,
 * contact card and send. A send whose attachments may be too large for MMS waits for the user's choice.
 */
@Composable
private fun Composer(
    app: GreywallAppState,
    conversation: UiConversation,
    body: MutableState<String>,
    attachments: MutableState<List<PickedAttachment>>,
    pendingMmsSendChoice: MutableState<PendingMmsSendChoice?>,
    optimisticMessages: MutableState<List<UiMessage>>,
    refresh: () -> Unit,
    onAttach: () -> Unit,
) {
    val controller = app.controller
    val scope = app.scope
    val showMessage = app.showFeedback
    // Opens the emoji dialog below.
    val choosingEmoji = remember { mutableStateOf(false) }
    // Opens the contact card dialog below.
    val choosingContactCard = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        // One row per staged attachment. The size is rounded up to whole KB: 1 byte shows 1 KB,
        // 1024 shows 1, 1025 shows 2, and 0 shows 0.
        attachments.value.forEachIndexed { index, attachment ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${attachment.name} (${(attachment.bytes.size + 1023) / 1024} KB)",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                // Removes by the index captured when the row was drawn.
                TextButton(
                    onClick = { attachments.value = attachments.value.filterIndexed { other, _ -> other != index } },
                    content = removeLabel,
                )
            }
        }
        OutlinedTextField(
            value = body.value,
            onValueChange = { body.value = it },
            label = messageText,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onAttach) { Text("Attach") }
            // Location needs the permission first. A tap without it only requests it.
            TextButton(onClick = {
                // Without the permission the user is asked for it; the next tap shares the location.
                if (!controller.locationPermissionGranted()) {
                    // The request code is REQUEST_LOCATION_PERMISSION; this tap does not wait for
                    // the answer.
                    app.activity.requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        REQUEST_LOCATION_PERMISSION,
                    )
                } else {
                    scope.launch {
                        // The link is appended after the trimmed body with one space, and blank
                        // parts are dropped. "Hi " becomes "Hi <link>", and an empty body becomes
                        // the link alone.
                        runCatching { stageCurrentLocation(controller) }
                            .onSuccess { link -> body.value = listOf(body.value.trimEnd(), link).filter { it.isNotBlank() }.joinToString(" ") }
                            .onFailure { showMessage(it.message ?: "Unable to get location") }
                    }
                }
            }) { Text("Location") }
            // Opens the emoji dialog.
            TextButton(onClick = { choosingEmoji.value = true }) { Text("Emoji") }
            // Opens the contact card dialog.
            TextButton(onClick = { choosingContactCard.value = true }) { Text("Contact card") }
            // Pushes Send to the end of the row.
            Spacer(modifier = Modifier.weight(1f))
            // Enabled with non-blank text or at least one attachment, so attachment-only sends are
            // allowed.
            Button(
                enabled = body.value.isNotBlank() || attachments.value.isNotEmpty(),
                onClick = {
                    val sendBody = body.value
                    val sendAttachments = attachments.value
                    scope.launch {
                        // Text-only sends skip the size preflight. The body and attachments were
                        // captured at tap time, so edits made during the IO check do not change
                        // what is sent.
                        val preflight = if (sendAttachments.isEmpty()) {
                            null
                        } else {
                            withContext(Dispatchers.IO) {
                                SendPartsPreflight(composerSendParts(sendBody, sendAttachments), controller)(this)
                            }
                        }
                        // A warning parks the send in the MMS choice dialog and leaves the
                        // composer untouched.
                        if (preflight != null) {
                            setPendingMmsSendChoice(pendingMmsSendChoice, PendingMmsSendChoice(sendBody, sendAttachments, preflight))
                        } else {
                            // No warning, so sendComposerMessage shows the optimistic bubbles and
                            // clears the composer.
                            sendComposerMessage(
                                scope, conversation, controller, conversation.address, refresh, showMessage,
                                pendingMmsSendChoice, optimisticMessages, body, attachments, sendBody, sendAttachments,
                            )
                        }
                    }
                },
            ) { Text("Send") }
        }
    }
    // The chosen emoji is appended to the end of the body, not inserted at the cursor.
    if (choosingEmoji.value) {
        AlertDialog(
            onDismissRequest = { choosingEmoji.value = false },
            confirmButton = { TextButton(onClick = { choosingEmoji.value = false }, content = closeLabel) },
            text = {
                EmojiPicker { emoji ->
                    choosingEmoji.value = false
                    // Appending keeps the existing text.
                    body.value += emoji
                }
            },
        )
    }
    if (choosingContactCard.value) {
        // The card is built off the main thread and staged like a picked attachment.
        val attach: (() -> PickedAttachment) -> Unit = { build ->
            choosingContactCard.value = false
            scope.launch {
                // Any exception while building the card is shown as feedback; a built card is
                // appended after the staged attachments.
                runCatching { withContext(Dispatchers.IO) { build() } }
                    .onSuccess { attachments.value = attachments.value + it }
                    .onFailure { showMessage(it.message ?: "Unable to attach contact card") }
            }
        }
        // Lists every loaded contact, including contacts without numbers.
        val contacts = app.state.contacts
        AlertDialog(
            onDismissRequest = { choosingContactCard.value = false },
            confirmButton = { TextButton(onClick = { choosingContactCard.value = false }, content = closeLabel) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Builds a card from the user's own contact.
                    item { TextButton(onClick = { attach(controller::myContactCardAttachment) }) { Text("My card") } }
                    // One button per contact, labelled with the contact's name.
                    items(contacts.size) { index ->
                        TextButton(onClick = { attach { controller.contactCardAttachment(contacts[index]) } }) { Text(contacts[index].name) }
                    }
                }
            },
        )
    }
}

/**
 * The request code passed with the location permission request.
 */
private const val REQUEST_LOCATION_PERMISSION = 3

/** The emoji catalog with its "Search emoji" field; a tap picks one. */
@Composable
private fun EmojiPicker(onPick: (String) -> Unit) {
    // The query is kept only while the picker is shown; each new dialog starts with an empty
    // search.
    val query = remember { mutableStateOf("") }
    // Searched again only when the query text changes.
    val results = remember(query.value) { EmojiCatalog.search(query.value) }
    Column {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = searchEmojiText,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Fits as many 44dp cells as the width allows; the grid is capped at 180dp and scrolls.
        LazyVerticalGrid(columns = GridCells.Adaptive(44.dp), modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
            // Tapping a cell passes its emoji string to onPick.
            items(results.size) { index ->
                Text(
                    text = results[index].emoji,
                    fontSize = 24.sp,
                    modifier = Modifier.clickable { onPick(results[index].emoji) }.padding(6.dp),
                )
            }
        }
    }
}

/** The conversation's background: a colour, or a picture at its alpha; blank shows the theme's. */
@Composable
private fun ConversationBackground(background: UiConversationBackground?) {
    // A null background or any other kind draws nothing, so the theme's surface shows.
    when (background?.kind) {
        ConversationBackgroundKind.COLOR -> {
            // Android's parseColor throws on malformed text; runCatching turns that into no
            // colour, and nothing is drawn.
            val color = background.colorHex?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
            if (color != null) Box(modifier = Modifier.fillMaxSize().background(color))
        }
        ConversationBackgroundKind.IMAGE -> {
            // Only the stored bytes are decoded; no uri is used. Bytes that fail to decode draw
            // nothing.
            val image = rememberDecodedImage(background.imageBytes, null)
            if (image != null) {
                // Cropped to fill the screen and drawn at the stored alpha.
                Image(
                    bitmap = image,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    alpha = background.imageAlpha,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        else -> Unit
    }
}
