package net.galdavo.greywall

import androidx.compose.runtime.Composable

@Composable
internal fun BackupScreen(app: GreywallAppState) {
}
