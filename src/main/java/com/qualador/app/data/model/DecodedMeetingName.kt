package com.qualador.app.data.model

/** Decoded meeting name: optional label, who set it, alarm flag and colour. */
data class DecodedMeetingName(
    val label: String?,
    val setByName: String,
    val alarm: Boolean,
    val color: String,
)
