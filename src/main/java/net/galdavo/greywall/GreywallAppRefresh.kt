package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.data.MessagingStateStore

/**
 * Asks the store for a refresh after delayMillis (bursts collapse into one); nothing is loaded
 * while the app lacks the default-SMS role or its permissions.
 */
internal fun greywallAppRefresh(
    store: MessagingStateStore,
    scope: CoroutineScope,
    roleHeld: MutableState<Boolean>,
    permissionsGranted: MutableState<Boolean>,
    delayMillis: Long = 120,
) {
    // Either flag being false drops the request here. Nothing is queued, so the refresh has to be
    // asked for again once both flags hold.
    if (!roleHeld.value || !permissionsGranted.value) return
    store.requestRefresh(scope, delayMillis)
}
