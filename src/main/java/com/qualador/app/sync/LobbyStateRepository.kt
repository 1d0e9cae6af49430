/*
 * Keeps a lobby's shared state (alert, emergency and meeting points) as rows in the Supabase
 * "lobby_locations" table, each under a sentinel user id from LobbyStateSentinels. Writes go
 * through upsertLocation, which resolves conflicts on lobby code plus user id, so writing the same
 * sentinel again replaces its row. Clears go through deleteLocation, which uses the same two keys.
 * fetch reads every row of a lobby, keeps only the state rows and folds them into one
 * LobbyStateRow. Each public call first checks SupabaseProvider.isConfigured, and failures come
 * back as null or false instead of being thrown.
 */
package com.qualador.app.sync

import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.model.LobbyLocationRow
import com.qualador.app.data.model.LobbyStateRow
import com.qualador.app.data.model.MeetingDraft
import com.qualador.app.data.model.MeetingPoint
import com.qualador.app.data.model.createMeetingId
import com.qualador.app.data.model.encodeMeetingName
import com.qualador.app.data.model.isMeetingUserId
import com.qualador.app.data.model.meetingExpiresAt
import com.qualador.app.data.model.meetingFromRow
import com.qualador.app.data.model.meetingUserId
import com.qualador.app.data.model.normalizeMeetingColor
import com.qualador.app.data.remote.SupabaseProvider
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant

class LobbyStateRepository {

