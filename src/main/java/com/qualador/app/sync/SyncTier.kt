package com.qualador.app.sync

/** Network state for the mesh. */
enum class SyncTier { FULL, LEAN, BLE_ONLY }
