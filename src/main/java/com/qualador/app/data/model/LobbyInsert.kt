/*
 * Serializable payload holding a lobby code and its creator, encoded under the field names
 * lobby_code and created_by.
 */
package com.qualador.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LobbyInsert(
    @SerialName("lobby_code") val lobbyCode: String,
    @SerialName("created_by") val createdBy: String,
)
