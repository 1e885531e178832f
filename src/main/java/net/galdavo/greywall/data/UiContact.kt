package net.galdavo.greywall.data

import net.galdavo.greywall.core.storage.AvatarSource

/**
 * Contact for display. avatarKey defaults to the lookup key when it is not blank, else "contact:"
 * plus id, so id 42 gives "contact:42". resolvedPhotoThumbnailUri defaults to photoThumbnailUri.
 */
data class UiContact(
    /**
     * Internal id of the contact.
     */
    val id: Long,
    val name: String,
    val photoThumbnailUri: String?,
    val numbers: List<UiContactNumber>,
    /**
     * Raw contact id, or 0L when there is none.
     */
    val rawContactId: Long = 0L,
    /**
     * Lookup key of the contact, if any.
     */
    val lookupKey: String? = null,
    val avatarKey: String = lookupKey?.takeIf { it.isNotBlank() } ?: "contact:$id",
    val resolvedPhotoThumbnailUri: String? = photoThumbnailUri,
    val avatarBytes: ByteArray? = null,
    val avatarMimeType: String? = null,
    val avatarSource: AvatarSource? = null,
    val avatarOverrideSource: AvatarSource? = null,
    val hasLocalAvatar: Boolean = false,
    val hasGravatarAvatar: Boolean = false,
    val emails: List<UiContactEmail> = emptyList(),
)
