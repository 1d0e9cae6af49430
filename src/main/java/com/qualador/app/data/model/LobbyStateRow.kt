/*
 * Holds one lobby's shared state as a row decoded with kotlinx.serialization, mapping snake_case
 * column names onto properties. Alert, emergency and meeting data are each stored as flat nullable
 * columns rather than nested objects, so a cleared section is simply a set of nulls.
 */
package com.qualador.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * lobbyCode is the only property without a default, so decoding fails if that key is absent. Any
 * other missing column decodes as null.
 */
@Serializable
data class LobbyStateRow(
    @SerialName("lobby_code")   val lobbyCode: String,
    @SerialName("alert_user_id") val alertUserId: String? = null,
    @SerialName("alert_name")    val alertName: String? = null,
    @SerialName("alert_lat")     val alertLat: Double? = null,
    @SerialName("alert_lng")     val alertLng: Double? = null,
    @SerialName("emergency_user_id") val emergencyUserId: String? = null,
    @SerialName("emergency_name")    val emergencyName: String? = null,
    @SerialName("emergency_lat")     val emergencyLat: Double? = null,
    @SerialName("emergency_lng")     val emergencyLng: Double? = null,
    @SerialName("emergency_at")      val emergencyAt: String? = null,
    // Meeting pins; not serialized, so a decoded row always has an empty list.
    @Transient val meetings: List<MeetingPoint> = emptyList(),
    // Single-meeting columns.
    @SerialName("meeting_lat")          val meetingLat: Double? = null,
    @SerialName("meeting_lng")          val meetingLng: Double? = null,
    @SerialName("meeting_at")           val meetingAt: String? = null,
    @SerialName("meeting_set_by")       val meetingSetBy: String? = null,
    @SerialName("meeting_set_by_name")  val meetingSetByName: String? = null,
    @SerialName("updated_at")    val updatedAt: String? = null,
)
