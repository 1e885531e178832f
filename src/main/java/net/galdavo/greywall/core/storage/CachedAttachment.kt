/*
 * Immutable attachment record with an id, name, MIME type and a nullable source URI.
 */
package net.galdavo.greywall.core.storage

data class CachedAttachment(
    val id: String,
    val name: String,
    val mimeType: String,
    val sourceUri: String?,
)
