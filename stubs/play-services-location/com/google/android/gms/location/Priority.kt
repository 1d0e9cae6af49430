// Stand-in for Google Play services' location Priority constants: only the one LocationTracker
// uses.
package com.google.android.gms.location

object Priority {
    /** Most accurate fixes: the stand-in listens to both the GPS and the network provider. */
    const val PRIORITY_HIGH_ACCURACY = 100
}
