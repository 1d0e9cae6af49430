// Stand-in for Google Play services' LocationResult (fused location provider): the fixes of one
// delivery, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(val locations: List<Location>) {
    /** The newest fix of the delivery, or null when it holds none. */
    val lastLocation: Location? get() = locations.lastOrNull()
}
