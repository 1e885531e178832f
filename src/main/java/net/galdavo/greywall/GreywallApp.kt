/*
 * Builds the app's UI and its navigation state. Remembered holders for the screen, screen history,
 * open or pending conversation, search target and shared content are bundled with the store's
 * latest state into a GreywallAppState that every screen receives. Effects refresh the store from
 * broadcasts and content observers, check the SMS role and permissions on each resume, and turn a
 * launch intent into an open conversation or shared content. The body shows a conversation first,
 * then shared content, then the chosen screen. navigateBack undoes one level per call, and
 * showFeedback posts snackbars without suspending.
 */
package net.galdavo.greywall

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.MessagingStateStore
import net.galdavo.greywall.data.MessagingUiState
import net.galdavo.greywall.data.SharedComposeContent
import net.galdavo.greywall.data.UiConversation
import net.galdavo.greywall.telephony.receive.ACTION_OPEN_CONVERSATION
import net.galdavo.greywall.telephony.receive.IncomingMessageRouter

/**
 * The app's shell: a navigation drawer over the screens, the chosen screen's label on top, back
 * through navigateBack and a snackbar host for showFeedback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GreywallApp(
    activity: ComponentActivity,
    launchIntent: Intent?,
    onInterfaceThemeChanged: () -> Unit,
) {
    // The scope lives as long as GreywallApp stays composed; drawer moves and snackbars launch in
    // it, and it is handed to the observers, refreshes and screens.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val snackbar = remember { SnackbarHostState() }
    // Starts on the Direct inbox, with an empty history until the user moves to another screen.
    val screen = remember { mutableStateOf(Screen.DIRECT) }
    // Stack of earlier screens: a screen change pushes the screen being left, navigateBack pops
    // the latest, and the Back button shows only while the stack holds entries.
    val screenHistory = remember { mutableStateListOf<Screen>() }
    // Selected conversation ids; navigateBack and any drawer screen choice clear them.
    val selectedConversations = remember { mutableStateOf(emptySet<String>()) }
    // Every write shown here that gives conversationAddress or pendingConversation a value sets
    // the other to null, so an existing conversation and an unsaved new one are never open
    // together.
    val conversationAddress = remember { mutableStateOf<String?>(null) }
    val pendingConversation = remember { mutableStateOf<UiConversation?>(null) }
    // Message id a search result points at; only openResult sets it, and a drawer screen choice or
    // navigateBack closing a conversation clears it.
    val targetMessageId = remember { mutableStateOf<String?>(null) }
    val sharedContent = remember { mutableStateOf<SharedComposeContent?>(null) }
    // Keyed on drawerState, and on scope and snackbar, so the same objects survive recompositions;
    // back below is not remembered and is rebuilt on each one.
    val openDrawer = remember(drawerState) { OpenDrawer(drawerState) }
    val closeDrawer = remember(drawerState) { CloseDrawer(drawerState) }
    val feedback = remember(scope, snackbar) { ShowFeedback(scope, snackbar) }
    val back = NavigateBack(
        drawerState, scope, screenHistory, selectedConversations, conversationAddress,
        pendingConversation, targetMessageId, screen,
    )
    // Created once with the application context, so it does not hold the activity; the store wraps
    // it and is created once per controller.
    val controller = remember { GreywallController(activity.applicationContext) }
    val store = remember(controller) { MessagingStateStore(controller) }
    // Each new store state recomposes GreywallApp, which rebuilds app below with that snapshot.
    val state by store.state.collectAsState()
    val roleHeld = remember { mutableStateOf(false) }
    val permissionsGranted = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // Rebuilt on every recomposition: state is the current snapshot, while the MutableState
    // holders are the same remembered objects, so a screen's writes through app change the
    // navigation here.
    val app = GreywallAppState(
        activity = activity,
        controller = controller,
        store = store,
        state = state,
        scope = scope,
        snackbar = snackbar,
        showFeedback = feedback,
        roleHeld = roleHeld,
        permissionsGranted = permissionsGranted,
        screen = screen,
        screenHistory = screenHistory,
        selectedConversations = selectedConversations,
        conversationAddress = conversationAddress,
        pendingConversation = pendingConversation,
        targetMessageId = targetMessageId,
        sharedContent = sharedContent,
        onInterfaceThemeChanged = onInterfaceThemeChanged,
    )

    // Inbox broadcasts, provider and contacts changes refresh the state while the app is shown.
    DisposableEffect(activity, store) {
        // One main-looper handler is shared by both content observers; the receiver and the
        // observers all get the same store, scope and role and permission holders.
        val handler = Handler(Looper.getMainLooper())
        val receiver = GreywallReceiver(store, scope, roleHeld, permissionsGranted)
        val inboxObserver = InboxObserver(store, scope, roleHeld, permissionsGranted, handler)
        val contactsObserver = ContactsObserver(store, scope, roleHeld, permissionsGranted, handler)
        // Not exported, so other apps cannot deliver ACTION_INBOX_CHANGED to this receiver.
        activity.registerReceiver(
            receiver,
            IntentFilter(IncomingMessageRouter.ACTION_INBOX_CHANGED),
            Context.RECEIVER_NOT_EXPORTED,
        )
        // Descendant notifications are on, so a change to any SMS, MMS or contacts row, not just
        // the root URI, reaches the observers.
        activity.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, inboxObserver)
        activity.contentResolver.registerContentObserver(Telephony.Mms.CONTENT_URI, true, inboxObserver)
        activity.contentResolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, contactsObserver)
        // The effect's result; it receives all three registrations, and its disposal runs when
        // activity or store changes or GreywallApp leaves composition.
        GreywallDisposable(activity, receiver, inboxObserver, contactsObserver)
    }

    // Role and permissions are checked each time the activity resumes (as it does after the role
    // and permission requests), each asked for once, and the state refreshes once both are held.
    DisposableEffect(activity, store) {
        // Records which requests were launched for this effect's lifetime, so repeated resumes
        // never ask twice. For example, resume 1 without the role launches the role request;
        // resume 2 with the role but READ_SMS missing asks for permissions; resume 3 with it still
        // missing asks nothing.
        val asked = mutableSetOf<String>()
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            val roleManager = activity.getSystemService(RoleManager::class.java)
            roleHeld.value = roleManager.isRoleHeld(RoleManager.ROLE_SMS)
            val missing = GREYWALL_PERMISSIONS.filter {
                activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
            // Notifications are optional: with missing = [POST_NOTIFICATIONS] this is true, and
            // with missing = [READ_SMS] it is false.
            permissionsGranted.value = missing.none { it != Manifest.permission.POST_NOTIFICATIONS }
            // The role is requested before any permission; permissions are asked for only once the
            // role is held.
            if (!roleHeld.value) {
                if (asked.add(RoleManager.ROLE_SMS)) {
                    activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS), REQUEST_SMS_ROLE)
                }
            } else if (missing.isNotEmpty() && asked.add("permissions")) {
                // Asks for every missing permission, notifications included.
                activity.requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
            }
            // Runs on every resume, whether or not a request was just launched, with the current
            // role and permission holders.
            greywallAppRefresh(store, scope, roleHeld, permissionsGranted, 0L)
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }

    // A notification opens its conversation; an sms:/smsto: link opens the conversation with
    // its numbers, or starts one.
    LaunchedEffect(launchIntent) {
        // Only intents that name a conversation go on; others leave navigation unchanged.
        val intent = launchIntent ?: return@LaunchedEffect
        val target = conversationIntentTarget(intent) ?: return@LaunchedEffect
        // A notification's conversation already exists, so its address opens directly without the
        // controller.
        if (intent.action == ACTION_OPEN_CONVERSATION) {
            pendingConversation.value = null
            conversationAddress.value = target.address
            return@LaunchedEffect
        }
        // Creating the conversation and canonicalizing its address run off the main thread; any
        // exception becomes a snackbar, with a fallback text when it has no message.
        runCatching {
            withContext(Dispatchers.IO) {
                val conversation = if (target.kind == ConversationKind.GROUP) {
                    controller.newGroupConversation(target.participants)
                } else {
                    controller.newDirectConversation(target.address)
                }
                conversation to controller.canonicalAddress(conversation.address)
            }
        }.onSuccess { (conversation, address) ->
            if (store.state.value.conversations.any { it.address == address }) {
                pendingConversation.value = null
                conversationAddress.value = address
            } else {
                conversationAddress.value = null
                pendingConversation.value = conversation
            }
        }.onFailure { error -> feedback(error.message ?: "Unable to open conversation") }
    }

    // Content shared into the app (SEND, SEND_MULTIPLE) opens the target picker; the picked
    // conversation's composer takes it.
    LaunchedEffect(launchIntent) {
        // Runs alongside the conversation effect on the same intent; a null result or a read
        // failure stops here, the failure after showing feedback.
        val intent = launchIntent ?: return@LaunchedEffect
        val shared = runCatching { withContext(Dispatchers.IO) { LoadSharedContent(controller, intent)() } }
            .onFailure { feedback(it.message ?: "Unable to read shared content") }
            .getOrNull() ?: return@LaunchedEffect
        // Both conversation holders are cleared because the body shows an open conversation ahead
        // of shared content.
        conversationAddress.value = null
        pendingConversation.value = null
        sharedContent.value = shared
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    label = { Text("Search messages") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                )
                // Results appear only for a non-blank query; a query of spaces shows only the
                // screen list.
                if (searchQuery.value.isNotBlank()) {
                    val results = drawerMessageSearchResults(state, searchQuery.value)
                    // Switches to the hit's folder, pushing the current screen only if it changes.
                    // Draft and spam hits carry no conversation address or message id, so for them
                    // this just opens the folder and closes any conversation.
                    val openResult: (DrawerMessageSearchResult) -> Unit = { result ->
                        val place = when (result.folder) {
                            MessageSearchFolder.DIRECT -> Screen.DIRECT
                            MessageSearchFolder.GROUP -> Screen.GROUP
                            MessageSearchFolder.DRAFTS -> Screen.DRAFTS
                            MessageSearchFolder.SPAM -> Screen.SPAM
                        }
                        if (place != screen.value) {
                            screenHistory.add(screen.value)
                            screen.value = place
                        }
                        pendingConversation.value = null
                        conversationAddress.value = result.targetConversationAddress
                        targetMessageId.value = result.targetMessageId
                        scope.launch { closeDrawer() }
                    }
                    // Weight without fill lets the results take only the height they need, up to
                    // what is left of the sheet, so the screen entries below still get their
                    // space.
                    LazyColumn(
                        modifier = Modifier.weight(1f, fill = false).padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(
                            results.size,
                            key = DrawerMessageSearchKeys({ DrawerMessageSearchId(it as DrawerMessageSearchResult) }, results),
                            contentType = DrawerMessageSearchContentTypes({ null }, results),
                        ) { DrawerMessageSearchItems(results, openResult)(this, it) }
                    }
                }
                // Choosing the screen already shown pushes no history but still runs the clearing
                // below.
                Screen.entries.forEach { entry ->
                    NavigationDrawerItem(
                        label = { Text(entry.label) },
                        selected = entry == screen.value,
                        onClick = {
                            if (entry != screen.value) {
                                screenHistory.add(screen.value)
                                screen.value = entry
                            }
                            // The chosen screen replaces an open conversation and drops the selection.
                            conversationAddress.value = null
                            pendingConversation.value = null
                            targetMessageId.value = null
                            selectedConversations.value = emptySet()
                            scope.launch { closeDrawer() }
                        },
                    )
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(screen.value.label) },
                    navigationIcon = {
                        TextButton(onClick = { scope.launch { openDrawer() } }) { Text("Menu") }
                    },
                    actions = {
                        if (screenHistory.isNotEmpty()) {
                            TextButton(onClick = back) { Text("Back") }
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // The first match wins: an open or pending conversation covers shared content, and
                // shared content covers the chosen screen.
                when {
                    conversationAddress.value != null || pendingConversation.value != null ->
                        ConversationScreen(app)
                    // Dismissing clears sharedContent and returns to the chosen screen, unless a
                    // conversation was opened meanwhile.
                    sharedContent.value != null -> NewConversationScreen(app, onDismiss = { sharedContent.value = null })
                    else -> when (screen.value) {
                        // Direct and Group share InboxScreen, which receives app holding the
                        // current screen.
                        Screen.DIRECT, Screen.GROUP -> InboxScreen(app)
                        Screen.CONTACTS -> ContactsScreen(app)
                        Screen.SETTINGS -> SettingsScreen(app)
                        Screen.SPAM -> SpamScreen(app)
                        Screen.DRAFTS -> DraftsScreen(app)
                        Screen.BACKUP -> BackupScreen(app)
                    }
                }
            }
        }
    }
}

/**
 * What every screen shares: the controller and state store, the latest state, the navigation
 * state and the feedback callback.
 */
