package com.qualador.app.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.qualador.app.data.model.Participant
import com.qualador.app.ui.LobbyUiState
import com.qualador.app.ui.components.FriendList

internal class LobbyScreenEmergencyLambda(
    private val displayParticipants: List<Participant>,
    private val state: LobbyUiState,
    private val onFocusParticipant: (Participant) -> Unit,
    private val onToggleAlert: () -> Unit,
    private val emergencyActive: Boolean,
    private val emergencyConfirmOpen: MutableState<Boolean>,
) : (Composer, Int) -> Unit {
    override operator fun invoke(composer: Composer, changed: Int) {
        // Nothing changed and the composer is skipping, so the previous output is reused.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(1365811496, changed, -1, "com.qualador.app.ui.screens.LobbyScreen.<anonymous>.<anonymous>.<anonymous> (Screens.kt:666)")
            val list = displayParticipants
            val selectedParticipantId = state.selectedParticipantId
            // Null whenever lobbyState is null.
            val alertUserId = state.lobbyState?.alertUserId
            val focus = onFocusParticipant
            val toggle = onToggleAlert
            composer.startReplaceGroup(783255864)
            // The callback is created once and stored, so FriendList receives the same instance on
            // every recomposition.
            var confirm = composer.rememberedValue()
            val empty = Composer.Empty
            if (confirm == empty) {
                // Only sets emergencyConfirmOpen to true; the alert itself is switched by
                // onToggleAlert.
                confirm = {
                    lobbyScreenSetEmergencyConfirmOpen(emergencyConfirmOpen, true)
                    Unit
                }
                composer.updateRememberedValue(confirm)
            }
            composer.endReplaceGroup()
            // The returned remembered value is always the stored function, so the cast holds.
            FriendList(list, selectedParticipantId, alertUserId, focus, toggle, confirm as () -> Unit, emergencyActive, Modifier.fillMaxSize(), composer, 12779520, 0)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
