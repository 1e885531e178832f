package net.galdavo.greywall

import java.text.DateFormat
import java.util.Date

/** Date and time of an epoch-millisecond timestamp in the device's locale, e.g. "Jan 5, 2025, 3:04 PM". */
internal fun formatDate(epochMillis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epochMillis))
