package net.galdavo.greywall.telephony.provider

/**
 * Per-message counts from one restore run.
 */
data class TelephonyRestoreResult(
    val imported: Int,
    val skipped: Int,
    val failed: Int
)
