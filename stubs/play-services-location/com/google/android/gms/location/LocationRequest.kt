// Stand-in for Google Play services' LocationRequest (fused location provider): the builder and
// setters LocationTracker calls.
package com.google.android.gms.location

class LocationRequest private constructor(
    internal val minUpdateIntervalMillis: Long,
    internal val minUpdateDistanceMeters: Float,
) {
    /**
     * The stand-in always listens to the GPS and network providers, so [priority] only names the
     * request. Batching (max update delay), waiting for an accurate first fix, granularity and max
     * update age have no LocationManager counterpart here: those setters are accepted and change
     * nothing, and fixes are delivered as they come.
     */
    class Builder(@Suppress("unused") private val priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }

        fun setMinUpdateDistanceMeters(meters: Float): Builder = apply { minUpdateDistanceMeters = meters }

        fun setMaxUpdateDelayMillis(millis: Long): Builder = this

        fun setWaitForAccurateLocation(wait: Boolean): Builder = this

        fun setGranularity(granularity: Int): Builder = this

        fun setMaxUpdateAgeMillis(millis: Long): Builder = this

        fun build(): LocationRequest = LocationRequest(minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}
