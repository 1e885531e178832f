package net.galdavo.greywall

import androidx.compose.runtime.Composable
import net.galdavo.greywall.data.UiConversation

/** A group conversation's own actions: rename, avatar, members and calling a member. */
@Composable
internal fun GroupActions(app: GreywallAppState, conversation: UiConversation) {
}
