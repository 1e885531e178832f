/*
 * Holds one contact's avatar data: an optional override source, local image bytes and MIME type,
 * and Gravatar bytes, hash, sync status and update time.
 */
package net.galdavo.greywall.core.storage

data class ContactAvatarSetting(
    val contactKey: String,
    val overrideSource: AvatarSource? = null,
    val localAvatarBytes: ByteArray? = null,
    val localAvatarMimeType: String? = null,
    val gravatarAvatarBytes: ByteArray? = null,
    val gravatarAvatarMimeType: String? = null,
    val gravatarHash: String? = null,
    val gravatarStatus: GravatarSyncStatus = GravatarSyncStatus.NEVER,
    val gravatarUpdatedAtEpochMillis: Long = 0L,
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
)
