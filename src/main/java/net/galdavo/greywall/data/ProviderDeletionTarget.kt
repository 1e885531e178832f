/*
 * Pairs a numeric id with the TransportKind it belongs to.
 */
package net.galdavo.greywall.data

import net.galdavo.greywall.core.model.TransportKind

data class ProviderDeletionTarget(
    val id: Long,
    val transport: TransportKind
)
