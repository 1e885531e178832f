/*
 * Handles the notification's mark-read broadcast. It first checks the action, the conversation
 * extra and a positive read-through time, then hands the work to a single background thread while
 * goAsync keeps the broadcast alive. On that thread it marks the conversation read up to that
 * time, refreshes the incoming notification, and broadcasts an inbox-changed intent limited to the
 * app's own package.
 */
package net.galdavo.greywall.telephony.receive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NotificationMarkReadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_MARK_READ) {
            return
        }
        val appContext = context.applicationContext
        val conversation = intent.notificationConversationOrNull() ?: return
        val readThroughMillis = intent.getLongExtra(EXTRA_NOTIFICATION_READ_THROUGH, 0L)
        if (readThroughMillis <= 0L) {
            return
        }
        // finish runs in the finally block, so the pending result is released even when a step
        // throws.
        val pending = goAsync()
        EXECUTOR.execute {
            try {
                markNotificationConversationRead(appContext, conversation, readThroughMillis)
                MessageNotifier(appContext).refreshIncomingIfActive(conversation)
                appContext.sendBroadcast(Intent(IncomingMessageRouter.ACTION_INBOX_CHANGED).setPackage(appContext.packageName))
            } catch (_: Throwable) {
                // Failures are ignored.
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_MARK_READ = "net.galdavo.greywall.NOTIFICATION_MARK_READ"
        private val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
