/*
 * Holds the count of deleted items and the count of MMS entries skipped by a purge.
 */
package net.galdavo.greywall.telephony.provider

data class CarrierPurgeResult(
    val deleted: Int,
    val skippedMms: Int
)
