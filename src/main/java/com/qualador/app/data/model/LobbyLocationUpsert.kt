/*
 * Holds one user's position report in a lobby as a serializable record; multiword properties map
 * to snake_case JSON keys, and coordinates, accuracy and session id default to null.
 */
package com.qualador.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LobbyLocationUpsert(
    @SerialName("lobby_code") val lobbyCode: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracy: Int? = null,
    @SerialName("last_seen") val lastSeen: String,
    @SerialName("session_id") val sessionId: String? = null,
)
