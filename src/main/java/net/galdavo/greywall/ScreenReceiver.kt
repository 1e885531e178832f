package net.galdavo.greywall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableIntState

// Re-evaluates conversation visibility whenever a screen state broadcast arrives.
class ScreenReceiver internal constructor(
    private val visibilitySignal: MutableIntState,
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // The intent is not inspected, so any broadcast this receiver is registered for triggers
        // the same update.
        visibilitySignal.updateVisibility()
    }
}

/** Bumps the signal so whatever reads it checks again whether the conversation is visible. */
internal fun MutableIntState.updateVisibility() {
    intValue += 1
}
