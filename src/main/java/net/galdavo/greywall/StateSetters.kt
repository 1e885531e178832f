/*
 * Gives action code plain (state, value) setters that each replace the whole value held in one
 * Compose MutableState. Passing null to the nullable ones clears what the holder showed, such as a
 * dialog's message or attachment.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import net.galdavo.greywall.data.UiAttachment
import net.galdavo.greywall.data.UiConversation
import net.galdavo.greywall.data.UiMessage

// Setters for the screens' state holders, in the (state, value) form the action classes call.

internal fun setActionMessage(state: MutableState<UiMessage?>, value: UiMessage?) {
    state.value = value
}

internal fun setFullScreenAttachment(state: MutableState<UiAttachment?>, value: UiAttachment?) {
    state.value = value
}

internal fun setPendingSave(state: MutableState<UiAttachment?>, value: UiAttachment?) {
    state.value = value
}

internal fun setPendingMmsSendChoice(state: MutableState<PendingMmsSendChoice?>, value: PendingMmsSendChoice?) {
    state.value = value
}

internal fun setPendingConversation(state: MutableState<UiConversation?>, value: UiConversation?) {
    state.value = value
}

internal fun setConversationAddress(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Screen is non-null, unlike the other setters, so the current screen can be replaced but never
 * cleared.
 */
internal fun setScreen(state: MutableState<Screen>, value: Screen) {
    state.value = value
}
