/*
 * Two conversation states: authorized, or flagged because of unknown members.
 */
package net.galdavo.greywall.core.model

enum class ConversationAuthorizationStatus {
    AUTHORIZED,
    FLAGGED_UNKNOWN_MEMBERS
}
