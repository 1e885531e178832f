// Stand-in for androidx.activity.compose.setContent (Android-only): keeps the content on the
// activity, wrapped so that LocalContext gives the activity and LocalLifecycleOwner its lifecycle.
// The host composes it headlessly (ImageComposeScene in the start command, or a Compose UI test).
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    // No view is set here, unlike androidx's setContent, which installs a ComposeView.
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
        ) {
            content()
        }
    }
}
