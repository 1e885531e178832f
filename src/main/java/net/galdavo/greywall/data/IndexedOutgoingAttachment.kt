/*
 * Pairs a UiAttachment with an integer index, compared and copied by value.
 */
package net.galdavo.greywall.data

data class IndexedOutgoingAttachment(val index: Int, val attachment: UiAttachment)
