/*
 * Pairs a delivery destination with a reason enum naming which rule chose that destination.
 */
package net.galdavo.greywall.core.model

data class FilterDecision(
    val destination: DeliveryDestination,
    val reason: Reason
) {
    enum class Reason {
        EXPLICIT_BLOCK,
        TEMPORARILY_OPEN,
        CONTACT,
        EXPLICIT_ALLOW,
        WHITELIST_UNKNOWN,
        BLACKLIST_DEFAULT_ALLOW
    }
}
