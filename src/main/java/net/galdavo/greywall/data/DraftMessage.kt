/*
 * Pairs a conversation identifier with a message body as one immutable value.
 */
package net.galdavo.greywall.data

data class DraftMessage(val conversationId: String, val body: String)
