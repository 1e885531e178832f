/*
 * Module-internal provider record with the same five fields as MmsPlaceholderMatch.
 */
package net.galdavo.greywall.data

internal data class MmsProviderMatch(
    val id: Long,
    val participants: List<String>,
    val timestampEpochMillis: Long,
    val transactionId: String?,
    val contentLocation: String?
)
