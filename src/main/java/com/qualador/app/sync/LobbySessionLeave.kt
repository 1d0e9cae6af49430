/*
 * Leaves the stored lobby on a best-effort basis by removing this session's participant remotely,
 * then clearing the local lobby fields in every case, including when the code or session id is
 * blank.
 */
package com.qualador.app.sync

import android.content.Context
import com.qualador.app.data.local.PreferencesStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

object LobbySessionLeave {
    fun leaveBestEffort(context: Context) {
        val app = context.applicationContext
        val store = PreferencesStore(app)
        val code = store.lobbyCode
        val sessionId = store.sessionId
        val userId = store.userId
        if (code.isBlank() || sessionId.isBlank()) {
            store.clearLobby()
            return
        }
        try {
            // This blocks the calling thread for at most 2500 ms, and a timeout or exception is
            // ignored so clearLobby still runs.
            runBlocking {
                withTimeoutOrNull(2500L) {
                    LobbyRepository().removeParticipant(code, userId, sessionId)
                }
            }
        } catch (_: Exception) {
        }
        store.clearLobby()
    }
}
