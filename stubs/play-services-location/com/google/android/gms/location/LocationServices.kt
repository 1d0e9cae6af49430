// Stand-in for Google Play services' LocationServices: hands out the fused location provider
// stand-in, which reads android.location.LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
