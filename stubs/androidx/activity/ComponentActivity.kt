// Stand-in for androidx.activity.ComponentActivity (Android-only, not served on Maven Central):
// an Activity that is a LifecycleOwner and keeps the content that setContent gives it, so the host
// (the start command or a UI test) can compose it headlessly; activity results go to the launchers
// rememberLauncherForActivityResult registered, by request code.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /** The content last given to setContent, already wrapped with this activity's locals. */
    var content: (@Composable () -> Unit)? = null

    internal val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    // Above the codes the app passes to startActivityForResult itself, as androidx's registry does.
    private var lastResultRequestCode = 0xFFFF

    /**
     * Codes count up one by one from 0x10000, whereas androidx's registry draws them at random
     * from 0x10000 upward.
     */
    internal fun nextResultRequestCode(): Int = ++lastResultRequestCode

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
