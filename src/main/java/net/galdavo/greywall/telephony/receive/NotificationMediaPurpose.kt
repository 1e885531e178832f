/*
 * Two values tag notification media as message content or avatar.
 */
package net.galdavo.greywall.telephony.receive

internal enum class NotificationMediaPurpose {
    MESSAGE,

    AVATAR,
}
