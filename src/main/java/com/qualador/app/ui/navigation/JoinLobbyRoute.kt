/*
 * Shows the join-lobby screen, prefilling the code from the deep link and passing in the shared
 * error and loading state. A join request runs as a background call to the lobby view model. On
 * success it navigates to the lobby with navLocked set around the navigate call. A false result or
 * an exception sets an error message instead. joinLoading blocks overlapping joins and is reset in
 * the finally block.
 */
package com.qualador.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.qualador.app.data.remote.SupabaseProvider
import com.qualador.app.ui.LobbyViewModel
import com.qualador.app.ui.screens.JoinLobbyScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Route composable for the join-lobby screen: reads the deep-link prefill and the error/loading state,
 * builds the back/join callbacks, and renders [JoinLobbyScreen].
 */
@Composable
internal fun JoinLobbyRoute(
    savedName: String,
    navController: NavHostController,
    scope: CoroutineScope,
    lobbyViewModel: LobbyViewModel,
    deepLinkJoinCode: MutableState<String?>,
    joinError: MutableState<String?>,
    joinLoading: MutableState<Boolean>,
    navLocked: MutableState<Boolean>,
) {
        // A null prefill becomes an empty code field.
        val prefill = deepLinkJoinCode.value
        JoinLobbyScreen(
            savedName,
            initialCode = prefill.orEmpty(),
            error = joinError.value,
            loading = joinLoading.value,
            onBack = { joinError.value = null; navController.popBackStack() },
            onJoin = { name, code ->
                if (!joinLoading.value) {
                    // Clears the previous message so a stale error doesn't linger during the new
                    // attempt.
                    joinError.value = null
                    // Returns before loading is set, so the join button stays usable.
                    if (!SupabaseProvider.isConfigured()) { joinError.value = SERVER_NOT_CONFIGURED; return@JoinLobbyScreen }
                    // Set before launching so a second tap during the request fails the
                    // joinLoading check above.
                    joinLoading.value = true
                    scope.launch {
                        try {
                            val ok = lobbyViewModel.joinLobby(code, name)
                            // popUpTo Home, not inclusive, keeps Home as the back target, and
                            // launchSingleTop avoids stacking a second Lobby.
                            if (ok) { navLocked.value = true; navController.navigate(Route.Lobby.path) { popUpTo(Route.Home.path){inclusive=false}; launchSingleTop=true }; navLocked.value = false } else { joinError.value = "LOBBY NOT FOUND — CHECK THE CODE AND TRY AGAIN." }
                        } catch (e: Exception) { joinError.value = "COULDN'T JOIN — TRY AGAIN." } finally { joinLoading.value = false }
                    }
                }
            }
        )
}
