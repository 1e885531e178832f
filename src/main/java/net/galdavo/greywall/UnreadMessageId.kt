/*
 * Lets UnreadMessageId[message] indexing return that message's id unchanged.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiMessage

private object UnreadMessageId {
    operator fun get(message: UiMessage): String {
        return message.id
    }
}
