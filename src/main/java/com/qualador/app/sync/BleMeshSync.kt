/*
 * Shares location payloads with nearby devices through connectionless BLE advertisements, and
 * forwards what it hears so a packet can travel across several devices. start() stores the lobby
 * and callback, then brings up scanning and a repeating rotation on the main-thread handler.
 * publish() records the latest own location, which the rotation keeps re-advertising between
 * queued relays. Each scan result is decoded by BlePacket, checked against the lobby, the own id
 * and a short dedup window, delivered on the main thread, and queued for relay with its hop
 * raised. stop() clears per-session state, and a Bluetooth state receiver restarts everything when
 * the adapter turns back on.
 */
package com.qualador.app.sync

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.model.LocationPayload
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Emisión + escucha BLE con rotación y relay multi-salto (hasta [BlePacket.MAX_HOP] saltos).
 */
class BleMeshSync(private val context: Context) {

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? = bluetoothManager?.adapter
    private val handler = Handler(Looper.getMainLooper())

    private val serviceUuid = ParcelUuid(UUID.fromString("7e1b8f2a-4c9d-4e6a-b3f1-8a2d5e9c0f14"))

    private var lobbyCode = ""
    private var localUserId = ""
    private var onRemoteLocation: ((LocationPayload) -> Unit)? = null
    private var running = false
    private var lastPayload: LocationPayload? = null

    /**
     * Maps the CRC32 hash carried in packets back to the full user id and upper-cased name, so
     * decode can rebuild a payload; entries are never removed, not even by stop().
     */
    private val knownPeers = ConcurrentHashMap<Int, Pair<String, String>>()
    /**
     * Forwarding queue holding at most one slot per user id and timestamp; each rotation polls one
     * entry.
     */
    private val relaySlots = ConcurrentLinkedQueue<RelaySlot>()
    /**
     * Dedup table from packetKey to the epoch-millisecond time that packet was last accepted.
     */
    private val seenPackets = ConcurrentHashMap<Long, Long>()
    /**
     * Counts rotations so own and relayed advertisements can be interleaved.
     */
    private var advertiseCycle = 0
    private var btReceiverRegistered = false

