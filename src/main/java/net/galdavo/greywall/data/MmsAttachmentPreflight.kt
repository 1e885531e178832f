/*
 * Holds a size check result: estimated, target and maximum bytes, optional carrier threshold,
 * choice flags, compression action and warning.
 */
package net.galdavo.greywall.data

data class MmsAttachmentPreflight(
    val estimatedMessageBytes: Int,
    val targetMessageBytes: Int,
    val maxMessageBytes: Int,
    val carrierWarningBytes: Int?,
    val carrierWarningExceeded: Boolean,
    val requiresChoice: Boolean,
    val originalAllowed: Boolean,
    val compressionAction: MmsCompressionAction,
    val warning: String
)
