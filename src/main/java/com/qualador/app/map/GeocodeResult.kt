/*
 * Holds the latitude, longitude and short label produced by geocoding.
 */
package com.qualador.app.map

data class GeocodeResult(val lat: Double, val lng: Double, val label: String)