internal class GreywallAppState(
    val activity: ComponentActivity,
    val controller: GreywallController,
    val store: MessagingStateStore,
    val state: MessagingUiState,
    val scope: CoroutineScope,
    val snackbar: SnackbarHostState,
    val showFeedback: (String) -> Unit,
    val roleHeld: MutableState<Boolean>,
    val permissionsGranted: MutableState<Boolean>,
    val screen: MutableState<Screen>,
    val screenHistory: SnapshotStateList<Screen>,
    val selectedConversations: MutableState<Set<String>>,
    val conversationAddress: MutableState<String?>,
    val pendingConversation: MutableState<UiConversation?>,
    val targetMessageId: MutableState<String?>,
    val sharedContent: MutableState<SharedComposeContent?>,
    val onInterfaceThemeChanged: () -> Unit,
)

/** The manifest's runtime permissions; all but notifications must be granted before loading. */
internal val GREYWALL_PERMISSIONS = listOf(
    Manifest.permission.RECEIVE_SMS,
    Manifest.permission.SEND_SMS,
    Manifest.permission.RECEIVE_MMS,
    Manifest.permission.RECEIVE_WAP_PUSH,
    Manifest.permission.READ_SMS,
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS,
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.READ_PHONE_NUMBERS,
    Manifest.permission.POST_NOTIFICATIONS,
)
/**
 * Request codes passed with the role request and the permission request.
 */
