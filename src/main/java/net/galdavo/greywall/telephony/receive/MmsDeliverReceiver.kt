package net.galdavo.greywall.telephony.receive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import net.galdavo.greywall.telephony.mms.MmsDiagnosticsStore

/**
 * Receiver for [Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION] broadcasts.
 *
 * Records a diagnostics entry for the incoming MMS notification PDU and
 * hands it to [IncomingMessageRouter] on a background executor, using
 * [goAsync] so the receiver can return immediately.
 */
class MmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return
        val pdu = intent.getByteArrayExtra("data") ?: return
        val subId = intent.getIntExtra(EXTRA_SUBSCRIPTION_INDEX, INVALID_SUBSCRIPTION_ID)

        val diagnostics = MmsDiagnosticsStore(context)
        diagnostics.record(
            "deliver_receiver_entry",
            mapOf(
                "pdu_bytes" to pdu.size,
                "sub_id" to subId.takeIf { it != INVALID_SUBSCRIPTION_ID },
            ),
        )

        // goAsync keeps the broadcast alive after onReceive returns. finish must run exactly once,
        // which the outer finally guarantees even if routing throws.
        val result = goAsync()
        // A single thread handles incoming notifications one at a time, in the order they arrive.
        EXECUTOR.execute {
            try {
                val router = IncomingMessageRouter(context)
                try {
                    router.routeMmsNotification(
                        pdu,
                        System.currentTimeMillis(),
                        subId,
                    )
                } finally {
                    // The router is closed even when routing fails.
                    router.close()
                }
            } finally {
                result.finish()
            }
        }
    }

    private companion object {
        const val INVALID_SUBSCRIPTION_ID = -1

        const val EXTRA_SUBSCRIPTION_INDEX = "android.telephony.extra.SUBSCRIPTION_INDEX"

        val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
