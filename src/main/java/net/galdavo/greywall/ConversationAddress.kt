/*
 * Exposes a reusable property reference that reads each conversation's address.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiConversation

internal val conversationAddress = UiConversation::address
