/*
 * Wraps a single lobby code, serialized under the JSON key lobby_code.
 */
package com.qualador.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LobbyRow(
    @SerialName("lobby_code") val lobbyCode: String,
)
