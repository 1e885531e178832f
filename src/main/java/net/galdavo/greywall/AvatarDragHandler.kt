package net.galdavo.greywall

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import net.galdavo.greywall.core.storage.AvatarSource

internal fun Modifier.avatarDragHandler(
    dragOffset: MutableState<Float>,
    thresholdPx: Float,
    index: Int,
    priority: List<AvatarSource>,
    onChange: (List<AvatarSource>) -> Unit,
): Modifier {
    // Keyed on priority so the gesture restarts with the current list and index after each
    // reorder; a stale list would move the wrong item.
    return pointerInput(priority) {
        detectDragGestures(
            onDragEnd = { dragOffset.value = 0f },
            onDragCancel = { dragOffset.value = 0f },
            onDrag = { change, offset ->
                change.consume()
                // Vertical drag distance accumulates until it passes the threshold, then the item moves one slot.
                dragOffset.value = dragOffset.value + offset.y
                val newIndex = when {
                    // Moves down one slot only when not already last; index stays put at either
                    // end.
                    dragOffset.value > thresholdPx && index < priority.lastIndex -> index + 1
                    dragOffset.value < -thresholdPx && index > 0 -> index - 1
                    else -> index
                }
                if (newIndex != index) {
                    onChange(moveAvatarSource(priority, index, newIndex))
                    // Resetting after a move means each further slot needs another full threshold
                    // of drag, e.g. 2.5 thresholds moves two slots.
                    dragOffset.value = 0f
                }
            },
        )
    }
}

/** The list with the source at index from moved to index to; the others keep their order. */
internal fun moveAvatarSource(priority: List<AvatarSource>, from: Int, to: Int): List<AvatarSource> =
    priority.toMutableList().apply { add(to, removeAt(from)) }
