/*
 * Module-internal placeholder record: id, participants, timestamp, plus nullable transaction id
 * and content location.
 */
package net.galdavo.greywall.data

internal data class MmsPlaceholderMatch(
    val id: Long,
    val participants: List<String>,
    val timestampEpochMillis: Long,
    val transactionId: String?,
    val contentLocation: String?
)
