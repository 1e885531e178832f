/*
 * Immutable value bundling a conversation notification's title, preview text, unread count and
 * epoch-millisecond time.
 */
package net.galdavo.greywall.telephony.receive

internal data class ActiveConversationNotification(
    val title: String,
    val preview: String,
    val unreadCount: Int,
    val whenEpochMillis: Long,
)
