/*
 * Groups messages, conversations and contacts into one immutable value.
 */
package net.galdavo.greywall.data

data class MessagingSnapshot(
    val messages: List<UiMessage>,
    val conversations: List<UiConversation>,
    val contacts: List<UiContact>,
)
