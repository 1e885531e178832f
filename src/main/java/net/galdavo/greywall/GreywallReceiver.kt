/*
 * Turns each broadcast it gets into a call to greywallAppRefresh, delayed by an amount that
 * depends on the intent's action.
 */
package net.galdavo.greywall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.data.MessagingStateStore
import net.galdavo.greywall.telephony.receive.IncomingMessageRouter

/**
 * It has no no-argument constructor, so it must be registered from code rather than declared in
 * the manifest.
 */
class GreywallReceiver internal constructor(
    private val stateStore: MessagingStateStore,
    private val scope: CoroutineScope,
    private val roleHeld: MutableState<Boolean>,
    private val permissionsGranted: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Inbox changes refresh at once, other broadcasts after a short delay.
        val delay = if (intent?.action == IncomingMessageRouter.ACTION_INBOX_CHANGED) 0L else 120L
        // A null intent has a null action, so it takes the 120L path just like any action other
        // than ACTION_INBOX_CHANGED.
        greywallAppRefresh(stateStore, scope, roleHeld, permissionsGranted, delay)
    }
}
