/*
 * Pairs an MMS address string with its integer address type.
 */
package net.galdavo.greywall.telephony.provider

internal data class MmsAddress(
    val address: String,
    val type: Int
)
