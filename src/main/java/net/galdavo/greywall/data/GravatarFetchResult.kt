/*
 * Models a single avatar fetch as found image bytes with an optional MIME type, a miss, or a
 * failure message.
 */
package net.galdavo.greywall.data

sealed class GravatarFetchResult {
    data class Found(val bytes: ByteArray, val mimeType: String?) : GravatarFetchResult()

    object NotFound : GravatarFetchResult()
    data class Failure(val message: String) : GravatarFetchResult()
}
