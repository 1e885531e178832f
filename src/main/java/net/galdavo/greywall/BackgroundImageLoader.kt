/*
 * Reads a picked background picture on the IO dispatcher and reports the outcome to the caller
 * through three shared Compose states: the image, the background kind and an error message.
 */
package net.galdavo.greywall

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.core.storage.ConversationBackgroundKind
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.PickedBackgroundImage

internal suspend fun loadBackgroundImage(
    controller: GreywallController,
    uri: Uri,
    image: MutableState<PickedBackgroundImage?>,
    kind: MutableState<ConversationBackgroundKind>,
    error: MutableState<String?>,
) {
    runCatching {
        withContext(Dispatchers.IO) { controller.pickBackgroundImage(uri) }
    }.onSuccess { picked ->
        image.value = picked
        // Success also switches the kind to IMAGE and clears any earlier error; on failure, image
        // and kind keep their previous values.
        kind.value = ConversationBackgroundKind.IMAGE
        error.value = null
    }.onFailure { throwable ->
        error.value = throwable.message ?: "Unable to read background picture"
    }
}
