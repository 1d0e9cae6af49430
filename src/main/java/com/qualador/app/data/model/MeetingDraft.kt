/*
 * Meeting settings with defaults for every field, so callers pass only the fields they change.
 */
package com.qualador.app.data.model

data class MeetingDraft(
    val label: String = "Meeting point",
    val durationMinutes: Int = 30,
    val alarm: Boolean = false,
    val color: String = DEFAULT_MEETING_COLOR,
)
