// Stand-in for Google Play services' location Granularity constants: only the one LocationTracker
// uses.
package com.google.android.gms.location

object Granularity {
    const val GRANULARITY_FINE = 2
}
