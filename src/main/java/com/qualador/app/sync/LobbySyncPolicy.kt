package com.qualador.app.sync

/**
 * Remote-sync tuning for lean and full modes.
 */
object LobbySyncPolicy {
    /** Consecutive remote failures before lean/backup mode. */
    const val FAILURES_TO_LEAN: Int = 2

    /** Successful remote cycles in lean mode before full mode returns. */
    const val SUCCESSES_TO_FULL: Int = 2

    /** Lean mode: minimum interval between persists, in milliseconds. */
    const val LEAN_PERSIST_MS: Long = 15_000L

    /** Lean mode: number of ticks between background member polls. */
    const val LEAN_POLL_INTERVAL_TICKS: Int = 6
}
