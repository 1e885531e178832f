package net.galdavo.greywall.data

import android.location.LocationManager

import kotlinx.coroutines.CoroutineScope

private class LocationUpdatesRemover(
    private val scope: CoroutineScope,
    private val manager: LocationManager,
    private val listener: SingleLocationListener
) : (Throwable?) -> Unit {
    /**
     * Used as a cancellation handler; removal failures are ignored because cancellation cleanup
     * must not throw.
     */
    override fun invoke(p1: Throwable?) {
        runCatching { manager.removeUpdates(listener) }
    }
}
