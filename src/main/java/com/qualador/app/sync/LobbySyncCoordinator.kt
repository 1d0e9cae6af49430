/*
 * Runs a realtime broadcast and a BLE mesh together, sending incoming payloads from both through
 * one shared handler. That handler skips the local user's own payloads, registers the sender as a
 * mesh peer, merges the payload into the repository and notifies the caller. Outgoing payloads go
 * to both channels, and stop releases both.
 */
package com.qualador.app.sync

import android.content.Context
import com.qualador.app.data.model.LocationPayload
import kotlinx.coroutines.CoroutineScope

/**
 * Coordinates lean realtime broadcast primary path plus BLE mesh backup.
 */
class LobbySyncCoordinator(
    context: Context,
    private val repository: LobbyRepository,
) {
    private val bleMesh = BleMeshSync(context)
    private var broadcast: RealtimeBroadcastSync? = null

    fun start(
        scope: CoroutineScope,
        lobbyCode: String,
        userId: String,
        userName: String,
        onRemoteLocation: (LocationPayload) -> Unit,
    ) {
        // Tearing down first means a repeated start never leaves an earlier broadcast or mesh
        // session running.
        stop()
        val handle: (LocationPayload) -> Unit = { payload ->
            if (payload.userId != userId) {
                bleMesh.registerPeer(payload.userId, payload.name)
                repository.mergeRemote(payload, lobbyCode)
                onRemoteLocation(payload)
            }
        }
        broadcast = RealtimeBroadcastSync(
            lobbyCode = lobbyCode,
            userId = userId,
            onLocation = handle,
        ).also { it.start(scope) }
        bleMesh.start(
            lobbyCode = lobbyCode,
            userId = userId,
            userName = userName,
            onRemoteLocation = handle,
        )
    }

    fun registerPeer(userId: String, name: String) {
        bleMesh.registerPeer(userId, name)
    }

    fun publish(scope: CoroutineScope, payload: LocationPayload) {
        // broadcast is null before start or after stop, so then only the mesh receives the
        // payload.
        broadcast?.publish(scope, payload)
        bleMesh.publish(payload)
    }

    fun ensureBleActive() = bleMesh.ensureBleActive()

    fun isBluetoothEnabled(): Boolean = bleMesh.isBluetoothEnabled()
    fun hasBlePermissions(): Boolean = bleMesh.hasBlePermissions()
    /**
     * False both when no broadcast exists and when it has no active channel.
     */
    val isLeanPathActive: Boolean get() = broadcast?.hasActiveChannel() == true

    fun stop() {
        broadcast?.stop()
        broadcast = null
        bleMesh.stop()
    }
}
