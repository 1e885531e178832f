/*
 * Tags a UiMessage that stands for a local event, and CALL is the only kind.
 */
package net.galdavo.greywall.data

enum class UiMessageEventKind {
    CALL
}
