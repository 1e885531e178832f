/*
 * Holds a group's optional display name and avatar bytes with their MIME type, plus the time of
 * its last update.
 */
package net.galdavo.greywall.data

data class UiGroupProfile(
    val groupId: String,
    val displayName: String?,
    val avatarBytes: ByteArray?,
    val avatarMimeType: String?,
    val updatedAtEpochMillis: Long,
)
