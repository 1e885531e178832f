package net.galdavo.greywall

import androidx.compose.runtime.Composable

@Composable
internal fun ConversationScreen(app: GreywallAppState) {
}
