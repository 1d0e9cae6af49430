/*
 * Shares live locations over a Supabase Realtime broadcast channel whose name comes from the
 * normalized lobby code. start launches a coroutine that subscribes, decodes each "location" event
 * with toLocationPayload and passes it to onLocation. publish reuses the channel that start
 * stored, or opens and subscribes one itself. Both paths share the channel field, which failures
 * and stop clear, and hasActiveChannel reports on that field.
 */
package com.qualador.app.sync

import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.model.LocationPayload
import com.qualador.app.data.remote.SupabaseProvider
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcastFlow
import io.github.jan.supabase.realtime.channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Live-location sharing over Supabase Realtime **Broadcast** on the lobby's
 * `mesh:` channel. Incoming "location" messages sent by this user are ignored.
 */
class RealtimeBroadcastSync(
    private val lobbyCode: String,
    private val userId: String,
    private val onLocation: (LocationPayload) -> Unit
) {
    /**
     * Written by start or by publish when it opens a channel; once it is null, the next publish
     * opens and subscribes a new channel.
     */
    private var channel: RealtimeChannel? = null
    private var collectJob: Job? = null

    fun start(scope: CoroutineScope) {
        if (!SupabaseProvider.isConfigured()) return
        // Cancelling the previous collector means a repeated start keeps one subscription, and the
        // old job's finally removes its channel.
        collectJob?.cancel()
        collectJob = scope.launch {
            var ch: RealtimeChannel? = null
            try {
                ch = SupabaseProvider.client.channel("mesh:${LobbyCodes.normalize(lobbyCode)}")
                channel = ch
                ch.subscribe(blockUntilSubscribed = true)
                ch.broadcastFlow<JsonObject>(event = "location").collect { json ->
                    val payload = json.toLocationPayload() ?: return@collect
                    if (payload.userId != userId) onLocation(payload)
                }
            } catch (_: Exception) {
                // Any failure, including a failed subscribe or this job's cancellation, clears the
                // shared field, so later publishes open their own channel.
                channel = null
            } finally {
                // Stopping cancels this job: the channel is left and removed from the client.
                ch?.let { SupabaseProvider.removeChannel(it) }
            }
        }
    }

    /**
     * Returns at once: sending happens in a launched coroutine, and send errors are swallowed.
     */
    fun publish(scope: CoroutineScope, payload: LocationPayload) {
        val ch = channel
        if (ch == null) {
            scope.launch {
                try {
                    val c = SupabaseProvider.client.channel("mesh:${LobbyCodes.normalize(lobbyCode)}")
                    channel = c
                    c.subscribe(blockUntilSubscribed = true)
                    // The first payload is sent only after the subscription completes.
                    c.broadcast(event = "location", message = payload.toJson())
                } catch (_: Exception) {
                    // The failed channel is dropped, so the next publish opens a fresh one.
                    channel = null
                }
            }
        } else {
            scope.launch {
                try { ch.broadcast(event = "location", message = payload.toJson()) }
                catch (_: Exception) {}
            }
        }
    }

    /**
     * This is also true while a channel is still subscribing, because the field is set before
     * subscribe returns.
     */
    fun hasActiveChannel(): Boolean = channel != null

    fun stop() {
        collectJob?.cancel()
        collectJob = null
        // Clearing the field makes the next publish open a new channel rather than reuse the one
        // being removed.
        channel = null
    }
}

/**
 * Uses the same six keys that toLocationPayload reads.
 */
internal fun LocationPayload.toJson() = buildJsonObject {
    put("userId", userId)
    put("name", name)
    put("lat", lat)
    put("lng", lng)
    put("accuracy", accuracy)
    put("timestamp", timestamp)
}

/**
 * A missing key throws at the !! and a non-numeric lat, accuracy or timestamp throws at the
 * conversion, and either way the result is null.
 */
internal fun JsonObject.toLocationPayload(): LocationPayload? = try {
    LocationPayload(
        userId = this["userId"]!!.jsonPrimitive.content,
        name = this["name"]!!.jsonPrimitive.content,
        lat = this["lat"]!!.jsonPrimitive.double,
        lng = this["lng"]!!.jsonPrimitive.double,
        accuracy = this["accuracy"]!!.jsonPrimitive.int,
        timestamp = this["timestamp"]!!.jsonPrimitive.long,
    )
} catch (_: Exception) { null }
