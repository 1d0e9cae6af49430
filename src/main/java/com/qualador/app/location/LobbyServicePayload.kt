package com.qualador.app.location

import com.qualador.app.data.model.UserPosition

/** Posición remitida desde el service junto con los datos del lobby. */
data class LobbyServicePayload(
    val lobbyCode: String,
    val userId: String,
    val userName: String,
    val sessionId: String,
    val position: UserPosition?,
)
