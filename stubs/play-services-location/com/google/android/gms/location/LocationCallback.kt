// Stand-in for Google Play services' LocationCallback (fused location provider): receives the
// fixes of FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location

/**
 * This stub offers only onLocationResult; Play services' LocationCallback also has
 * onLocationAvailability.
 */
abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}
