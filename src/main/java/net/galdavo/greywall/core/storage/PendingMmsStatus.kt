/*
 * Gives the two states a PendingMms can hold: downloading or failed.
 */
package net.galdavo.greywall.core.storage

enum class PendingMmsStatus {
    DOWNLOADING,
    FAILED,
}
