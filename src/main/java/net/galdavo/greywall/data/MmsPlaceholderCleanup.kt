/*
 * Two id sets, both empty by default, and each drops duplicate ids.
 */
package net.galdavo.greywall.data

data class MmsPlaceholderCleanup(
    val pendingIds: Set<Long> = emptySet(),
    val spamIds: Set<Long> = emptySet()
)
