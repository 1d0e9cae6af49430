/*
 * Server, map tile and geocoder addresses plus the server key, as compile-time constants other
 * code reads.
 */
package com.qualador.app

/** Build settings, filled in by Maven from the pom.xml properties of the same names. */
object BuildConfig {
    const val SUPABASE_URL = "${qualador.serverUrl}"
    const val SUPABASE_KEY = "${qualador.serverKey}"
    const val TILE_URL = "${qualador.tileUrl}"
    const val GEOCODER_URL = "${qualador.geocoderUrl}"
}
