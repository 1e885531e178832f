/*
 * Pairs a target string with the conversation background that a theme profile assigns to it.
 */
package net.galdavo.greywall.data

data class UiCustomThemeProfileBackground(
    val target: String,
    val background: UiConversationBackground,
)
