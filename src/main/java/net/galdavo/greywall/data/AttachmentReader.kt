package net.galdavo.greywall.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Reads a picked document into memory, at most maxBytes of it, with the display name and MIME
 * type its provider reports.
 */
class AttachmentReader(context: Context) {
    /**
     * Holds the application context, so a reader kept longer never keeps an activity alive.
     */
    private val appContext = context.applicationContext

    fun read(uri: Uri, maxBytes: Int): PickedAttachment {
        val resolver = appContext.contentResolver
        // Name order: the provider's display name, then the last path segment after any '/', then
        // "attachment". For example, a segment "primary:Pictures/cat.png" gives "cat.png". A
        // failing query counts as no name.
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: "attachment"
        // A provider that reports no type leaves the name's extension to decide.
        val mimeType = resolver.getType(uri)?.takeIf { it.isNotBlank() } ?: mimeTypeFromPreviewName(name)
        // Reading is limited to maxBytes. A resolver that gives no stream fails the read with an
        // exception.
        val bytes = resolver.openInputStream(uri)?.use { it.readBounded(maxBytes, "Attachment") }
            ?: error("Unable to read attachment")
        return PickedAttachment(name = name, mimeType = mimeType, bytes = bytes)
    }
}
