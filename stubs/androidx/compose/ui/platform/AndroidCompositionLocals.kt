// Stand-in for Android Compose's LocalContext (the desktop builds of androidx.compose.ui have
// none); the setContent stand-in provides the activity through it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> {
    error("CompositionLocal LocalContext not present")
}
