package net.galdavo.greywall

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.MessagingStateStore
import net.galdavo.greywall.data.MessagingUiState
import net.galdavo.greywall.data.SharedComposeContent
import net.galdavo.greywall.data.UiConversation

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
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val snackbar = remember { SnackbarHostState() }
    val screen = remember { mutableStateOf(Screen.DIRECT) }
    val screenHistory = remember { mutableStateListOf<Screen>() }
    val selectedConversations = remember { mutableStateOf(emptySet<String>()) }
    val conversationAddress = remember { mutableStateOf<String?>(null) }
    val pendingConversation = remember { mutableStateOf<UiConversation?>(null) }
    val targetMessageId = remember { mutableStateOf<String?>(null) }
    val sharedContent = remember { mutableStateOf<SharedComposeContent?>(null) }
    val openDrawer = remember(drawerState) { OpenDrawer(drawerState) }
    val closeDrawer = remember(drawerState) { CloseDrawerOne(drawerState) }
    val feedback = remember(scope, snackbar) { ShowFeedbackOne(scope, snackbar) }
    val back = NavigateBackOne(
        drawerState, scope, screenHistory, selectedConversations, conversationAddress,
        pendingConversation, targetMessageId, screen,
    )
    val controller = remember { GreywallController(activity.applicationContext) }
    val store = remember(controller) { MessagingStateStore(controller) }
    val state by store.state.collectAsState()
    val roleHeld = remember { mutableStateOf(false) }
    val permissionsGranted = remember { mutableStateOf(false) }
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

    // Content shared into the app (SEND, SEND_MULTIPLE) opens the target picker; the picked
    // conversation's composer takes it.
    LaunchedEffect(launchIntent) {
        val intent = launchIntent ?: return@LaunchedEffect
        val shared = runCatching { withContext(Dispatchers.IO) { LoadSharedContent(controller, intent)() } }
            .onFailure { feedback(it.message ?: "Unable to read shared content") }
            .getOrNull() ?: return@LaunchedEffect
        conversationAddress.value = null
        pendingConversation.value = null
        sharedContent.value = shared
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Screen.entries.forEach { entry ->
                    NavigationDrawerItem(
                        label = { Text(entry.label) },
                        selected = entry == screen.value,
                        onClick = {
                            if (entry != screen.value) {
                                screenHistory.add(screen.value)
                                screen.value = entry
                            }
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
                when {
                    conversationAddress.value != null || pendingConversation.value != null ->
                        ConversationScreen(app)
                    sharedContent.value != null -> NewConversationScreen(app, onDismiss = { sharedContent.value = null })
                    else -> when (screen.value) {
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
    when {
        drawerState.isOpen -> scope.launch { drawerState.close() }
        selectedConversations.value.isNotEmpty() -> selectedConversations.value = emptySet()
        conversationAddress.value != null || pendingConversation.value != null -> {
            conversationAddress.value = null
            pendingConversation.value = null
            targetMessageId.value = null
        }
        screenHistory.isNotEmpty() -> screen.value = screenHistory.removeAt(screenHistory.lastIndex)
    }
}

/** Shows a snackbar without suspending the caller. */
internal fun showFeedback(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    scope.launch { snackbar.showSnackbar(message) }
}
