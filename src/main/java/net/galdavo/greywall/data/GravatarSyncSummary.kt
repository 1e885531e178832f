/*
 * Tallies a sync run: contacts and emails checked, downloads, misses, failures and contacts
 * skipped without email.
 */
package net.galdavo.greywall.data

data class GravatarSyncSummary(
    val contactsChecked: Int,
    val emailsChecked: Int,
    val downloaded: Int,
    val notFound: Int,
    val failed: Int,
    val skippedNoEmail: Int
)
