/*
 * Carries one sync outcome with how many emails were checked and a message.
 */
package net.galdavo.greywall.data

data class GravatarSyncResult(
    val outcome: GravatarSyncOutcome,
    val checkedEmails: Int,
    val message: String
)
