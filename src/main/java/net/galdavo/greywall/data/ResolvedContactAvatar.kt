/*
 * Bundles optional avatar bytes, MIME type, thumbnail URI and source; any may be null.
 */
package net.galdavo.greywall.data

import net.galdavo.greywall.core.storage.AvatarSource

data class ResolvedContactAvatar(
    val bytes: ByteArray?,
    val mimeType: String?,
    val photoThumbnailUri: String?,
    val source: AvatarSource?
)
