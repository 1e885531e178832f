/*
 * Packages the drawer, coroutine scope, screen history and conversation state into one object that
 * works as a plain () -> Unit callback, handing them all to the top-level navigateBack.
 */
package net.galdavo.greywall

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.data.UiConversation

/**
 * The constructor holds references to these states and copies none of them, so navigateBack sees
 * their current values on each call.
 */
internal class NavigateBack(
    private val drawerState: DrawerState,
    private val scope: CoroutineScope,
    private val screenHistory: SnapshotStateList<Screen>,
    private val selectedConversations: MutableState<Set<String>>,
    private val conversationAddress: MutableState<String?>,
    private val pendingConversation: MutableState<UiConversation?>,
    private val targetMessageId: MutableState<String?>,
    private val screen: MutableState<Screen>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, and conversationAddress and targetMessageId share the type
        // MutableState<String?>, so swapping them would still compile.
        navigateBack(
            drawerState,
            scope,
            screenHistory,
            selectedConversations,
            conversationAddress,
            pendingConversation,
            targetMessageId,
            screen
        )
    }
}
