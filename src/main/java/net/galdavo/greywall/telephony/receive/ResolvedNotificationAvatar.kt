/*
 * Pairs an optional avatar bitmap with optional rich media; either may be null.
 */
package net.galdavo.greywall.telephony.receive

import android.graphics.Bitmap

internal data class ResolvedNotificationAvatar(
    val bitmap: Bitmap?,
    val richMedia: NotificationMedia?,
)
