/*
 * Maps each UiMessage to its id through a property reference.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiMessage

private val uiMessageIdSelector: (UiMessage) -> String = UiMessage::id
