package com.qualador.app.ui

import com.qualador.app.data.model.Participant

// Puts the local user first, followed by the other participants without duplicate ids.
fun buildDisplayParticipants(state: LobbyUiState, userId: String): List<Participant> {
    // Without a position, the list is returned unfiltered, duplicates included.
    if (state.myPosition == null) return state.participants
    val self = Participant(
        userId,
        state.userName,
        state.myPosition.lat,
        state.myPosition.lng,
        state.myPosition.accuracy,
        state.myPosition.timestamp,
        "online",
        true,
        0,
        ""
    )
    // distinctBy keeps the first entry for each id.
    return listOf(self) + state.participants.filter { it.id != userId }.distinctBy { it.id }
}
