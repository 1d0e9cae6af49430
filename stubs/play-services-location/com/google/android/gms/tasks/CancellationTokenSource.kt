// Stand-in for Google Play services' CancellationTokenSource and CancellationToken
// (com.google.android.gms.tasks): only what LocationTracker uses, a token to pass to
// FusedLocationProviderClient.getCurrentLocation. Nothing here cancels.
package com.google.android.gms.tasks

class CancellationToken internal constructor()

class CancellationTokenSource {
    val token: CancellationToken = CancellationToken()
}
