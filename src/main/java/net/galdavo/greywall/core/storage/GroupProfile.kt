/*
 * Holds a group's optional display name and avatar bytes with update time.
 */
package net.galdavo.greywall.core.storage

data class GroupProfile(
    val groupId: String,
    val displayName: String?,
    val avatarBytes: ByteArray?,
    val avatarMimeType: String?,
    val updatedAtEpochMillis: Long,
)
