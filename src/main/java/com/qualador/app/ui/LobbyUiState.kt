package com.qualador.app.ui

import com.qualador.app.data.model.LobbyStateRow
import com.qualador.app.data.model.Participant
import com.qualador.app.data.model.UserPosition
import com.qualador.app.data.remote.SupabaseProvider

/**
 * The isNetSyncActive default is evaluated whenever an instance is built without it, so copies
 * keep the value of the instance they came from.
 */
data class LobbyUiState(
    val lobbyCode: String = "",
    val userName: String = "",
    val participants: List<Participant> = emptyList(),
    val myPosition: UserPosition? = null,
    val isNetSyncActive: Boolean = SupabaseProvider.isConfigured(),
    val syncModeLabel: String = "SERVER",
    val queuedUpdateCount: Int = 0,
    val locationEnabled: Boolean = false,
    val recenterMapToken: Int = 0,
    val mapFocusToken: Int = 0,
    val mapFocusLat: Double? = null,
    val mapFocusLng: Double? = null,
    val selectedParticipantId: String? = null,
    val lobbyState: LobbyStateRow? = null,
    val meetingRemainingMs: Long? = null,
    val locationError: String? = null,
    val kickedAlert: Boolean = false
)
