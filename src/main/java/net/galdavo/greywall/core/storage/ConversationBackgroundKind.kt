/*
 * Lists the three background styles a conversation can use.
 */
package net.galdavo.greywall.core.storage

enum class ConversationBackgroundKind {
    BLANK,
    COLOR,
    IMAGE,
}
