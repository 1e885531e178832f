/*
 * Lists the theme colors a user can adjust, each with a display label, a help description and an
 * anchor ThemeColorRole. All thirteen entries anchor distinct roles, so a role identifies at most
 * one control.
 */
package net.galdavo.greywall.data

enum class ThemeColorControl(
    val label: String,
    val description: String,
    val anchorRole: ThemeColorRole
) {
    /**
     * Declaration order, which values() returns, runs from base surfaces and text through accent
     * and selection to bubbles and alerts.
     */
    APP_BACKGROUND("App background", "The main color behind inboxes, settings, and conversations.", ThemeColorRole.BACKGROUND),
    PANELS("Panels and cards", "The color used for settings groups, inbox rows, dialogs, and sheets.", ThemeColorRole.SURFACE),
    MAIN_TEXT("Main text", "Primary readable text, including message bodies and titles.", ThemeColorRole.ON_BACKGROUND),
    SECONDARY_TEXT("Secondary text", "Timestamps, labels, helper text, and less important details.", ThemeColorRole.ON_SURFACE_VARIANT),
    ACCENT("Accent and buttons", "Selected tabs, primary buttons, links, and focused controls.", ThemeColorRole.PRIMARY),
    SELECTED_ITEMS("Menu selection", "The highlight color for selected drawer rows, toggles, and active choices.", ThemeColorRole.PRIMARY_CONTAINER),
    /**
     * Outgoing bubble, text and links anchor PRIMARY_FIXED and its two ON_PRIMARY_FIXED roles.
     */
    OUTGOING_BUBBLE("Outgoing message bubble", "Messages you send.", ThemeColorRole.PRIMARY_FIXED),
    OUTGOING_TEXT("Outgoing message text", "Text inside messages you send.", ThemeColorRole.ON_PRIMARY_FIXED),
    OUTGOING_LINK("Outgoing message links", "Links inside messages you send.", ThemeColorRole.ON_PRIMARY_FIXED_VARIANT),
    /**
     * Incoming entries mirror the outgoing ones on the SECONDARY_FIXED role family.
     */
    INCOMING_BUBBLE("Incoming message bubble", "Messages you receive.", ThemeColorRole.SECONDARY_FIXED),
    INCOMING_TEXT("Incoming message text", "Text inside messages you receive.", ThemeColorRole.ON_SECONDARY_FIXED),
    INCOMING_LINK("Incoming message links", "Links inside messages you receive.", ThemeColorRole.ON_SECONDARY_FIXED_VARIANT),
    ALERTS("Alerts and unread", "Warnings, failed sends, unread counts, and destructive actions.", ThemeColorRole.ERROR)
}
