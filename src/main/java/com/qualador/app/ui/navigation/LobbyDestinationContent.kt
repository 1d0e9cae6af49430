/*
 * Renders the lobby destination of the navigation graph as a composable invoked for each
 * back-stack entry, with the view model, navigation controller, shared state and permission
 * launchers supplied through the constructor. Back presses and the leave action both call
 * leaveLobby and then navigateHome. Three LaunchedEffects pass the lobby state to helper checks,
 * restarting when the lobby code, kicked alert or notification flag changes. LobbyScreen receives
 * the current state and lambdas that forward each user action to the view model, the share chooser
 * or the location permission launcher.
 */
package com.qualador.app.ui.navigation

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.qualador.app.data.model.Participant
import com.qualador.app.ui.LobbyUiState
import com.qualador.app.ui.LobbyViewModel
import com.qualador.app.ui.screens.LobbyScreen

class LobbyDestinationContent(
    private val lobbyViewModel: LobbyViewModel,
    private val navController: NavHostController,
    private val lobbyState: State<LobbyUiState>,
    private val app: Application,
    private val openedFromNotification: MutableState<Boolean>,
    private val blePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val displayParticipants: List<Participant>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val navLocked: MutableState<Boolean>,
    private val lobbyPermissionsPrimed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
    // Intercepts system back so it leaves the lobby the same way onLeave does, with leaveLobby
    // called before navigateHome.
    BackHandler {
        lobbyViewModel.leaveLobby()
        navigateHome(navController, navLocked)
    }

    // Reading lobbyState.value during composition subscribes this composable, so a new lobby code
    // recomposes it and restarts the effect keyed on that code.
    val lobbyCode = currentLobbyState(lobbyState).lobbyCode
    LaunchedEffect(lobbyCode) {
        lobbyEntryCheck(
                lobbyViewModel,
                app,
                lobbyState,
                navController,
                navLocked
            )
        }
        val kicked = currentLobbyState(lobbyState).kickedAlert
        // Keyed on the kickedAlert value, so the check restarts only when that field changes, not
        // on every recomposition.
        LaunchedEffect(kicked) {
            lobbyKickedCheck(
                lobbyState,
                navController,
                navLocked
            )
        }

        // Re-runs when the lobby changes or the screen was opened from a notification.
        LaunchedEffect(lobbyCode, openedFromNotification.value) {
            blePermissionPrompt(
                openedFromNotification,
                lobbyViewModel,
                blePermissionLauncher,
                context,
                lobbyState,
                lobbyPermissionsPrimed
            )
        }

    // The state passed here is read again on each recomposition, so the screen always gets the
    // latest value of lobbyState.
    LobbyScreen(
        state = currentLobbyState(lobbyState),
        displayParticipants = displayParticipants,
        onLeave = {
            lobbyViewModel.leaveLobby()
            navigateHome(navController, navLocked)
        },
        onShare = { shareLobby(context, lobbyState) },
        onEnableLocation = { requestLocation(permissionLauncher) },
        onLocate = { lobbyViewModel.recenterMap() },
        onFocusParticipant = { participant ->
            lobbyViewModel.focusOnParticipant(participant)
        },
        onToggleAlert = { lobbyViewModel.toggleAlert() },
        onSetEmergency = { enabled ->
            lobbyViewModel.setEmergency(enabled)
        },
        onFocusEmergency = { lobbyViewModel.focusEmergencyPerson() },
            onPlaceMeeting = { draft, lat, lng ->
                lobbyViewModel.placeMeeting(draft, lat, lng)
            },
        onCancelMeeting = { lobbyViewModel.cancelMeeting(it) },
    )
    }

    /**
     * Plain accessor for lobbyState.value; when called from composition, the read is tracked like
     * a direct read.
     */
    private fun currentLobbyState(lobbyState: State<LobbyUiState>): LobbyUiState = lobbyState.value

    private fun shareLobby(
        context: Context,
        lobbyState: State<LobbyUiState>,
    ) {
        // For lobby code ABC123 this yields SHARE_BASE_URL followed by "/?lobby=ABC123", with the
        // code inserted as is.
        val url = "$SHARE_BASE_URL/?lobby=${currentLobbyState(lobbyState).lobbyCode}"
        val text = "JOIN MY QUALADOR. LOBBY\nCODE: ${currentLobbyState(lobbyState).lobbyCode}\n$url"
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Wraps the send intent in a chooser so the system share picker opens with the title
        // "Share lobby".
        context.startActivity(Intent.createChooser(sendIntent, "Share lobby"))
    }
}
