package net.galdavo.greywall

import androidx.compose.runtime.Composable

/** Picks the target of a new conversation, from contacts, a typed number or an existing one. */
@Composable
internal fun NewConversationScreen(app: GreywallAppState, onDismiss: () -> Unit) {
}
