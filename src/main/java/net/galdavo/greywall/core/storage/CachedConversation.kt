/*
 * Immutable cached view of one conversation: avatar data, latest message, unread count, kind,
 * participants and authorization state. updatedAtEpochMillis defaults to the clock time at
 * construction. The generated equals compares avatarBytes by array reference.
 */
package net.galdavo.greywall.core.storage

import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.core.model.ConversationKind

data class CachedConversation(
    val conversationId: String,
    val displayName: String?,
    val photoThumbnailUri: String?,
    val avatarBytes: ByteArray?,
    val avatarMimeType: String?,
    val latestBody: String,
    val latestTimestampEpochMillis: Long,
    val unreadCount: Int,
    val kind: ConversationKind,
    val participants: List<String>,
    val authorizationStatus: ConversationAuthorizationStatus,
    val phoneLabel: String?,
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
)
