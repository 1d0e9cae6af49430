/*
 * Keeps a caller informed of a lobby's state row. On start it fetches the row once, then refetches
 * after every Realtime change on that lobby's lobby_locations rows, passing each result, possibly
 * null, to the suspending onChange. start and stop share collectJob, so a second start cancels the
 * first subscription.
 */
package com.qualador.app.sync

import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.model.LobbyStateRow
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

/** Alerts, meeting, and emergency state via Supabase Realtime (postgres_changes on lobby_locations). */
class LobbyStateSync(
    private val lobbyCode: String,
    private val onChange: suspend (LobbyStateRow?) -> Unit
) {
    private var collectJob: Job? = null
    private val repository = LobbyStateRepository()

    fun start(scope: CoroutineScope) {
        if (!SupabaseProvider.isConfigured()) return
        collectJob?.cancel()
        collectJob = scope.launch {
            // This initial fetch sits outside the try, so an exception from it is not swallowed by
            // the catch below and no channel is opened.
            onChange(repository.fetch(lobbyCode))
            var channel: RealtimeChannel? = null
            try {
                val client = SupabaseProvider.client
                // The lobby-state: prefix keeps this topic distinct from the lobby: channel for
                // the same code.
                channel = client.realtime.channel("lobby-state:${LobbyCodes.normalize(lobbyCode)}")
                val flow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                    table = "lobby_locations"
                    filter("lobby_code", FilterOperator.EQ, LobbyCodes.normalize(lobbyCode))
                }
                channel.subscribe(blockUntilSubscribed = true)
                flow.collect {
                    // Change payloads are ignored and every event triggers a full refetch;
                    // onChange runs inside collect, so a slow handler delays later events.
                    onChange(repository.fetch(lobbyCode))
                }
            } catch (_: Exception) {
                // Realtime unavailable; only the initial state is delivered.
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
