/*
 * Counts from one cleanup run: spam deleted, carrier rows deleted and MMS skipped.
 */
package net.galdavo.greywall.maintenance

data class RetentionCleanupResult(
    val spamDeleted: Int,
    val carrierHistoryDeleted: Int,
    val carrierHistorySkipped: Int
)
