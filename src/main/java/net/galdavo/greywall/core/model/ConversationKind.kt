/*
 * Conversation kinds, limited to exactly two values: direct and group.
 */
package net.galdavo.greywall.core.model

enum class ConversationKind {
    DIRECT,
    GROUP
}
