package com.qualador.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.qualador.app.ui.LobbyUiState

/**
 * Sends the user home once they have been kicked from the lobby.
 */
internal fun lobbyKickedCheck(
    lobbyState: State<LobbyUiState>,
    navController: NavHostController,
    navLocked: MutableState<Boolean>,
) {
        // kicked is not reset here, so every call while it stays true navigates home again.
        if (lobbyState.value.kickedAlert) {
            navigateHome(navController, navLocked)
        }
}
