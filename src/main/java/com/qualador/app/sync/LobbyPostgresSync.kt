/*
 * Turns Supabase Realtime changes on one lobby's lobby_locations rows into bare onChange callbacks
 * with no payload, so callers reload what they need. start launches a single collecting coroutine
 * in the caller's scope, and stop cancels it. collectJob is their only shared state, so a second
 * start replaces the running subscription rather than adding another.
 */
package com.qualador.app.sync

import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.remote.SupabaseProvider
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LobbyPostgresSync(
    private val lobbyCode: String,
    private val onChange: () -> Unit
) {
    private var collectJob: Job? = null

    fun start(scope: CoroutineScope) {
        // When Supabase is not configured, start does nothing and onChange is never called.
        if (!SupabaseProvider.isConfigured()) return
        collectJob?.cancel()
        collectJob = scope.launch {
            var channel: RealtimeChannel? = null
            try {
                val client = SupabaseProvider.client
                // The channel topic and the row filter both use the normalized code, so they
                // always agree.
                channel = client.realtime.channel("lobby:${LobbyCodes.normalize(lobbyCode)}")
                val flow =
                    channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                        table = "lobby_locations"
                        filter("lobby_code", FilterOperator.EQ, LobbyCodes.normalize(lobbyCode))
                    }
                // The change flow is declared before subscribing, and collection begins only after
                // the subscription completes.
                channel.subscribe(blockUntilSubscribed = true)
                flow.collect {
                    onChange()
                }
            } catch (_: Exception) {
                // Realtime unavailable; no change notifications are delivered.
            } finally {
                // Stopping cancels this job: the channel is left and removed from the client.
                channel?.let { SupabaseProvider.removeChannel(it) }
            }
        }
    }

    fun stop() {
        collectJob?.cancel()
        collectJob = null
    }
}
