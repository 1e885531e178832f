// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult (Android-only, not
// served on Maven Central): the launcher starts the contract's Intent with startActivityForResult
// and the activity's onActivityResult hands the answer, parsed by the contract, to onResult while
// the launcher is in composition.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val requestCode = remember(activity) { activity.nextResultRequestCode() }
    DisposableEffect(activity, requestCode) {
        activity.resultCallbacks[requestCode] = { resultCode, data ->
            currentOnResult.value(currentContract.value.parseResult(resultCode, data))
        }
        // After disposal a result falls to Activity.onActivityResult, whereas androidx keeps it
        // pending until the launcher registers again.
        onDispose { activity.resultCallbacks.remove(requestCode) }
    }
    return remember(activity, requestCode) {
        ManagedActivityResultLauncher { input ->
            activity.startActivityForResult(currentContract.value.createIntent(activity, input), requestCode)
        }
    }
}
