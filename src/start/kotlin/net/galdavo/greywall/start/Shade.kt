/*
 * Drives a conversation's notification actions as a user in the shade would. reply and markRead
 * each look up an action of one semantic type among the active notifications, then hand its
 * PendingIntent to Carrier.fire. reply also passes a fill-in intent that carries the remote-input
 * results. The lookup reads each PendingIntent's saved intent through Robolectric's shadow, so it
 * runs only under Robolectric. When no action matches, a note is printed and nothing is fired.
 */
package net.galdavo.greywall.start

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import net.galdavo.greywall.telephony.receive.EXTRA_CONVERSATION_ADDRESS
import net.galdavo.greywall.telephony.receive.EXTRA_CONVERSATION_PARTICIPANTS
import net.galdavo.greywall.telephony.receive.NotificationReplyReceiver
import org.robolectric.Shadows.shadowOf

/** The notification shade: a user firing the actions of the notification of a conversation. */
object Shade {
    /** Types [text] into the reply of the conversation with [address] (its address or, for a group, a member's). */
    fun reply(context: Context, address: String, text: String) {
        // Returns without firing when no reply action matches; action has already printed why.
        val action = action(context, address, Notification.Action.SEMANTIC_ACTION_REPLY) ?: return
        // The text is filed under the receiver's reply key and added to an empty fill-in intent
        // using the action's own remote inputs.
        val results = Bundle().apply { putCharSequence(NotificationReplyReceiver.KEY_TEXT_REPLY, text) }
        Carrier.fire(context, action.actionIntent, fillIn = Intent().also { RemoteInput.addResultsToIntent(action.remoteInputs, it, results) })
    }

    /**
     * Fires the mark-as-read action of the conversation with address, matched as in reply; does
     * nothing when none is found.
     */
    fun markRead(context: Context, address: String) {
        Carrier.fire(context, (action(context, address, Notification.Action.SEMANTIC_ACTION_MARK_AS_READ) ?: return).actionIntent)
    }

    /**
     * Sorting by a boolean puts exact address matches first, and the sort is stable. A direct
     * notification addressed to +15551230001 is therefore picked over a group that only lists that
     * number as a participant.
     */
    private fun action(context: Context, address: String, semantic: Int): Notification.Action? =
        context.getSystemService(NotificationManager::class.java).activeNotifications
            .flatMap { it.notification.actions.orEmpty().asList() }
            .filter { it.semanticAction == semantic }
            .sortedByDescending { shadowOf(it.actionIntent).savedIntent.getStringExtra(EXTRA_CONVERSATION_ADDRESS) == address }
            .firstOrNull { action ->
                val intent = shadowOf(action.actionIntent).savedIntent
                // A missing participants list counts as empty, so such a notification matches only
                // by its address.
                intent.getStringExtra(EXTRA_CONVERSATION_ADDRESS) == address ||
                    address in intent.getStringArrayListExtra(EXTRA_CONVERSATION_PARTICIPANTS).orEmpty()
            }
            ?: null.also { println("  no notification of $address with that action") }
}
