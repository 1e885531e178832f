/*
 * package net.galdavo.greywall
 */
package net.galdavo.greywall

import java.util.Locale

internal data class GroupMemberChoice(
    val address: String,
    val name: String,
    val subtitle: String,
    val photoThumbnailUri: String?,
    val avatarBytes: ByteArray?,
    val avatarMimeType: String?,
    val isCurrent: Boolean,
) {
    /**
     * Every whitespace-separated query term must appear, case-insensitively, somewhere in the
     * name, subtitle or address. For example, "ann 555" matches name "Anna" with subtitle
     * "555-0100". A blank query matches all members.
     */
    fun matches(query: String): Boolean {
        if (query.isBlank()) return true
        val terms = query.lowercase(Locale.US).split(Regex("\\s+")).filter(String::isNotBlank)
        val haystack = "$name $subtitle $address".lowercase(Locale.US)
        return terms.all { haystack.contains(it) }
    }
}
