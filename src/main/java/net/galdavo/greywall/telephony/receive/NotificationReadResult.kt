/*
 * Pairs two counts: how many were marked read and how many failed.
 */
package net.galdavo.greywall.telephony.receive

data class NotificationReadResult(val markedRead: Int, val failures: Int)
