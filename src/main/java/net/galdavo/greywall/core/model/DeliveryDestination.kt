/*
 * Two possible targets for a filter decision's destination: inbox or spam.
 */
package net.galdavo.greywall.core.model

enum class DeliveryDestination {
    INBOX,
    SPAM
}
