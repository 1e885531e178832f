/*
 * Records an emoji reaction against a message key, with its update time.
 */
package net.galdavo.greywall.core.storage

data class MessageReaction(
    val messageKey: String,
    val emoji: String,
    val updatedAtEpochMillis: Long,
)
