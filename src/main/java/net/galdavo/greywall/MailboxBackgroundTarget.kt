/*
 * Names four mailbox views, each pairing a storage id with a display title.
 */
package net.galdavo.greywall

internal enum class MailboxBackgroundTarget(val storageId: String, val title: String) {
    DIRECT("direct", "Direct inbox"),
    GROUP("group", "Group inbox"),
    SPAM("spam", "Spam"),
    DRAFTS("drafts", "Drafts"),
}
