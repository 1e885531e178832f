/*
 * Writes a backup to the given URI on the IO dispatcher and turns each outcome into one
 * user-facing message.
 */
package net.galdavo.greywall

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController

internal suspend fun exportBackup(
    controller: GreywallController,
    uri: Uri,
    showMessage: (String) -> Unit,
) {
    runCatching {
        withContext(Dispatchers.IO) { controller.writeBackup(uri) }
    }.onSuccess { written ->
        showMessage(if (written) "Backup exported" else "Backup export failed")
    }.onFailure {
        // An exception without a message shows the same text as a false result.
        showMessage(it.message ?: "Backup export failed")
    }
}
