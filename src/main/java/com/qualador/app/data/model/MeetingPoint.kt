/*
 * A meeting point's position, label, host, alarm, duration, target time and palette color.
 */
package com.qualador.app.data.model

data class MeetingPoint(
    val id: String,
    val lat: Double,
    val lng: Double,
    val label: String,
    val setBy: String?,
    val setByName: String,
    val alarm: Boolean,
    val durationMin: Int,
    val at: String?,
    val color: String,
)
