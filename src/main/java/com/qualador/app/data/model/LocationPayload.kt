/*
 * Serializable position record for a user, whose property names become its serialized keys
 * unchanged.
 */
package com.qualador.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationPayload(
    val userId: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val accuracy: Int,
    val timestamp: Long,
)
