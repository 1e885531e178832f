/*
 * Observes a content URI and, on every change it reports, calls greywallAppRefresh with the store,
 * scope and both state holders, passing no delay.
 */
package net.galdavo.greywall

import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.data.MessagingStateStore

class ContactsObserver internal constructor(
    private val stateStore: MessagingStateStore,
    private val scope: CoroutineScope,
    private val roleHeld: MutableState<Boolean>,
    private val permissionsGranted: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    /**
     * Runs on the looper of the handler given to the constructor, and ignores selfChange.
     */
    override fun onChange(selfChange: Boolean) {
        greywallAppRefresh(stateStore, scope, roleHeld, permissionsGranted)
    }
}