    private data class RelaySlot(val payload: LocationPayload, val hop: Int)

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Manufacturer data is tried first and service data under serviceUuid second; results
            // carrying neither are ignored.
            val record = result?.scanRecord ?: return
            val bytes = record.getManufacturerSpecificData(BlePacket.MANUFACTURER_ID)
                ?: record.getServiceData(serviceUuid)
                ?: return
            ingestPacket(bytes)
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {}
        override fun onStartFailure(errorCode: Int) {}
    }

    private val btStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_ON) {
                // Posting keeps the restart on the main thread, the same thread as the rotation
                // posts.
                handler.post { ensureBleActive() }
            }
        }
    }

    private val rotateRunnable = object : Runnable {
        override fun run() {
            // Stops the chain once stop() clears running, even if a post was already queued.
            if (!running) return
            val ok = rotateAdvertising()
            // A failed rotation waits 4000 ms instead of 700 ms before the next try.
            handler.postDelayed(this, if (ok) ADV_ROTATE_MS else ADV_BACKOFF_MS)
        }
    }

    fun isBluetoothAvailable(): Boolean = adapter != null

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    fun hasBlePermissions(): Boolean {
        // Before Android 12 these runtime Bluetooth permissions do not exist, so there is nothing
        // to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
        ).all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun start(
        lobbyCode: String,
        userId: String,
        userName: String,
        onRemoteLocation: (LocationPayload) -> Unit,
    ) {
        // Restarting tears down the previous session first, so its relays, dedup entries and
        // callback never leak into the new lobby.
        if (running) stop()
        this.lobbyCode = LobbyCodes.normalize(lobbyCode)
        this.localUserId = userId
        this.onRemoteLocation = onRemoteLocation
        // Registering the own hash lets packets relayed back to this device resolve to the local
        // id, which ingestPacket then drops.
        registerPeer(userId, userName)
        running = true
        advertiseCycle = 0
        registerBtReceiver()
        ensureBleActive()
    }

    fun registerPeer(userId: String, name: String) {
        knownPeers[BlePacket.userHash(userId)] = userId to name.uppercase()
    }

    fun publish(location: LocationPayload) {
        lastPayload = location
        registerPeer(location.userId, location.name)
        // The location is kept even while stopped, but stop() clears it and start() does not
        // restore it.
        if (!running) return
        val bt = adapter ?: return
        if (!bt.isEnabled || !hasBlePermissions()) return
        try {
            startAdvertising(bt, location, hop = 0)
        } catch (_: Exception) {
        }
    }

    fun stop() {
        running = false
        lastPayload = null
        onRemoteLocation = null
        relaySlots.clear()
        seenPackets.clear()
        advertiseCycle = 0
        handler.removeCallbacks(rotateRunnable)
        unregisterBtReceiver()
        try {
            adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        } catch (_: Exception) {
        }
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: Exception) {
        }
    }

    /** Reactiva anuncio + escaneo BLE si el Bluetooth está encendido. */
    fun ensureBleActive() {
        if (!running) return
        val bt = adapter ?: return
        if (!bt.isEnabled || !hasBlePermissions()) return
        try {
            startScanning(bt)
            // Advertises immediately, then removes any pending post before scheduling, so only one
            // rotateRunnable chain exists.
            rotateAdvertising()
            handler.removeCallbacks(rotateRunnable)
            handler.postDelayed(rotateRunnable, ADV_ROTATE_MS)
        } catch (_: Exception) {
            // Any failure still schedules a retry, at the slower backoff interval.
            handler.removeCallbacks(rotateRunnable)
            handler.postDelayed(rotateRunnable, ADV_BACKOFF_MS)
        }
    }

    private fun ingestPacket(bytes: ByteArray) {
        val decoded = try {
            BlePacket.decode(lobbyCode, bytes) { hash -> knownPeers[hash] }
        } catch (_: Exception) {
            null
        } ?: return
        // Own packets echoed back by relaying peers are ignored here.
        if (decoded.payload.userId == localUserId) return

        // The key uses whole seconds: a user hash of 0x12345678 and timeSec 100 give key
        // 0x1234567800000064.
        val timeSec = (decoded.payload.timestamp / 1000).toInt()
        val key = packetKey(BlePacket.userHash(decoded.payload.userId), timeSec)
        val now = System.currentTimeMillis()
        // Entries past the dedup window decide nothing more; dropping them keeps the map small.
        seenPackets.values.removeIf { now - it >= DEDUP_MS }
        // With DEDUP_MS at 900, a copy heard 400 ms after the first is dropped; one heard 1000 ms
        // later is accepted, delivered and relayed again.
        seenPackets[key]?.let { last ->
            if (now - last < DEDUP_MS) return
        }
        seenPackets[key] = now

        // Exceptions from the callback are swallowed so a failing listener cannot stop relaying.
        handler.post {
            try {
                onRemoteLocation?.invoke(decoded.payload)
            } catch (_: Exception) {
            }
        }

        // A packet heard at hop 2 is queued at hop 3; one heard at hop 3 is delivered but not
        // forwarded.
        if (decoded.hop < BlePacket.MAX_HOP) {
            queueRelay(decoded.payload, decoded.hop + 1)
        }
    }

    private fun rotateAdvertising(): Boolean {
        return try {
            val bt = adapter ?: return false
            if (!bt.isEnabled || !hasBlePermissions()) return false

            val own = lastPayload
            val relay = relaySlots.poll()
            // 1 propio cada 3 ciclos cuando hay relays pendientes
            val sendOwn = own != null && (relay == null || advertiseCycle % 3 == 0)
            advertiseCycle++

            if (sendOwn) {
                // The polled relay is put back at the tail so it isn't lost on an own turn.
                if (relay != null) relaySlots.offer(relay)
                startAdvertising(bt, own!!, hop = 0)
            } else if (relay != null) {
                // A relay goes out once; hearing the packet again queues it anew.
                startAdvertising(bt, relay.payload, relay.hop)
            } else if (own != null) {
                startAdvertising(bt, own, hop = 0)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun queueRelay(payload: LocationPayload, hop: Int) {
        // A newer copy of the same packet replaces the queued one, so its latest hop is kept and
        // the slot moves to the tail.
        relaySlots.removeIf {
            it.payload.userId == payload.userId && it.payload.timestamp == payload.timestamp
        }
        relaySlots.offer(RelaySlot(payload, hop))
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising(bt: BluetoothAdapter, payload: LocationPayload, hop: Int) {
        if (!hasBlePermissions()) return
        val advertiser = bt.bluetoothLeAdvertiser ?: return
        try {
            // Only one advertisement runs per callback, so the current one is stopped before the
            // callback is reused; starting again while it is active would fail.
            advertiser.stopAdvertising(advertiseCallback)
        } catch (_: Exception) {
        }

        // A timeout of 0 keeps advertising until it is stopped; non-connectable because only the
        // payload bytes matter.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(false)
            .setTimeout(0)
            .build()

        val packet = BlePacket.encode(lobbyCode, payload, hop)
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(BlePacket.MANUFACTURER_ID, packet)
            .build()

        try {
            advertiser.startAdvertising(settings, data, advertiseCallback)
        } catch (_: Exception) {
        }
    }

    @SuppressLint("MissingPermission")
    private fun startScanning(bt: BluetoothAdapter) {
        if (!hasBlePermissions()) return
        val scanner = bt.bluetoothLeScanner ?: return
        try {
            scanner.stopScan(scanCallback)
        } catch (_: Exception) {
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()
        try {
            // No scan filters are set; packets are picked out in scanCallback by their data field.
            scanner.startScan(null, settings, scanCallback)
        } catch (_: Exception) {
        }
    }

    private fun registerBtReceiver() {
        if (btReceiverRegistered) return
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the flag can be passed explicitly; not-exported still receives
                // system broadcasts such as this state change.
                context.registerReceiver(btStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(btStateReceiver, filter)
            }
            // The flag makes unregisterBtReceiver a no-op when registration never succeeded.
            btReceiverRegistered = true
        } catch (_: Exception) {
            btReceiverRegistered = false
        }
    }

    private fun unregisterBtReceiver() {
        if (!btReceiverRegistered) return
        try {
            context.unregisterReceiver(btStateReceiver)
        } catch (_: Exception) {
        }
        btReceiverRegistered = false
    }

    private fun packetKey(userHash: Int, timeSec: Int): Long =
        (userHash.toLong() shl 32) or (timeSec.toLong() and 0xffffffffL)

    companion object {
        private const val OWN_ADV_SLOTS = 2
        private const val ADV_ROTATE_MS = 700L
        private const val ADV_BACKOFF_MS = 4000L
        private const val DEDUP_MS = 900L
    }
}
