/*
 * Holds the display data for one conversation row: address, optional name and avatar, latest
 * message preview with its time, and unread count.
 */
package net.galdavo.greywall.data

import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.core.model.ConversationKind

/**
 * By default this is a direct, authorized chat whose participants list holds only the address. The
 * generated equals compares avatarBytes by reference, not by content.
 */
data class UiConversation(
    val address: String,
    val displayName: String?,
    val photoThumbnailUri: String?,
    val avatarBytes: ByteArray? = null,
    val avatarMimeType: String? = null,
    val latestBody: String,
    val latestTimestampEpochMillis: Long,
    val unreadCount: Int,
    val kind: ConversationKind = ConversationKind.DIRECT,
    val participants: List<String> = listOf(address),
    val authorizationStatus: ConversationAuthorizationStatus = ConversationAuthorizationStatus.AUTHORIZED,
    val phoneLabel: String? = null,
)
