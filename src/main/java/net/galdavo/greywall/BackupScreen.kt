/*
 * Runs the backup screen. A create-document picker passes the chosen uri to exportBackup in the
 * app's coroutine scope. An open-document picker passes its uri to restoreBackupFrom on the IO
 * dispatcher, and the text that comes back, or the error's message, becomes the status line. After
 * any restore attempt, the theme is read again and the app state is refreshed, so restored data
 * shows without leaving the screen.
 */
package net.galdavo.greywall

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backup & Restore: exports Greywall's settings, rules, profiles and message history to a file the
 * user creates, and restores them from a chosen file, showing what the restore brought back.
 */
@Composable
internal fun BackupScreen(app: GreywallAppState) {
    // Null until the first restore, which keeps the status Text hidden. It then holds "Restoring…"
    // and afterwards the restore's result text or error message.
    val restoreStatus = remember { mutableStateOf<String?>(null) }
    // A cancelled picker returns a null uri, and then nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) app.scope.launch { exportBackup(app.controller, uri, app.showFeedback) }
    }
    // Only documents reported as application/json are offered, as set by the launch call below.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            app.scope.launch {
                restoreStatus.value = "Restoring…"
                // runCatching turns any exception from the restore into its message, or into
                // "Restore failed", so the failure shows on screen and the coroutine goes on to
                // the reload steps.
                restoreStatus.value = runCatching { withContext(Dispatchers.IO) { restoreBackupFrom(app.controller, uri) } }
                    .getOrElse { it.message ?: "Restore failed" }
                // Restored settings may change the theme; restored history and rules reload.
                app.onInterfaceThemeChanged()
                // Runs after failed restores too, so the store reloads whatever state the restore
                // left.
                greywallAppRefresh(app.store, app.scope, app.roleHeld, app.permissionsGranted)
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "A backup file holds your message history, sender rules, group names and avatars, " +
                "themes, backgrounds, settings and drafts.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The suggested file name only fills the picker; the user can change the name or the
        // folder.
        Button(onClick = { exportLauncher.launch("greywall-backup.json") }) { Text("Export backup") }
        Button(onClick = { restoreLauncher.launch(arrayOf("application/json")) }) { Text("Restore backup") }
        // Shows the latest restore status under the buttons once a restore has been started.
        restoreStatus.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}
