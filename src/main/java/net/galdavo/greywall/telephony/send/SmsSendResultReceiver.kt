/*
 * Keeps a stored send state up to date from the carrier's sent and delivered callbacks, one
 * broadcast per part, then tells the app's own components that message status and the inbox
 * changed. The request id extra keys a GreywallStore row. Each successful callback adds one to a
 * part counter and works out the status again. The change broadcasts go out only after a known
 * request was handled under a known action.
 */
package net.galdavo.greywall.telephony.send

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.telephony.receive.IncomingMessageRouter

/**
 * The carrier's answers to SmsTransport's sends, one per part: counts the parts sent and
 * delivered in the send state of the request, which is SENT or DELIVERED once every part is, and
 * FAILED as soon as one part fails.
 */
class SmsSendResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a request id, or without a stored state for it, nothing is written and nothing
        // is broadcast.
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: return
        GreywallStore(context).use { store ->
            val state = store.getMessageSendState(requestId) ?: return
            when (intent.action) {
                ACTION_SMS_SENT -> if (resultCode == Activity.RESULT_OK) {
                    val sentParts = state.sentParts + 1
                    val status = when {
                        // A request that already failed stays FAILED even when later parts report
                        // sent.
                        state.status == MessageDeliveryStatus.FAILED -> MessageDeliveryStatus.FAILED
                        // With partCount 3, the first two successful callbacks give SENDING and
                        // the third gives SENT.
                        sentParts >= state.partCount -> MessageDeliveryStatus.SENT
                        else -> MessageDeliveryStatus.SENDING
                    }
                    store.updateMessageSendState(requestId, status, state.lastError, sentParts = sentParts)
                } else {
                    // One failed part marks the whole request FAILED, and the carrier's result
                    // code goes into the error text.
                    store.updateMessageSendState(requestId, MessageDeliveryStatus.FAILED, "SMS send failed (error $resultCode)")
                }
                // A failed delivery report writes nothing, yet the broadcasts below still go out.
                ACTION_SMS_DELIVERED -> if (resultCode == Activity.RESULT_OK) {
                    val deliveredParts = state.deliveredParts + 1
                    // A FAILED request never becomes DELIVERED; any other status is kept until
                    // every part is delivered.
                    val status = if (deliveredParts >= state.partCount && state.status != MessageDeliveryStatus.FAILED) {
                        MessageDeliveryStatus.DELIVERED
                    } else {
                        state.status
                    }
                    store.updateMessageSendState(requestId, status, state.lastError, deliveredParts = deliveredParts)
                }
                else -> return
            }
        }
        context.sendBroadcast(
            Intent("net.galdavo.greywall.MESSAGE_STATUS_CHANGED")
                .setPackage(context.packageName)
                .putExtra("transport", TransportKind.SMS.name)
                .putExtra("carrier_result", resultCode)
                .putExtra("source_action", intent.action),
        )
        context.sendBroadcast(Intent(IncomingMessageRouter.ACTION_INBOX_CHANGED).setPackage(context.packageName))
    }

    companion object {
        const val ACTION_SMS_SENT = "net.galdavo.greywall.SMS_SENT"
        const val ACTION_SMS_DELIVERED = "net.galdavo.greywall.SMS_DELIVERED"
        const val EXTRA_REQUEST_ID = "sms_request_id"
        const val EXTRA_PART_INDEX = "sms_part_index"
    }
}
