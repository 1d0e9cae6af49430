/*
 * Plain unit checks with no Robolectric runner. The first test feeds SyncTierMonitor server
 * results. A failure between successes keeps FULL, two failures in a row switch to LEAN, two
 * successes in a row bring FULL back, and a network returning after none starts at LEAN. The
 * second encodes a BlePacket and checks that decode rejects another lobby's code and a packet one
 * byte shorter than LEGACY_PACKET_SIZE. It also checks that decode matches the code regardless of
 * case, reports the hop as MAX_HOP and keeps coordinates within 1e-7.
 */
package com.qualador.app

import com.qualador.app.data.model.LocationPayload
import com.qualador.app.sync.BlePacket
import com.qualador.app.sync.SyncTier
import com.qualador.app.sync.SyncTierMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules jobs 10 and 11 rest on: tier streaks, and which BLE packets count. */
class SyncRulesTest {
    @Test
    fun onlyStreaksInARowChangeTheTierAndAReturningNetworkStartsLean() {
        val monitor = SyncTierMonitor()
        monitor.onServerFailure()
        monitor.onServerSuccess()
        monitor.onServerFailure()
        assertEquals(SyncTier.FULL, monitor.tier)
        monitor.onServerFailure()
        assertEquals(SyncTier.LEAN, monitor.tier)
        monitor.onServerSuccess()
        monitor.onServerFailure()
        monitor.onServerSuccess()
        // One failure between successes restarts the success streak, so LEAN holds here.
        assertEquals(SyncTier.LEAN, monitor.tier)
        monitor.onServerSuccess()
        assertEquals(SyncTier.FULL, monitor.tier)
        monitor.onNoNetwork()
        monitor.onNetworkAvailable()
        assertEquals(SyncTier.LEAN, monitor.tier)
    }

    @Test
    fun packetsOfOtherLobbiesOrCutShortAreIgnoredAndHopsStopAtTheMaximum() {
        val ben = LocationPayload("ben", "BEN", 52.53, 13.41, 4, 1_700_000_000_000)
        val packet = BlePacket.encode("AB12C", ben, hop = 7)
        assertNull(BlePacket.decode("XY34Z", packet) { null })
        // copyOf with a smaller size truncates, giving a packet one byte too short.
        assertNull(BlePacket.decode("AB12C", packet.copyOf(BlePacket.LEGACY_PACKET_SIZE - 1)) { null })
        val decoded = BlePacket.decode("ab12c", packet) { "ben" to "BEN" }!!
        assertEquals(BlePacket.MAX_HOP, decoded.hop)
        // Copies the decoded coordinates into the expected payload so every other field is
        // compared exactly, while the coordinates get a tolerance below.
        assertEquals(ben.copy(lat = decoded.payload.lat, lng = decoded.payload.lng), decoded.payload)
        assertEquals(52.53, decoded.payload.lat, 1e-7)
        assertEquals(13.41, decoded.payload.lng, 1e-7)
    }
}
