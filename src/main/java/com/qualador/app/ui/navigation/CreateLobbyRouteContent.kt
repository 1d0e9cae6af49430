/*
 * Shows the create-lobby screen and wires its back and create actions to error, loading and
 * navigation-lock state that is passed in from outside. A create tap is rejected while a request
 * is running, then checks that the server is configured, marks loading and starts a coroutine on
 * the given scope. That coroutine calls createLobby and clears loading. It then either navigates
 * to the lobby or sets a connection error. Because the state is shared, the screen recomposes from
 * whatever these callbacks write.
 */
package com.qualador.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.qualador.app.data.remote.SupabaseProvider
import com.qualador.app.ui.LobbyViewModel
import com.qualador.app.ui.screens.CreateLobbyScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateLobbyRouteContent(
    private val savedName: String,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val lobbyViewModel: LobbyViewModel,
    private val createError: MutableState<String?>,
    private val createLoading: MutableState<Boolean>,
    private val navLocked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        val onBack = remember(navController) {
            {
                // Clears any earlier error so a stale message is not shown when the screen is
                // opened again.
                createError.value = null
                navController.popBackStack()
                Unit
            }
        }
        // A tap is ignored while createLoading is true, and createLoading is read when the lambda
        // runs, so remember does not need it as a key.
        val onCreate = remember(scope, lobbyViewModel, navController) {
            { name: String ->
                if (!createLoading.value) {
                    createError.value = null
                    if (!SupabaseProvider.isConfigured()) {
                        // Without a configured server no request is sent and the error is shown at
                        // once.
                        createError.value = SERVER_NOT_CONFIGURED
                    } else {
                        // Loading is set before the launch, so a second tap that comes before the
                        // coroutine starts is already rejected.
                        createLoading.value = true
                        scope.launch {
                            try {
                                val created = lobbyViewModel.createLobby(name)
                                // Loading is cleared on every outcome, before either navigating or
                                // reporting the error.
                                createLoading.value = false
                                if (created) {
                                    navigateToLobby(navController, navLocked)
                                } else {
                                    createError.value = CONNECTION_ERROR
                                }
                            } catch (_: Exception) {
                                // A thrown exception is reported the same way as a false result.
                                createLoading.value = false
                                createError.value = CONNECTION_ERROR
                            }
                        }
                    }
                }
            }
        }
        // The state values are read here during composition, so writes to createError or
        // createLoading recompose the screen.
        CreateLobbyScreen(
            savedName,
            createError.value,
            createLoading.value,
            onBack,
            onCreate,
        )
    }
}
