/*
 * Someone in the lobby, with optional position, accuracy and distance, plus a status defaulting to
 * "offline".
 */
package com.qualador.app.data.model

data class Participant(
    val id: String,
    val name: String,
    val lat: Double?,
    val lng: Double?,
    val accuracy: Int?,
    val timestamp: Long,
    val status: String = "offline",
    val isYou: Boolean,
    val distanceMeters: Int?,
    val lastSeenLabel: String,
)
