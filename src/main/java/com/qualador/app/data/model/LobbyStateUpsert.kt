/*
 * Holds one lobby's shared state as a serializable record, keyed by lobby code, with optional
 * alert and meeting-point fields and a required update time; each SerialName maps a property to
 * its snake_case field name.
 */
package com.qualador.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields but lobbyCode and updatedAt default to null, so a caller can fill only the alert or
 * only the meeting fields; whether those defaults are written out depends on the Json instance's
 * encodeDefaults setting.
 */
@Serializable
data class LobbyStateUpsert(
    @SerialName("lobby_code") val lobbyCode: String,
    @SerialName("alert_user_id") val alertUserId: String? = null,
    @SerialName("alert_name") val alertName: String? = null,
    @SerialName("alert_lat") val alertLat: Double? = null,
    @SerialName("alert_lng") val alertLng: Double? = null,
    @SerialName("meeting_lat") val meetingLat: Double? = null,
    @SerialName("meeting_lng") val meetingLng: Double? = null,
    @SerialName("meeting_at") val meetingAt: String? = null,
    @SerialName("meeting_set_by") val meetingSetBy: String? = null,
    @SerialName("meeting_set_by_name") val meetingSetByName: String? = null,
    @SerialName("updated_at") val updatedAt: String
)
