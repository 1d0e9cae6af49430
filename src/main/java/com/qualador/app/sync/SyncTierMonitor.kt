/*
 * Picks the SyncTier from reported server outcomes and network changes. Two back-to-back failures
 * set LEAN, and two back-to-back successes in LEAN return to FULL. No network forces BLE_ONLY, and
 * a returning network only reaches LEAN.
 */
package com.qualador.app.sync

/** Pure state machine for the mesh network hierarchy. */
class SyncTierMonitor {
    var tier: SyncTier = SyncTier.FULL
        private set
    /**
     * Zeroed by any success, so fail, succeed, fail leaves FULL unchanged.
     */
    private var consecutiveFailures = 0
    private var consecutiveLeanSuccesses = 0

    companion object {
        internal const val MISSED_TOLERANCE = 2
        internal const val RECOVERY_SUCCESSES = 2
    }

    fun onServerSuccess() {
        consecutiveFailures = 0
        if (tier == SyncTier.LEAN) {
            // For example, in LEAN, success gives 1, then 2, which reaches the limit: tier becomes
            // FULL and the counter restarts.
            consecutiveLeanSuccesses++
            if (consecutiveLeanSuccesses >= RECOVERY_SUCCESSES) {
                tier = SyncTier.FULL
                consecutiveLeanSuccesses = 0
            }
        }
    }

    fun onServerFailure() {
        consecutiveLeanSuccesses = 0
        consecutiveFailures++
        if (consecutiveFailures >= MISSED_TOLERANCE) tier = SyncTier.LEAN
    }

    fun onNoNetwork() {
        consecutiveFailures = 0
        consecutiveLeanSuccesses = 0
        tier = SyncTier.BLE_ONLY
    }

    fun onNetworkAvailable() {
        // FULL and LEAN are left as they are.
        if (tier == SyncTier.BLE_ONLY) tier = SyncTier.LEAN
    }

    fun reset() {
        consecutiveFailures = 0
        consecutiveLeanSuccesses = 0
        tier = SyncTier.FULL
    }
}
