package com.qualador.app.ui.navigation

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.qualador.app.ui.LobbyUiState
import com.qualador.app.ui.LobbyViewModel
import kotlinx.coroutines.delay

/**
 * Asks for the Bluetooth runtime permissions after a short delay once a lobby is present, clears the
 * one-shot `openedFromNotification` flag and marks the permissions as primed.
 */
internal suspend fun blePermissionPrompt(
    openedFromNotification: MutableState<Boolean>,
    lobbyViewModel: LobbyViewModel,
    blePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    lobbyState: State<LobbyUiState>,
    lobbyPermissionsPrimed: MutableState<Boolean>,
) {
        // No lobby, nothing to ask for
        if (lobbyState.value.lobbyCode.isBlank()) return
        // Longer delay when the app was opened from a notification
        val fromNotification = openedFromNotification.value
        val delayMs = if (fromNotification) 1600L else 800L
        delay(delayMs)
        // Rechecked after the wait. If the lobby is gone, nothing is prompted and both flags stay
        // unchanged.
        if (lobbyViewModel.state.value.lobbyCode.isBlank()) return
        // Prompt for the Bluetooth permissions
        requestBluetoothIfNeeded(blePermissionLauncher, lobbyViewModel, context, true)
            // Clear the one-shot flag
            if (fromNotification) {
                // The flag was read before the delay and is cleared only after the prompt.
                openedFromNotification.value = false
            }
            // Set whether or not the permissions were granted.
            if (!lobbyPermissionsPrimed.value) {
                lobbyPermissionsPrimed.value = true
            }
}
