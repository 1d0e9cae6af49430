/*
 * Holds a last-seen string, serialized under the snake_case key last_seen.
 */
package com.qualador.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LobbyTouch(
    @SerialName("last_seen") val lastSeen: String,
)
