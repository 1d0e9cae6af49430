package com.qualador.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lobby location row; multi-word fields are serialized with snake_case names. */
@Serializable
data class LobbyLocationRow(
  val id: String? = null,
  @SerialName("lobby_code") val lobbyCode: String,
  @SerialName("user_id") val userId: String,
  val name: String,
  val lat: Double? = null,
  val lng: Double? = null,
  val accuracy: Double? = null,
  @SerialName("last_seen") val lastSeen: String,
  @SerialName("session_id") val sessionId: String? = null
)
