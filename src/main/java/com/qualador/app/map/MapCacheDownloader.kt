/*
 * Works out which Web Mercator tiles cover a square around a point, counts how many are already in
 * the osmdroid SQLite tile cache, and fetches the missing ones over HTTP into that cache. Both
 * estimateCoverage and the download paths start from tilesForArea, which turns a radius in metres
 * into a lat/lng box and then into tile ranges for each zoom. Downloads run on the IO dispatcher
 * and skip tiles already stored. They report percent progress on the main dispatcher after every
 * tile and throw when too many tiles fail.
 */
package com.qualador.app.map

import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.util.MapTileIndex

object MapCacheDownloader {

    const val ZOOM_MIN = 14
    const val ZOOM_MAX = 16
    /**
     * Half the side of a square box around the point, in metres, not the radius of a circle.
     */
    const val OFFLINE_RADIUS_M = 1500.0
    const val OFFLINE_LITE_RADIUS_M = 800.0
    const val LITE_ZOOM = 15
    // Share of cached tiles above which the area counts as usable offline
    const val READY_RATIO = 0.65

    data class Coverage(val cached: Int, val total: Int, val ready: Boolean)

    fun estimateCoverage(
        lat: Double,
        lng: Double,
        radiusM: Double = OFFLINE_RADIUS_M,
        zoomMin: Int = ZOOM_MIN,
        zoomMax: Int = ZOOM_MAX
    ): Coverage {
        val writer = SqlTileWriter()
        val tiles = tilesForArea(lat, lng, radiusM, zoomMin, zoomMax)
        var cached = 0
        for (tile in tiles) {
            val index = MapTileIndex.getTileIndex(tile.z, tile.x, tile.y)
            if (writer.exists(qualadorTileSource, index)) cached++
        }
        val total = tiles.size
        /**
         * With no tiles the area is never ready, which also avoids dividing by zero; for example,
         * 40 cached of 60 gives 0.667, which is at least 0.65, so the area is ready.
         */
        val ready = total > 0 && cached.toDouble() / total >= READY_RATIO
        return Coverage(cached, total, ready)
    }

    suspend fun downloadArea(
        lat: Double,
        lng: Double,
        onProgress: (Int) -> Unit,
        radiusM: Double = OFFLINE_RADIUS_M,
        zoomMin: Int = ZOOM_MIN,
        zoomMax: Int = ZOOM_MAX
    ) = withContext(Dispatchers.IO) {
        downloadAreaInternal(lat, lng, onProgress, radiusM, zoomMin, zoomMax)
    }

    /**
     * Fetches only zoom 15 within 800 m, so far fewer tiles than the default 14 to 16 within 1500
     * m.
     */
    suspend fun downloadAreaLite(lat: Double, lng: Double, onProgress: (Int) -> Unit) =
        withContext(Dispatchers.IO) {
            downloadAreaInternal(
                lat,
                lng,
                onProgress,
                OFFLINE_LITE_RADIUS_M,
                LITE_ZOOM,
                LITE_ZOOM
            )
        }

    private suspend fun downloadAreaInternal(
        lat: Double,
        lng: Double,
        onProgress: (Int) -> Unit,
        radiusM: Double,
        zoomMin: Int,
        zoomMax: Int
    ) {
        val tiles = tilesForArea(lat, lng, radiusM, zoomMin, zoomMax)
        // error throws IllegalStateException to the caller of downloadArea or downloadAreaLite.
        if (tiles.isEmpty()) error("No tiles to download")

        val total = tiles.size
        val writer = SqlTileWriter()
        val userAgent = Configuration.getInstance().userAgentValue
        var done = 0
        var failed = 0

        for (tile in tiles) {
            // Cancellation is checked before each tile, so a cancelled job stops between tiles;
            // tiles saved before that stay in the cache.
            coroutineContext.ensureActive()
            val index = MapTileIndex.getTileIndex(tile.z, tile.x, tile.y)
            if (!writer.exists(qualadorTileSource, index)) {
                val url = qualadorTileSource.getTileURLString(index)!!
                val ok = downloadAndSave(writer, url, index, userAgent!!)
                if (!ok) failed++
            }
            // Tiles already cached also count as done, so progress still reaches 100. With integer
            // division, 10 of 37 tiles gives 27.
            done++
            val pct = done * 100 / total
            withContext(Dispatchers.Main) { onProgress(pct) }
        }

        // Tolerate up to a third of the tiles failing
        if (failed > total / 3) {
            // total / 3 uses integer division: with 10 tiles the limit is 3, so a fourth failure
            // throws even though the other tiles were saved.
            error("Map download failed ($failed tiles)")
        }
    }

    private fun downloadAndSave(
        writer: SqlTileWriter,
        url: String,
        index: Long,
        userAgent: String
    ): Boolean {
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 20000
                setRequestProperty("User-Agent", userAgent)
                instanceFollowRedirects = true
            }
        } catch (_: Exception) {
            return false
        }
        return try {
            // A non-200 response returns false; the finally block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            connection.inputStream.use { input ->
                writer.saveFile(qualadorTileSource, index, input, null)
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    private fun tilesForArea(
        lat: Double,
        lng: Double,
        radiusM: Double,
        zoomMin: Int,
        zoomMax: Int
    ): List<TileCoord> {
        // Roughly 111,320 m per degree of latitude; longitude degrees shrink with cos(lat)
        val dLat = radiusM / 111_320.0
        // At latitude 45, 1500 m gives a dLat of about 0.01348 degrees and a dLng of about 0.01906
        // degrees.
        val dLng = radiusM / (cos(Math.toRadians(lat)) * 111_320.0)
        return tilesForBounds(
            south = lat - dLat,
            west = lng - dLng,
            north = lat + dLat,
            east = lng + dLng,
            zoomMin = zoomMin,
            zoomMax = zoomMax
        )
    }

    private fun tilesForBounds(
        south: Double,
        west: Double,
        north: Double,
        east: Double,
        zoomMin: Int,
        zoomMax: Int
    ): List<TileCoord> {
        val coords = mutableListOf<TileCoord>()
        for (z in zoomMin..zoomMax) {
            val x0 = lon2tile(west, z)
            val x1 = lon2tile(east, z)
            // Tile rows grow southward, so the north edge gives the smaller row and y0..y1 runs
            // north to south.
            val y0 = lat2tile(north, z)
            val y1 = lat2tile(south, z)
            for (x in x0..x1) {
                // Each zoom adds (x1 - x0 + 1) * (y1 - y0 + 1) tiles, so the list grows about
                // fourfold per zoom step.
                for (y in y0..y1) {
                    coords.add(TileCoord(z, x, y))
                }
            }
        }
        return coords
    }

    /**
     * Longitude 0 at zoom 1 gives 180 / 360 * 2 = 1, so column 1.
     */
    private fun lon2tile(lon: Double, zoom: Int): Int =
        floor((lon + 180.0) / 360.0 * (1 shl zoom)).toInt()

    // Web Mercator tile row
    private fun lat2tile(lat: Double, zoom: Int): Int {
        val latRad = Math.toRadians(lat)
        // At latitude 0, ln(0 + 1) is 0, so n is 1 and zoom 1 gives row floor(1 / 2 * 2) = 1.
        val n = 1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI
        return floor(n / 2.0 * (1 shl zoom)).toInt()
    }

    private data class TileCoord(val z: Int, val x: Int, val y: Int)
}
