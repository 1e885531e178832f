/*
 * Sends text typed into a notification's reply field and then marks the conversation read.
 * onReceive checks the reply text, the conversation extra and the read-through time on the main
 * thread, then moves sending to one shared background thread under goAsync. Group conversations go
 * out as one MMS to the normalized participants; others are written to the SMS outbox and sent as
 * text. Any failure instead posts a notification that carries the unsent text.
 */
package net.galdavo.greywall.telephony.receive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import net.galdavo.greywall.telephony.mms.MmsTransport
import net.galdavo.greywall.telephony.phone.PhoneRegionResolver
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.send.SmsTransport

class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_REPLY) {
            return
        }
        val body = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(KEY_TEXT_REPLY)
            ?.toString()
            ?.trim()
            .orEmpty()
        // Text that is blank or longer than 4,000 characters after trimming is dropped without
        // feedback; for example, "  hi  " becomes "hi" and passes.
        if (body.isBlank() || body.length > 4_000) {
            return
        }
        val conversation = intent.notificationConversationOrNull() ?: return
        val readThroughMillis = intent.getLongExtra(EXTRA_NOTIFICATION_READ_THROUGH, 0L)
        if (readThroughMillis <= 0L) {
            return
        }
        val appContext = context.applicationContext
        val pending = goAsync()
        EXECUTOR.execute {
            try {
                if (conversation.kind == ConversationKind.GROUP) {
                    val defaultRegion = PhoneRegionResolver(appContext).region()
                    // distinct removes participants that normalize to the same string, so they
                    // count once toward the two-recipient minimum.
                    val recipients = conversation.participants
                        .map { PhoneNumberNormalizer.normalizeForSend(it, defaultRegion) }
                        .distinct()
                    // If the list drops below two recipients, the throw skips sending and marking
                    // read, and the catch below reports it.
                    require(recipients.size >= 2) { "Group reply requires at least two valid recipients" }
                    MmsTransport(appContext).sendOrdinary(recipients, body, emptyList())
                } else {
                    val defaultRegion = PhoneRegionResolver(appContext).region()
                    val address = PhoneNumberNormalizer.normalizeForSend(conversation.address, defaultRegion)
                    // The outbox row is written before sending, and its id is passed to the send
                    // as the messageId.
                    val rowId = TelephonyRepository(appContext).recordSmsOutbox(address, body)
                    SmsTransport(appContext).sendText(address, body, messageId = rowId)
                }
                // Marking read and refreshing happen only after the send call returns without
                // throwing.
                markNotificationConversationRead(appContext, conversation, readThroughMillis)
                MessageNotifier(appContext).refreshIncomingIfActive(conversation)
                appContext.sendBroadcast(Intent(IncomingMessageRouter.ACTION_INBOX_CHANGED).setPackage(appContext.packageName))
            } catch (_: Throwable) {
                // A reply that was not sent is shown in the notification with its text.
                runCatching {
                    // first() throws on an empty participant list, and runCatching swallows that
                    // along with any other failure while posting.
                    MessageNotifier(appContext).notifyIncoming(conversation.participants.first(), "Reply not sent: $body", conversation)
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_REPLY = "net.galdavo.greywall.NOTIFICATION_REPLY"
        const val KEY_TEXT_REPLY = "greywall_text_reply"
        /**
         * One thread is shared by every instance, so replies are sent one at a time in arrival
         * order.
         */
        private val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
