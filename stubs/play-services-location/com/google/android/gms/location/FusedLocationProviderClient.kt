// Stand-in for Google Play services' FusedLocationProviderClient: the members LocationTracker
// calls, served from android.location.LocationManager's GPS and network providers (on a device,
// the platform's own fixes; under Robolectric, those ShadowLocationManager feeds in).
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val updateListeners = HashMap<LocationCallback, List<LocationListener>>()

    /** The newest fix either provider has cached, or null when neither has one. */
    val lastLocation: Task<Location?>
        get() {
            val task = Task<Location?>()
            try {
                task.setResult(
                    PROVIDERS
                        .filter { it in locationManager.allProviders }
                        .mapNotNull { locationManager.getLastKnownLocation(it) }
                        .maxByOrNull { it.time },
                )
            } catch (e: Exception) {
                task.setException(e)
            }
            return task
        }

    /**
     * One fresh fix: the first one either provider delivers after this call. Completes with null
     * when none arrives within [CURRENT_LOCATION_TIMEOUT_MS], and fails when no provider can be
     * listened to (no permission, no provider).
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> {
        // The priority and token arguments are ignored here: both providers are always used and
        // nothing cancels, whereas in Play services cancelling the token cancels the returned
        // task.
        val task = Task<Location?>()
        val listeners = mutableListOf<LocationListener>()
        lateinit var timeout: Runnable
        fun finish(location: Location?) {
            mainHandler.removeCallbacks(timeout)
            listeners.forEach { runCatching { locationManager.removeUpdates(it) } }
            task.setResult(location)
        }
        timeout = Runnable { finish(null) }
        val failure = listen(Looper.getMainLooper(), 0L, 0f, listeners) { location -> finish(location) }
        if (listeners.isEmpty()) {
            task.setException(failure ?: IllegalStateException("No location provider"))
        } else {
            mainHandler.postDelayed(timeout, CURRENT_LOCATION_TIMEOUT_MS)
        }
        return task
    }

    /** Continuous fixes from both providers, delivered to [callback] on [looper]. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listeners = mutableListOf<LocationListener>()
        val failure = listen(
            looper,
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listeners,
        ) { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        // This stub throws the failure and returns nothing, whereas Play services'
        // requestLocationUpdates returns a Task<Void>; removeLocationUpdates likewise returns no
        // Task here.
        if (listeners.isEmpty()) throw failure ?: IllegalStateException("No location provider")
        synchronized(updateListeners) { updateListeners[callback] = listeners }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        val listeners = synchronized(updateListeners) { updateListeners.remove(callback) } ?: return
        listeners.forEach { runCatching { locationManager.removeUpdates(it) } }
    }

    /**
     * Registers one listener per provider into [into]; a provider that can't be listened to is
     * skipped, and the last such error is returned.
     */
    private fun listen(
        looper: Looper,
        minTimeMs: Long,
        minDistanceM: Float,
        into: MutableList<LocationListener>,
        onLocation: (Location) -> Unit,
    ): Exception? {
        var failure: Exception? = null
        for (provider in PROVIDERS) {
            val listener = LocationListener { location -> onLocation(location) }
            try {
                locationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, looper)
                into += listener
            } catch (e: Exception) {
                failure = e
            }
        }
        return failure
    }

    private companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        const val CURRENT_LOCATION_TIMEOUT_MS = 30_000L
    }
}