private const val REQUEST_SMS_ROLE = 1
private const val REQUEST_PERMISSIONS = 2

/**
 * Hits of the drawer search: messages of the Direct and Group inboxes, drafts and spam whose
 * text holds the query, folder by folder, newest first.
 */
internal fun drawerMessageSearchResults(state: MessagingUiState, query: String): List<DrawerMessageSearchResult> {
    // Trimmed, and matching ignores case: the query " hi " matches a body "Hi there".
    val needle = query.trim()
    // Maps each conversation address to its display name, or to the address when it has none; for
    // duplicate addresses the last one wins.
    val names = state.conversations.associate { it.address to (it.displayName ?: it.address) }
    // Ids are prefixed by kind, so a message and a spam entry with the same raw id stay distinct.
    // A message's title falls back from the conversation name to the sender display name to the
    // address.
    val messages = state.messages
        .filter { it.body.contains(needle, ignoreCase = true) }
        .sortedByDescending { it.timestampEpochMillis }
        .map { message ->
            DrawerMessageSearchResult(
                id = "message:${message.id}",
                folder = if (message.kind == ConversationKind.GROUP) MessageSearchFolder.GROUP else MessageSearchFolder.DIRECT,
                targetConversationAddress = message.address,
                targetMessageId = message.id,
                targetSpamId = null,
                targetDraftConversationId = null,
                title = names[message.address] ?: message.senderDisplayName ?: message.address,
                preview = message.body,
                timestampEpochMillis = message.timestampEpochMillis,
            )
        }
    // Drafts keep their state order and get timestamp 0, and their title is looked up in the
    // conversation names by conversationId.
    val drafts = state.drafts.filter { it.body.contains(needle, ignoreCase = true) }.map { draft ->
        DrawerMessageSearchResult(
            id = "draft:${draft.conversationId}",
            folder = MessageSearchFolder.DRAFTS,
            targetConversationAddress = null,
            targetMessageId = null,
            targetSpamId = null,
            targetDraftConversationId = draft.conversationId,
            title = names[draft.conversationId] ?: draft.conversationId,
            preview = draft.body,
            timestampEpochMillis = 0L,
        )
    }
    val spam = state.spam
        .filter { it.body.contains(needle, ignoreCase = true) }
        .sortedByDescending { it.receivedAtEpochMillis }
        .map { message ->
            DrawerMessageSearchResult(
                id = "spam:${message.id}",
                folder = MessageSearchFolder.SPAM,
                targetConversationAddress = null,
                targetMessageId = null,
                targetSpamId = message.id,
                targetDraftConversationId = null,
                title = message.sender,
                preview = message.body,
                timestampEpochMillis = message.receivedAtEpochMillis,
            )
        }
    // sortedBy is stable, so results group in MessageSearchFolder declaration order while each
    // group keeps the order built above; two direct hits, for example, stay newest first.
    return (messages + drafts + spam).sortedBy { it.folder.ordinal }
}

