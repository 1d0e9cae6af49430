package com.qualador.app.ui.navigation

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.qualador.app.data.local.PreferencesStore
import com.qualador.app.ui.LobbyUiState
import com.qualador.app.ui.LobbyViewModel
import kotlinx.coroutines.delay

/**
 * Checks the lobby on entry: a present lobby is validated (and left if validation asks for it); an empty one
 * gets a grace period, then the saved lobby is resumed if possible, otherwise the user is sent home.
 */
internal suspend fun lobbyEntryCheck(
    lobbyViewModel: LobbyViewModel,
    app: Application,
    lobbyState: State<LobbyUiState>,
    navController: NavHostController,
    navLocked: MutableState<Boolean>,
) {
            if (lobbyState.value.lobbyCode.isNotBlank()) {
                // If the check itself throws, return without navigating, so the user stays in the
                // lobby.
                val validate = try { lobbyViewModel.shouldValidateLobbyOnEnter() } catch (e: Exception) { return }
                try {
                    // If leaveLobby or navigateHome throws, the catch below keeps the user in the
                    // lobby.
                    if (validate) {
                        lobbyViewModel.leaveLobby()
                        navigateHome(navController, navLocked); return
                    }
                } catch (e: Exception) { /* stay put */ }
                return
            }
            // Grace period for the state to catch up.
            delay(1800L)
            // A code that arrived during the delay means the lobby is live.
            if (lobbyViewModel.state.value.lobbyCode.isNotBlank()) return
            // A storage failure counts as "no saved lobby".
            val savedCodeForResume = try {
                // A saved code counts only while the stored lobby is marked alive.
                PreferencesStore(app).let { s -> if (s.isLobbyAlive) s.lobbyCode else "" }
            } catch (e: Exception) { "" }
            if (savedCodeForResume.isNotBlank()) {
                // Resume failures are swallowed. Success is judged only by whether state now holds
                // a code.
                runCatching { lobbyViewModel.resumeSavedLobbyIfAny() }
                if (lobbyViewModel.state.value.lobbyCode.isNotBlank()) return
            }
            navigateHome(navController, navLocked)
}
