package com.qualador.app.map

import com.qualador.app.BuildConfig
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.XYTileSource

/** The map's online tile source: `{TILE_URL}z/x/y.png`, zoom 0–19, 256 px tiles. */
val qualadorTileSource: OnlineTileSourceBase = XYTileSource(
    "Qualador",
    0,
    19,
    256,
    ".png",
    arrayOf(BuildConfig.TILE_URL),
)
