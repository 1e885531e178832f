package net.galdavo.greywall.telephony.receive

import net.galdavo.greywall.core.model.ConversationKind

data class NotificationConversation(
    val address: String,
    val kind: ConversationKind,
    val participants: List<String>,
) {
    companion object {
        /**
         * A one-to-one conversation uses the sender as both the address and the only participant.
         */
        fun direct(sender: String): NotificationConversation =
            NotificationConversation(
                address = sender,
                kind = ConversationKind.DIRECT,
                participants = listOf(sender),
            )
    }
}
