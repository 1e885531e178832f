/*
 * Counts of records imported and skipped by one import.
 */
package net.galdavo.greywall.core.storage

data class StoreImportResult(
    val imported: Int,
    val skipped: Int,
)
