/*
 * Runs retention cleanup on a worker thread when its alarm broadcast arrives, keeping the
 * broadcast open with goAsync until the work is done.
 */
package net.galdavo.greywall.maintenance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Performs scheduled retention cleanup through [RetentionCleanup].
 */
class RetentionCleanupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        Thread {
            runCatching { RetentionCleanup.run(context) }
            // finish sits after runCatching so it runs even when cleanup throws; without it the
            // broadcast would stay pending.
            pendingResult.finish()
        }.start()
    }
}
