// Stand-in for androidx.activity.compose.ManagedActivityResultLauncher (Android-only, not served on
// Maven Central): launch(input) starts the request the launcher was made for, e.g. a document
// picker started for a result whose answer reaches the launcher's callback; the maker of the
// launcher supplies how that request is started.
package androidx.activity.compose

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val start: (I) -> Unit,
) {
    fun launch(input: I) {
        start(input)
    }
}
