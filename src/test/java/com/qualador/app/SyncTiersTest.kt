/*
 * With the local services stopped, each accepted fix fails its upsert and is queued, and the label
 * moves from SERVER to LEAN NET after two failures. With the network also off, the third fix is
 * queued, the label reads BLE · P2P and net sync is inactive. After a restart, a separate realtime
 * listener subscribes to update events on this lobby's lobby_locations rows before the network
 * returns, so it sees the flush. The queue must empty, the tier reads LEAN NET as after any
 * returning network, and the first three updates carry the fixes' latitudes in queue order.
 */
package com.qualador.app

import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.postgresChangeFlow
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: sync tiers FULL / LEAN / BLE_ONLY, the offline queue and its flush in order. */
@RunWith(RobolectricTestRunner::class)
class SyncTiersTest {
    private fun standIns(command: String) =
        assertEquals(0, ProcessBuilder("stubs/stand-ins.sh", command).inheritIO().start().waitFor())

    @After
    fun close() = AppDriver.closeAll()

    @Test
    fun serverFailuresAndNoNetworkDegradeTheTierAndQueuedPositionsFlushInOrder() {
        grantLocation()
        network(true)
        val ui = AppDriver()
        val code = ui.createLobby()
        val state = { ui.viewModel.state.value }
        try {
            standIns("stop")
            // Each fix 11 m on and more accurate, so the tracker takes it at once.
            fix(52.5000, accuracy = 9f)
            ui.await("one failed upsert queued") { state().queuedUpdateCount == 1 }
            // One failure alone leaves the tier unchanged, so the label still reads SERVER.
            assertEquals("SERVER", state().syncModeLabel)
            fix(52.5001, accuracy = 7f)
            ui.await("a second one") { state().queuedUpdateCount == 2 }
            assertEquals("LEAN NET", state().syncModeLabel)

            network(false)
            fix(52.5002, accuracy = 5f)
            ui.await("queued offline") { state().queuedUpdateCount == 3 }
            assertEquals("BLE · P2P", state().syncModeLabel)
            assertFalse(state().isNetSyncActive)
        } finally {
            standIns("start")
        }
        // Subscribing before network(true) means no flushed write goes unseen.
        val writes = hear("watch") {
            postgresChangeFlow<PostgresAction.Update>("public") { table = "lobby_locations"; filter("lobby_code", FilterOperator.EQ, code) }
        }
        network(true)
        // An empty queue alone does not show the server received the rows, so at least three heard
        // updates are also required; 40 s allows reconnecting and flushing.
        ui.await("the queue flushed", 40_000) { state().queuedUpdateCount == 0 && writes.size >= 3 }
        assertEquals("LEAN NET", state().syncModeLabel)
        assertEquals(
            listOf(52.5000, 52.5001, 52.5002),
            writes.take(3).map { it.record["lat"]!!.jsonPrimitive.double },
        )
    }
}
