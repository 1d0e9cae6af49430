/*
 * Reports exactly once per process, through consumeFreshProcess, that the process has just
 * started. At startup it also points osmdroid's base and tile cache folders into the app cache,
 * ignoring any setup exception so startup continues.
 */
package com.qualador.app

import android.app.Application
import java.io.File
import org.osmdroid.config.Configuration

class QualadorApplication : Application() {

    @Volatile
    private var freshProcess: Boolean = true

    fun consumeFreshProcess(): Boolean {
        val wasFresh = freshProcess
        freshProcess = false
        return wasFresh
    }

    override fun onCreate() {
        super.onCreate()
        try {
            val basePath = File(cacheDir, "osmdroid").apply { mkdirs() }
            val osmConfig = Configuration.getInstance().apply {
                userAgentValue = "${packageName}/1.0 (QUALADOR location app)"
                osmdroidBasePath = basePath
                osmdroidTileCache = File(basePath, "tiles").apply { mkdirs() }
                isMapViewHardwareAccelerated = true
            }
            osmConfig.load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        } catch (_: Exception) {
        }
    }
}
