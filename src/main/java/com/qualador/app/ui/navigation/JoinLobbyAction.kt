/*
 * Runs a lobby join inside a coroutine and reports the result through state that is passed in.
 * joinLoading is cleared on success, on a false result and on any Exception.
 */
package com.qualador.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.qualador.app.ui.LobbyViewModel

// Joins the lobby and moves to it on success; otherwise reports the failure in joinError.
internal suspend fun joinLobbyAction(
    lobbyViewModel: LobbyViewModel,
    code: String,
    name: String,
    joinLoading: MutableState<Boolean>,
    navController: NavHostController,
    navLocked: MutableState<Boolean>,
    joinError: MutableState<String?>,
) {
    try {
        val joined = lobbyViewModel.joinLobby(code, name)
        joinLoading.value = false
        if (joined) {
            navigateToLobby(navController, navLocked)
        } else {
            // A false result is reported as a missing lobby, while a thrown exception gets the
            // generic connection error.
            joinError.value =
                "LOBBY NOT FOUND — CHECK THE CODE OR CREATE A NEW LOBBY."
        }
    } catch (_: Exception) {
        joinLoading.value = false
        joinError.value = CONNECTION_ERROR
    }
}
