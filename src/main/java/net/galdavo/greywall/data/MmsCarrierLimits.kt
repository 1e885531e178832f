/*
 * Carrier byte limits and image size caps; carrierWarningBytes may be omitted, defaulting to null.
 */
package net.galdavo.greywall.data

data class MmsCarrierLimits(
    val maxMessageBytes: Int,
    val targetMessageBytes: Int,
    val carrierWarningBytes: Int? = null,
    val maxImageWidth: Int,
    val maxImageHeight: Int
)
