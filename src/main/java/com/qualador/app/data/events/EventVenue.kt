package com.qualador.app.data.events

import kotlinx.serialization.Serializable

/**
 * Venue with its address and coordinates.
 */
@Serializable
data class EventVenue(
    val id: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val city: String,
    val postalCode: String,
    val street: String,
    val country: String,
    val lat: Double,
    val lng: Double,
    val kind: String,
)
