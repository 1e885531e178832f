/*
 * On every change to the content it watches, calls greywallAppRefresh at once with an explicit 0L
 * delay.
 */
package net.galdavo.greywall

import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.data.MessagingStateStore

class InboxObserver internal constructor(
    private val stateStore: MessagingStateStore,
    private val scope: CoroutineScope,
    private val roleHeld: MutableState<Boolean>,
    private val permissionsGranted: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    /**
     * Runs on the handler's looper, and selfChange does not affect the call.
     */
    override fun onChange(selfChange: Boolean) {
        greywallAppRefresh(stateStore, scope, roleHeld, permissionsGranted, 0L)
    }
}
