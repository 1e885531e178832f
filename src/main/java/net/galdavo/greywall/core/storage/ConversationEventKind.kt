/*
 * Enumerates conversation event types; calls are the only one defined.
 */
package net.galdavo.greywall.core.storage

enum class ConversationEventKind {
    CALL,
}