/**
 * Steps back one level: an open drawer closes, then a selection clears, then an open
 * conversation closes, then the previous screen returns.
 */
internal fun navigateBack(
    drawerState: DrawerState,
    scope: CoroutineScope,
    screenHistory: SnapshotStateList<Screen>,
    selectedConversations: MutableState<Set<String>>,
    conversationAddress: MutableState<String?>,
    pendingConversation: MutableState<UiConversation?>,
    targetMessageId: MutableState<String?>,
    screen: MutableState<Screen>,
) {
    // Only the first matching case runs, so each call undoes one level: with the drawer and a
    // conversation both open, the first call closes the drawer and the second closes the
    // conversation.
    when {
        // close suspends during the animation, so it is launched rather than awaited.
        drawerState.isOpen -> scope.launch { drawerState.close() }
        selectedConversations.value.isNotEmpty() -> selectedConversations.value = emptySet()
        // Closing also clears the search target, so it never outlives its conversation.
        conversationAddress.value != null || pendingConversation.value != null -> {
            conversationAddress.value = null
            pendingConversation.value = null
            targetMessageId.value = null
        }
        // Pops the most recent entry; with an empty history and nothing open, the call does
        // nothing.
        screenHistory.isNotEmpty() -> screen.value = screenHistory.removeAt(screenHistory.lastIndex)
    }
}

/** Shows a snackbar without suspending the caller. */
internal fun showFeedback(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    // showSnackbar suspends until the snackbar is dismissed; each call launches its own coroutine,
    // and the host shows the snackbars one at a time.
    scope.launch { snackbar.showSnackbar(message) }
}
