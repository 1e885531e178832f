/*
 * Enumerates four actions: restore, allow, block and delete.
 */
package net.galdavo.greywall.data

enum class SpamAction {
    RESTORE,
    ALLOW,
    BLOCK,
    DELETE
}
