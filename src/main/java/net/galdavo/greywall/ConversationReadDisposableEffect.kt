package net.galdavo.greywall

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the lifecycle observer and the screen receiver when the effect leaves composition.
class ConversationReadDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val activity: Activity,
    private val screenReceiver: ScreenReceiver,
) : DisposableEffectResult {
    /**
     * Both the observer and the receiver are released together so neither outlives the
     * composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // dispose must run only once per registration.
        activity.unregisterReceiver(screenReceiver)
    }
}
