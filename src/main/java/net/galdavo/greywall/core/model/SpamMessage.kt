/*
 * Spam message record with transport kind, optional raw payload bytes, and id defaulting to zero.
 */
package net.galdavo.greywall.core.model

data class SpamMessage(
    val id: Long = 0,
    val sender: String,
    val body: String,
    val receivedAtEpochMillis: Long,
    val transport: TransportKind,
    val rawPayload: ByteArray? = null
)
