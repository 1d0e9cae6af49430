/*
 * Turns a postal code, street and optional city into coordinates and a short label by querying a
 * JSON search endpoint on the IO dispatcher. Input is normalized and checked first. Failures throw
 * IllegalArgumentException or IllegalStateException whose message is a short code such as
 * "invalid_plz" or "network".
 */
package com.qualador.app.map

import com.qualador.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object EventGeocoder {

    private const val USER_AGENT = "Qualador/1.0 (https://www.mapclient.example)"

    suspend fun geocodeAddress(
        postalCode: String,
        street: String,
        city: String = "",
    ): GeocodeResult {
        return withContext(Dispatchers.IO) {
            // All whitespace is removed, so "10 115" becomes "10115" before the five-digit check.
            val plz = postalCode.trim().replace(Regex("\\s"), "")
            val street = street.trim()
            val city = city.trim()

            require(plz.matches(Regex("\\d{5}"))) { "invalid_plz" }
            require(street.length >= 2) { "invalid_street" }

            // A blank city is filtered out, so the query gets no empty segment between commas.
            val query = listOf(street, plz, city, "Deutschland")
                .filter { it.isNotBlank() }
                .joinToString(", ")

            val encoded = URLEncoder.encode(query, Charsets.UTF_8.name())
            val url = URL("${BuildConfig.GEOCODER_URL}/search?q=$encoded&format=json&limit=1&countrycodes=de")
            // Each timeout is 20 seconds; if one expires, the exception passes through uncaught.
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", USER_AGENT)
            }

            // The finally block disconnects whether a result is returned or an error is thrown.
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    error("network")
                }

                val json = JSONArray(connection.inputStream.bufferedReader().readText())
                if (json.length() == 0) {
                    error("not_found")
                }

                val first = json.getJSONObject(0)
                // Coordinates arrive as strings; a missing or non-numeric value counts as
                // not_found.
                val lat = first.optString("lat").toDoubleOrNull() ?: error("not_found")
                val lng = first.optString("lon").toDoubleOrNull() ?: error("not_found")
                // Keep only the first two parts of the display name, falling back to street and postal code
                val label = first.optString("display_name")
                    .split(",")
                    .take(2)
                    .joinToString(",")
                    .trim()
                    .ifBlank { "$street, $plz" }

                GeocodeResult(lat = lat, lng = lng, label = label)
            } finally {
                connection.disconnect()
            }
        }
    }
}
