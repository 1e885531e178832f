/*
 * Pairs a dark-mode flag with a CustomThemePalette.
 */
package net.galdavo.greywall.data

data class UiConversationTheme(
    val dark: Boolean,
    val palette: CustomThemePalette,
)
