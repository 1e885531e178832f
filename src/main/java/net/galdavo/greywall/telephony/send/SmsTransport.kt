package net.galdavo.greywall.telephony.send

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import java.util.UUID
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.GreywallStore

/**
 * Sends text through SmsManager: the body is divided into SMS parts and handed over as one
 * multipart send, each part with its own sent and delivered callback.
 */
class SmsTransport(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Returns the number of SMS parts handed to the carrier. messageId is the provider outbox row
     * of the message; with it, a send state keyed by requestId follows the parts the carrier
     * reports sent and delivered (SmsSendResultReceiver).
     */
    fun sendText(
        destination: String,
        body: String,
        requestId: String = UUID.randomUUID().toString(),
        messageId: Long? = null,
    ): Int {
        val manager = appContext.getSystemService(SmsManager::class.java) ?: error("SMS is not available")
        // The part count becomes the send state's partCount, and one sent and one delivered intent
        // is made per part.
        val parts = manager.divideMessage(body)
        // The send state exists before the send starts, so no callback can arrive ahead of it.
        // Without messageId none is created, and the receiver ignores the callbacks.
        if (messageId != null) {
            GreywallStore(appContext).use { store ->
                store.createMessageSendState(
                    token = requestId,
                    transport = TransportKind.SMS,
                    providerId = messageId,
                    partCount = parts.size,
                    status = MessageDeliveryStatus.SENDING,
                )
            }
        }
        // Both lists follow the part order, index by index, so each part is paired with the
        // intents carrying its index.
        val sentIntents = ArrayList(parts.indices.map { callback(SmsSendResultReceiver.ACTION_SMS_SENT, requestId, it) })
        val deliveredIntents = ArrayList(parts.indices.map { callback(SmsSendResultReceiver.ACTION_SMS_DELIVERED, requestId, it) })
        // Android R added an overload taking a message id; the outbox row id travels with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without a messageId, 0 is passed.
            manager.sendMultipartTextMessage(destination, null, parts, sentIntents, deliveredIntents, messageId ?: 0L)
        } else {
            // Before R no message id reaches the platform; the receiver still finds the send state
            // by requestId alone.
            manager.sendMultipartTextMessage(destination, null, parts, sentIntents, deliveredIntents)
        }
        return parts.size
    }

    /**
     * One PendingIntent per part and action: the request code comes from the request id and the
     * part index, so callbacks of other parts and sends never overwrite its extras. It is mutable
     * so the platform can add its result extras.
     */
    private fun callback(action: String, requestId: String, partIndex: Int): PendingIntent =
        PendingIntent.getBroadcast(
            appContext,
            "$action:$requestId:$partIndex".hashCode(),
            Intent(action)
                .setClass(appContext, SmsSendResultReceiver::class.java)
                .setPackage(appContext.packageName)
                .putExtra(SmsSendResultReceiver.EXTRA_REQUEST_ID, requestId)
                .putExtra(SmsSendResultReceiver.EXTRA_PART_INDEX, partIndex),
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )
}
