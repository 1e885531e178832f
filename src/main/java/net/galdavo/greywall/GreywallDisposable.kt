/*
 * Unregisters one broadcast receiver and two content observers from the activity when a Compose
 * disposable effect ends, using the activity's own content resolver for the observers.
 */
package net.galdavo.greywall

import android.app.Activity
import android.content.BroadcastReceiver
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult

class GreywallDisposable(
    private val activity: Activity,
    private val receiver: BroadcastReceiver,
    private val inboxObserver: ContentObserver,
    private val contactsObserver: ContentObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so dispose should run once per registration.
        activity.unregisterReceiver(receiver)
        activity.contentResolver.unregisterContentObserver(inboxObserver)
        activity.contentResolver.unregisterContentObserver(contactsObserver)
    }
}
