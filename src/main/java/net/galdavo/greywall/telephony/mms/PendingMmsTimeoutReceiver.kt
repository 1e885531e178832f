/*
 * Marks pending MMS downloads failed when they have sat in DOWNLOADING too long, on each alarm
 * broadcast from PendingMmsTimeoutScheduler. onReceive hands the work to a single background
 * thread and holds the broadcast open with goAsync until it finishes. expire loads up to 1,000
 * pending rows, fails the stale ones, marks their provider rows failed, and sends one
 * inbox-changed broadcast if anything changed.
 */
package net.galdavo.greywall.telephony.mms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.receive.IncomingMessageRouter

class PendingMmsTimeoutReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, so only the scheduler's alarm triggers expiry.
        if (intent.action != PendingMmsTimeoutScheduler.ACTION_EXPIRE_PENDING_MMS) return
        // goAsync keeps the broadcast alive off the main thread, and finish in the finally block
        // releases it even if expire throws.
        val result = goAsync()
        EXECUTOR.execute {
            try {
                expire(context)
            } finally {
                result.finish()
            }
        }
    }

    companion object {
        /**
         * A single shared thread runs expiry passes one at a time, never in parallel.
         */
        private val EXECUTOR = Executors.newSingleThreadExecutor()
        val TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(3)

        /**
         * Returns how many rows it actually changed. Example: a row last updated 4 minutes before
         * now has age 4 ≥ 3 minutes and is failed, while one updated 2 minutes ago is left alone.
         */
        fun expire(context: Context, nowEpochMillis: Long = System.currentTimeMillis()): Int {
            val appContext = context.applicationContext
            val store = GreywallStore(appContext)
            val repository = TelephonyRepository(appContext)
            val diagnostics = MmsDiagnosticsStore(appContext)
            val expired = store.listPendingMms(limit = 1_000)
                .filter { pending ->
                    pending.status == PendingMmsStatus.DOWNLOADING &&
                        nowEpochMillis - pending.updatedAtEpochMillis >= TIMEOUT_MILLIS
                }
            var count = 0
            expired.forEach { pending ->
                val updated = store.updatePendingMmsStatus(
                    id = pending.id,
                    status = PendingMmsStatus.FAILED,
                    lastError = "MMS download timed out. Tap retry to download again.",
                    nowEpochMillis = nowEpochMillis
                )
                // Only rows whose status update succeeded get a provider update, a diagnostics
                // record and a count.
                if (updated) {
                    pending.providerMmsId?.let { repository.markIncomingMmsDownloadFailed(it) }
                    diagnostics.record(
                        event = "pending_download_timeout",
                        details = mapOf(
                            "pending_id" to pending.id,
                            "provider_id" to pending.providerMmsId,
                            "sub_id" to pending.subscriptionId,
                            "age_ms" to nowEpochMillis - pending.updatedAtEpochMillis
                        )
                    )
                    count += 1
                }
            }
            // One broadcast covers the whole pass, and none is sent when nothing expired.
            if (count > 0) {
                appContext.sendBroadcast(
                    Intent(IncomingMessageRouter.ACTION_INBOX_CHANGED).setPackage(appContext.packageName)
                )
            }
            return count
        }
    }
}
