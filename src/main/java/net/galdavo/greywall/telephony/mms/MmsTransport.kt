package net.galdavo.greywall.telephony.mms

internal fun previewFileName(
    providerMmsId: Long,
    index: Int,
    name: String,
    mimeType: String
): String {
    // A name made only of disallowed characters sanitizes to blank and falls back to a 1-based
    // label, e.g. index 0 gives "attachment-1".
    val sanitized = sanitizePreviewFileName(name).ifBlank { "attachment-${index + 1}" }
    // Any dot counts as an extension, so "photo.v2" keeps its name and gains no extension from the
    // MIME type.
    val withExtension = if ('.' in sanitized) {
        sanitized
    } else {
        previewExtension(mimeType)?.let { "$sanitized.$it" } ?: sanitized
    }
    // Provider id and index keep names unique per message, e.g. "outgoing-42-0-cat.jpg".
    return "outgoing-$providerMmsId-$index-$withExtension"
}

private fun sanitizePreviewFileName(name: String): String =
    name.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('_').take(80)

private fun previewExtension(mimeType: String): String? = when {
    mimeType.equals("image/jpeg", ignoreCase = true) -> "jpg"
    mimeType.equals("image/png", ignoreCase = true) -> "png"
    mimeType.equals("image/gif", ignoreCase = true) -> "gif"
    mimeType.equals("image/webp", ignoreCase = true) -> "webp"
    mimeType.equals("video/mp4", ignoreCase = true) -> "mp4"
    mimeType.equals("audio/mpeg", ignoreCase = true) -> "mp3"
    mimeType.equals("audio/mp4", ignoreCase = true) -> "m4a"
    // The MIME subtype is used unsanitized as the extension, e.g. "image/heic" gives "heic".
    mimeType.startsWith("image/", ignoreCase = true) -> mimeType.substringAfter('/').takeIf(String::isNotBlank)
    mimeType.startsWith("video/", ignoreCase = true) -> mimeType.substringAfter('/').takeIf(String::isNotBlank)
    mimeType.startsWith("audio/", ignoreCase = true) -> mimeType.substringAfter('/').takeIf(String::isNotBlank)
    else -> null
}

fun String.shortToken(): String = take(8)

/**
 * Newlines are flattened and the message is capped at 180 characters so it stays on one log line.
 */
fun Throwable.safeMessage(): String =
    "${javaClass.simpleName}: ${(message ?: "no message").replace('\n', ' ').take(180)}"
