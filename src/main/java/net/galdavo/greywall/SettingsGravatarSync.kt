/*
 * Runs a Gravatar sync on the IO dispatcher and writes its outcome into the settings screen's
 * state. Success or failure becomes one status line.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GravatarSyncSummary
import net.galdavo.greywall.data.GreywallController

/**
 * Only clears gravatarSyncing; nothing here sets it to true.
 */
internal suspend fun settingsGravatarSync(
    controller: GreywallController,
    onDataChanged: () -> Unit,
    gravatarSyncing: MutableState<Boolean>,
    gravatarSyncStatus: MutableState<String>,
) {
    // runCatching turns any error thrown by syncGravatars into a failure result. After withContext
    // returns, the state writes below run back on the caller's context.
    val result = runCatching { withContext(Dispatchers.IO) { controller.syncGravatars() } }
    result.onSuccess { summary ->
        gravatarSyncing.value = false
        gravatarSyncStatus.value = summary.avatarSyncSummaryText()
        // onDataChanged is called only on success.
        onDataChanged()
    }
    result.onFailure { error ->
        gravatarSyncing.value = false
        // Falls back to fixed text when the exception has no message.
        gravatarSyncStatus.value = error.message ?: "Gravatar sync failed"
    }
}

/** One line for the settings screen, e.g. "2 downloaded, 3 not found, 0 failed, 1 without email (6 contacts, 5 emails checked)". */
internal fun GravatarSyncSummary.avatarSyncSummaryText(): String =
    "$downloaded downloaded, $notFound not found, $failed failed, $skippedNoEmail without email " +
        "($contactsChecked contacts, $emailsChecked emails checked)"
