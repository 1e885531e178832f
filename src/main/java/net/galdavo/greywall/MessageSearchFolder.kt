/*
 * Lists the four folders a message search can cover, each with its display label.
 */
package net.galdavo.greywall

enum class MessageSearchFolder(val label: String) {
    DIRECT("Direct Inbox"),
    GROUP("Group Inbox"),
    DRAFTS("Drafts"),
    SPAM("Spam"),
}
