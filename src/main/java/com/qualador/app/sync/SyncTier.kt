package com.qualador.app.sync

/** Network state for the mesh. */
enum class SyncTier { FULL, LEAN, BLE_ONLY }

/** Short uppercase mode label for the given tier. */
fun syncModeLabel(tier: SyncTier): String = when (tier) {
    SyncTier.FULL -> "SERVER"
    SyncTier.LEAN -> "LEAN NET"
    // BLE_ONLY is the only tier that isNetSyncActive reports as offline.
    SyncTier.BLE_ONLY -> "BLE · P2P"
}

/** True when the tier still syncs over the network (FULL or LEAN). */
fun isNetSyncActive(tier: SyncTier): Boolean = tier == SyncTier.FULL || tier == SyncTier.LEAN
