package net.galdavo.greywall.data

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * onStatusChanged is still overridden for older platform versions that call it.
 */
@Suppress("DEPRECATION")
class SingleLocationListener(
    private val continuation: CancellableContinuation<Location>,
    private val manager: LocationManager
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Guards against a late fix arriving after cancellation or an earlier resume, since
        // resuming twice throws.
        if (continuation.isActive) {
            // Updates are removed before resuming so only one location is ever delivered.
            manager.removeUpdates(this)
            continuation.resume(location)
        }
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated by Android framework")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
