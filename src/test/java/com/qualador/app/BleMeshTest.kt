/*
 * Tests the BLE path end to end on shadowed Bluetooth: it decodes the last manufacturer data the
 * advertiser was given and feeds scan results straight into every registered scan callback. A
 * second user is first added to the lobby through the repository, so the app already knows him
 * when his packets arrive.
 */
package com.qualador.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.qualador.app.data.model.LocationPayload
import com.qualador.app.sync.BlePacket
import com.qualador.app.sync.LobbyRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11: positions go out and come in as BLE packets; received ones are relayed one hop on. */
@RunWith(RobolectricTestRunner::class)
class BleMeshTest {
    @After
    fun close() = AppDriver.closeAll()

    @Test
    fun myFixIsAdvertisedAndAScannedFriendBecomesHisPositionAndIsRelayed() {
        grantLocation()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
        )
        val bt = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(bt).setEnabled(true)
        val ui = AppDriver()
        val code = ui.createLobby()
        // Null until something has been advertised under the manufacturer id.
        val advertised = {
            shadowOf(bt.bluetoothLeAdvertiser).lastAdvertisingData?.manufacturerSpecificData?.get(BlePacket.MANUFACTURER_ID)
                ?.let { BlePacket.decode(code, it) { null } }
        }

        fix(52.52)
        // Hop 0 marks a packet about the phone's own fix.
        ui.await("my packet") { advertised()?.let { it.payload.lat == 52.52 && it.hop == 0 } == true }

        runBlocking { LobbyRepository().claimSession(code, "ben", "BEN", "ben-session") }
        ui.await("BEN in the lobby") { ui.viewModel.state.value.participants.any { it.id == "ben" } }
        Thread.sleep(1_000) // packets carry whole seconds: this one must be newer than BEN's claim
        fun scan(lat: Double, hop: Int) {
            val packet = BlePacket.encode(code, LocationPayload("ben", "BEN", lat, 13.41, 4, System.currentTimeMillis()), hop)
            // One advertising structure: length, type 0xFF (manufacturer data), id 0xFFFF, the packet.
            val record = ScanRecord.parseFromBytes(byteArrayOf(27, -1, -1, -1) + packet)
            val result = ScanResult(bt.getRemoteDevice("00:11:22:33:44:55"), record, -60, 0L)
            // Every registered scan callback gets the result, as the system would deliver a match.
            shadowOf(bt.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            ui.await("BEN's position") { ui.viewModel.state.value.participants.any { it.id == "ben" && it.lat == lat } }
        }
        // Taken in at hop 1, the packet must go out again at hop 2, one more than it arrived with.
        scan(52.53, hop = 1)
        ui.await("BEN relayed") { advertised()?.let { it.payload.lat == 52.53 && it.hop == 2 } == true }

        // A relay goes out once, and a packet that has come the most hops is taken in but not sent
        // on: the advertiser turns back to my packet and never shows this one.
        Thread.sleep(1_000)
        // scan waits until the new latitude shows for the sender, so this packet has been taken in
        // before sampling starts.
        scan(52.54, hop = BlePacket.MAX_HOP)
        // Six samples, 700 ms of looper time apart; the last three must all be the phone's own
        // fix.
        val shown = (1..6).mapNotNull { ui.pump(700); advertised()?.payload?.lat }
        assertTrue("advertised $shown", 52.54 !in shown && shown.takeLast(3) == listOf(52.52, 52.52, 52.52))
    }
}
