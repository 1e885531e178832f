/*
 * Internal enum of app screens, each paired with a display label string.
 */
package net.galdavo.greywall

internal enum class Screen(val label: String) {
    DIRECT("Direct"),
    GROUP("Group"),
    CONTACTS("Contacts"),
    SETTINGS("Settings"),
    SPAM("Spam"),
    DRAFTS("Drafts"),
    BACKUP("Backup & Restore"),
}
