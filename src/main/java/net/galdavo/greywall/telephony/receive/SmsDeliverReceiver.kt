/*
 * Receives the SMS deliver broadcast and passes the message to IncomingMessageRouter on a
 * background thread, with goAsync keeping the broadcast open until the work ends. The sender comes
 * from the first part that has an address, and the timestamp from the earliest part.
 */
package net.galdavo.greywall.telephony.receive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) {
            return
        }
        val pending = goAsync()
        EXECUTOR.execute {
            try {
                val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
                val sender = messages.firstNotNullOfOrNull {
                    it.displayOriginatingAddress ?: it.originatingAddress
                } ?: return@execute
                val timestamp = messages.minOfOrNull { it.timestampMillis } ?: System.currentTimeMillis()
                val fragmentBodies = messages.map { it.displayMessageBody.orEmpty() }
                val router = IncomingMessageRouter(context)
                try {
                    // Fragments that all carry the "GW1." prefix are routed one by one.
                    if (fragmentBodies.all { it.startsWith("GW1.") }) {
                        fragmentBodies.forEach { fragment -> router.routeSms(sender, fragment, timestamp) }
                    } else {
                        // If any part lacks the prefix, the parts are joined in order into one
                        // body; two parts "ab" and "cd" are routed as "abcd".
                        router.routeSms(sender, fragmentBodies.joinToString(""), timestamp)
                    }
                } finally {
                    // The router is closed even if routing throws.
                    router.close()
                }
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