    /**
     * Returns null when Supabase is not configured, when any request or decode error occurs, or
     * when the lobby has no alert, emergency or meeting row, so a caller cannot tell these cases
     * apart.
     */
    suspend fun fetch(lobbyCode: String): LobbyStateRow? {
        if (!SupabaseProvider.isConfigured()) return null
        return try {
            val rows = SupabaseProvider.client.postgrest["lobby_locations"].select {
                filter { eq("lobby_code", LobbyCodes.normalize(lobbyCode)) }
            }.decodeList<LobbyLocationRow>()
                .filter { LobbyStateSentinels.isStateUserId(it.userId) }

            lobbyStateFromRows(lobbyCode, rows)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The user_id column holds the alert sentinel, so the real user id goes in sessionId. Turning
     * the alert off deletes that sentinel row no matter who set it.
     */
    suspend fun setAlert(
        lobbyCode: String,
        userId: String,
        userName: String,
        lat: Double,
        lng: Double,
        active: Boolean,
    ): Boolean {
        if (!SupabaseProvider.isConfigured()) return false
        val code = LobbyCodes.normalize(lobbyCode)
        return if (active) {
            upsertLocation(
                LobbyLocationRow(
                    lobbyCode = code,
                    userId = LobbyStateSentinels.ALERT_USER_ID,
                    name = userName,
                    lat = lat,
                    lng = lng,
                    lastSeen = Instant.now().toString(),
                    sessionId = userId,
                ),
            )
        } else {
            deleteLocation(code, LobbyStateSentinels.ALERT_USER_ID)
        }
    }

    /**
     * Works like setAlert, but the coordinates may be null. lastSeen records when the emergency
     * was raised, and fetch returns it as emergencyAt.
     */
    suspend fun setEmergency(
        lobbyCode: String,
        userId: String,
        userName: String,
        lat: Double?,
        lng: Double?,
        active: Boolean,
    ): Boolean {
        if (!SupabaseProvider.isConfigured()) return false
        val code = LobbyCodes.normalize(lobbyCode)
        return if (active) {
            upsertLocation(
                LobbyLocationRow(
                    lobbyCode = code,
                    userId = LobbyStateSentinels.EMERGENCY_USER_ID,
                    name = userName,
                    lat = lat,
                    lng = lng,
                    lastSeen = Instant.now().toString(),
                    sessionId = userId,
                ),
            )
        } else {
            deleteLocation(code, LobbyStateSentinels.EMERGENCY_USER_ID)
        }
    }

    /**
     * Each meeting gets its own user id from meetingUserId, so several meetings can coexist in one
     * lobby. The name column packs label, author, alarm flag and color through encodeMeetingName,
     * and accuracy carries the duration.
     */
    suspend fun addMeeting(
        lobbyCode: String,
        userId: String,
        userName: String,
        lat: Double,
        lng: Double,
        draft: MeetingDraft,
        id: String = createMeetingId(),
    ): MeetingPoint? {
        if (!SupabaseProvider.isConfigured()) return null
        // Negative durations become 0, and the alarm is kept only with a positive duration: a
        // duration of -5 with alarm on gives 0 minutes and no alarm.
        val durationMinutes = draft.durationMinutes.coerceAtLeast(0)
        val alarm = draft.alarm && durationMinutes > 0
        val label = draft.label.trim().ifBlank { "Meeting point" }
        val color = normalizeMeetingColor(draft.color)
        // If meetingExpiresAt yields null, the current time is stored instead.
        val at = meetingExpiresAt(durationMinutes) ?: Instant.now().toString()
        val stateUserId = meetingUserId(id)
        val code = LobbyCodes.normalize(lobbyCode)
        val row = LobbyLocationRow(
            lobbyCode = code,
            userId = stateUserId,
            name = encodeMeetingName(label, userName, alarm, color),
            lat = lat,
            lng = lng,
            accuracy = durationMinutes.toDouble(),
            lastSeen = at,
            sessionId = userId,
        )
        // The MeetingPoint is built only after the row is stored, so callers never get a meeting
        // that failed to save.
        if (!upsertLocation(row)) return null
        return MeetingPoint(
            id = id,
            lat = lat,
            lng = lng,
            label = label,
            setBy = userId,
            setByName = userName,
            alarm = alarm,
            durationMin = durationMinutes,
            at = at,
            color = color,
        )
    }

    /**
     * Writes the single MEETING_USER_ID row, which replaces any earlier meeting stored under that
     * id. lastSeen holds the meeting time in Instant's ISO-8601 text.
     */
    suspend fun setMeeting(
        lobbyCode: String,
        userId: String,
        userName: String,
        lat: Double,
        lng: Double,
        meetingAt: Instant,
    ): Boolean {
        if (!SupabaseProvider.isConfigured()) return false
        val code = LobbyCodes.normalize(lobbyCode)
        return upsertLocation(
            LobbyLocationRow(
                lobbyCode = code,
                userId = LobbyStateSentinels.MEETING_USER_ID,
                name = userName,
                lat = lat,
                lng = lng,
                lastSeen = meetingAt.toString(),
                sessionId = userId,
            ),
        )
    }

    suspend fun clearMeeting(lobbyCode: String, meetingId: String? = null): Boolean {
        if (!SupabaseProvider.isConfigured()) return false
        val code = LobbyCodes.normalize(lobbyCode)
        // Without a meeting id, every meeting row of the lobby is removed.
        val userIds: List<String> = when {
            // If fetching the rows fails, the method returns false before anything is deleted.
            meetingId == null -> fetchRows(code)
                ?.filter { isMeetingUserId(it.userId) }
                ?.map { it.userId }
                ?: return false
            // The id "legacy" targets only the single-meeting sentinel row. Any other id removes
            // both its own row and the sentinel row, and distinct drops a duplicate if the two ids
            // are the same.
            meetingId == "legacy" -> listOf(LobbyStateSentinels.MEETING_USER_ID)
            else -> listOf(meetingUserId(meetingId), LobbyStateSentinels.MEETING_USER_ID).distinct()
        }
        if (userIds.isEmpty()) return true
        // Deletes run one at a time and stop at the first failure, so rows already removed stay
        // removed.
        for (targetUserId in userIds) {
            if (!deleteLocation(code, targetUserId)) return false
        }
        return true
    }

    /**
     * Expects a lobby code that is already normalized, unlike fetch, which normalizes its input.
     */
    private suspend fun fetchRows(lobbyCode: String): List<LobbyLocationRow>? =
        try {
            SupabaseProvider.client.postgrest["lobby_locations"].select {
                filter { eq("lobby_code", lobbyCode) }
            }.decodeList<LobbyLocationRow>().filter { LobbyStateSentinels.isStateUserId(it.userId) }
        } catch (_: Exception) {
            null
        }

    private suspend fun upsertLocation(row: LobbyLocationRow): Boolean =
        try {
            SupabaseProvider.client.postgrest["lobby_locations"].upsert(listOf(row)) {
                // Conflicts on the lobby_code and user_id pair turn the insert into a replace.
                onConflict = "lobby_code,user_id"
            }
            true
        } catch (_: Exception) {
            false
        }

    private suspend fun deleteLocation(lobbyCode: String, userId: String): Boolean =
        try {
            SupabaseProvider.client.postgrest["lobby_locations"].delete {
                filter {
                    eq("lobby_code", lobbyCode)
                    eq("user_id", userId)
                }
            }
            true
        } catch (_: Exception) {
            false
        }

    /**
     * Uses the first row found for each sentinel. Meetings are the rows that meetingFromRow can
     * decode, and the first of them also fills the single-meeting fields.
     */
    private fun lobbyStateFromRows(lobbyCode: String, rows: List<LobbyLocationRow>): LobbyStateRow? {
        val alert = rows.firstOrNull { it.userId == LobbyStateSentinels.ALERT_USER_ID }
        val emergency = rows.firstOrNull { it.userId == LobbyStateSentinels.EMERGENCY_USER_ID }
        val meetings = rows.mapNotNull { meetingFromRow(it) }
        val legacyMeeting = meetings.firstOrNull()

        // Returns null when the lobby has no alert, emergency or meeting rows.
        if (alert == null && emergency == null && meetings.isEmpty()) return null

        val meetingStamps = meetings.mapNotNull { it.at }
        // updatedAt is the greatest meeting timestamp in string order. Without meetings it falls
        // back to the emergency time, then the alert time, then now.
        val updatedAt = meetingStamps.maxOrNull()
            ?: emergency?.lastSeen
            ?: alert?.lastSeen
            ?: Instant.now().toString()

        return LobbyStateRow(
            lobbyCode = LobbyCodes.normalize(lobbyCode),
            alertUserId = alert?.sessionId,
            alertName = alert?.name,
            alertLat = alert?.lat,
            alertLng = alert?.lng,
            emergencyUserId = emergency?.sessionId,
            emergencyName = emergency?.name,
            emergencyLat = emergency?.lat,
            emergencyLng = emergency?.lng,
            emergencyAt = emergency?.lastSeen,
            meetings = meetings,
            meetingLat = legacyMeeting?.lat,
            meetingLng = legacyMeeting?.lng,
            meetingAt = legacyMeeting?.at,
            meetingSetBy = legacyMeeting?.setBy,
            meetingSetByName = legacyMeeting?.setByName,
            updatedAt = updatedAt,
        )
    }
}
