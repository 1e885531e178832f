package net.galdavo.greywall.telephony.receive

/**
 * Tells whether media being resolved belongs to a message body or an avatar.
 */
private enum class NotificationMediaPurpose {
    MESSAGE,

    AVATAR,
}
