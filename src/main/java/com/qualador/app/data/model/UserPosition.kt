package com.qualador.app.data.model

/** A location fix: coordinates, accuracy in whole metres and the time it was taken (epoch ms). */
data class UserPosition(
    val lat: Double,
    val lng: Double,
    val accuracy: Int,
    val timestamp: Long,
)
