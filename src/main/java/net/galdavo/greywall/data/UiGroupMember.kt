/*
 * Describes one group member: an address, an optional name and thumbnail, whether they are a
 * contact, and explicit allow and block flags.
 */
package net.galdavo.greywall.data

data class UiGroupMember(
    val address: String,
    val displayName: String?,
    val photoThumbnailUri: String?,
    val isContact: Boolean,
    val explicitlyAllowed: Boolean,
    val explicitlyBlocked: Boolean,
)
