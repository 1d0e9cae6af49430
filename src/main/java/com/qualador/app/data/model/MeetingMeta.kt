/*
 * Stores meeting points inside lobby location rows. The meeting id goes under a reserved user-id
 * prefix, and the label, host name, alarm flag and color are packed into the row name. The
 * duration goes in accuracy and the target time in lastSeen. meetingFromRow reads a row back
 * through parseMeetingUserId and decodeMeetingName, which accept the forms meetingUserId and
 * encodeMeetingName produce. Every color passes through normalizeMeetingColor, so only palette
 * entries survive.
 */
package com.qualador.app.data.model

import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

const val DEFAULT_MEETING_COLOR = "#ffd60a"

const val LEGACY_MEETING_USER_ID = "__qualador_meeting__"

const val MEETING_USER_PREFIX = "__qualador_meeting__"

private const val META_PREFIX_V1 = "e1:"

private const val META_PREFIX_V2 = "e2:"

val MEETING_COLORS =
    listOf(
        "#ffd60a",
        "#0a84ff",
        "#ff453a",
        "#30d158",
        "#bf5af2",
        "#64d2ff",
        "#ff9f0a",
        "#ff375f",
    )

/**
 * Keeps the trimmed, lowercased input only if it is a palette entry, so " #0A84FF " gives
 * "#0a84ff", while null, "#FFF" or any unlisted hex gives the default.
 */
fun normalizeMeetingColor(raw: String?): String {
    val c = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
    return if (c.matches(Regex("^#[0-9a-f]{6}$")) && MEETING_COLORS.contains(c)) {
        c
    } else {
        DEFAULT_MEETING_COLOR
    }
}

/**
 * Off-palette used values normalize to the default, so they mark it as taken; returns null once
 * all eight palette colors are used.
 */
fun nextAvailableMeetingColor(used: Iterable<String>): String? {
    val usedSet = used.map { normalizeMeetingColor(it) }.toSet()
    return MEETING_COLORS.firstOrNull { it !in usedSet }
}

/**
 * Keeps the first 12 hex characters of a random UUID after dropping its dashes.
 */
fun createMeetingId(): String =
    UUID.randomUUID().toString().replace("-", "").take(12)

/** Lobby row `userId` for a meeting (e.g. `__qualador_meeting__:abc`). */
fun meetingUserId(id: String): String = "$MEETING_USER_PREFIX:$id"

fun parseMeetingUserId(userId: String): String? =
    when {
        // The exact match is tested before the prefix, so a bare prefix with no colon yields the
        // id "legacy".
        userId == LEGACY_MEETING_USER_ID -> "legacy"
        // An id that is blank after the colon yields null, so such a row is not a meeting.
        userId.startsWith("$MEETING_USER_PREFIX:") ->
            userId.removePrefix("$MEETING_USER_PREFIX:").trim().takeIf { it.isNotBlank() }
        else -> null
    }

fun isMeetingUserId(userId: String): Boolean = parseMeetingUserId(userId) != null

/** Encode label + host + alarm + color into the row `name` (v2 with legacy v1 decode). */
fun encodeMeetingName(
    label: String,
    setByName: String,
    alarm: Boolean,
    color: String = DEFAULT_MEETING_COLOR,
): String {
    // Pipes become spaces because "|" separates fields, e.g. ("Gate|A", "Ann", true) gives
    // "e2:Gate A|Ann|1|#ffd60a".
    val safeLabel = label.replace("|", " ").trim().ifBlank { "Meeting point" }
    val safeSetBy = setByName.replace("|", " ").trim().ifBlank { "Someone" }
    return "$META_PREFIX_V2$safeLabel|$safeSetBy|${if (alarm) "1" else "0"}|${normalizeMeetingColor(color)}"
}

fun decodeMeetingName(raw: String?): DecodedMeetingName {
    if (raw.isNullOrBlank()) {
        return DecodedMeetingName(null, "Someone", false, DEFAULT_MEETING_COLOR)
    }
    if (raw.startsWith(META_PREFIX_V2)) {
        val parts = raw.removePrefix(META_PREFIX_V2).split("|")
        val label = parts.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: "Meeting point"
        val setBy = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } ?: "Someone"
        // Only the exact text "1" turns the alarm on.
        val alarm = parts.getOrNull(2) == "1"
        val color = normalizeMeetingColor(parts.getOrNull(3))
        return DecodedMeetingName(label, setBy, alarm, color)
    }
    if (raw.startsWith(META_PREFIX_V1)) {
        val parts = raw.removePrefix(META_PREFIX_V1).split("|")
        val label = parts.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: "Meeting point"
        val setBy = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } ?: "Someone"
        val alarm = parts.getOrNull(2) == "1"
        return DecodedMeetingName(label, setBy, alarm, DEFAULT_MEETING_COLOR)
    }
    // Unprefixed text is kept whole as the host name with no label.
    return DecodedMeetingName(null, raw, false, DEFAULT_MEETING_COLOR)
}

fun meetingExpiresAt(durationMinutes: Int, fromMs: Long = System.currentTimeMillis()): String? {
    if (durationMinutes <= 0) return null
    // Minutes are widened to Long before multiplying; 30 minutes from 0 gives
    // "1970-01-01T00:30:00Z".
    return Instant.ofEpochMilli(fromMs + durationMinutes * 60_000L).toString()
}

/** `45 MIN`, `3 H 30 MIN`, or `OFF` when not positive. */
fun formatDurationLabel(totalMinutes: Int): String {
    if (totalMinutes <= 0) return "OFF"
    val hours = totalMinutes / 60
    val mins = totalMinutes % 60
    // 210 gives "3 H 30 MIN", 65 gives "1 H 05 MIN", 45 gives "45 MIN".
    return if (hours <= 0) "$mins MIN" else "$hours H ${mins.toString().padStart(2, '0')} MIN"
}

/** Timed meeting with the soonest future `at`. */
fun primaryMeetingTimer(meetings: List<MeetingPoint>): MeetingPoint? {
    val now = System.currentTimeMillis()
    return meetings
        .mapNotNull { m ->
            val at = m.at ?: return@mapNotNull null
            // A meeting whose time fails to parse is skipped rather than thrown.
            runCatching { Instant.parse(at).toEpochMilli() }.getOrNull()?.let { ms ->
                if (ms <= now + 500) return@let null
                if (m.durationMin <= 0 && ms - now < 5_000) return@let null
                m to ms
            }
        }
        .minByOrNull { it.second }
        ?.first
}

/** Meeting rows carry the duration in `accuracy` and the target time in `lastSeen`. */
fun meetingFromRow(row: LobbyLocationRow): MeetingPoint? {
    val id = parseMeetingUserId(row.userId) ?: return null
    val lat = row.lat ?: return null
    val lng = row.lng ?: return null
    // Non-finite coordinates are rejected so no meeting gets an unusable position.
    if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) return null
    val decoded = decodeMeetingName(row.name)
    return MeetingPoint(
        id = id,
        lat = lat,
        lng = lng,
        label = decoded.label ?: "Meeting point",
        setBy = row.sessionId,
        setByName = decoded.setByName,
        alarm = decoded.alarm,
        durationMin = maxOf(0, (row.accuracy ?: 0.0).roundToInt()),
        at = row.lastSeen,
        color = decoded.color,
    )
}
