/*
 * Keeps lobby and participant-location rows in step with the Postgrest tables "lobbies" and
 * "lobby_locations", then turns them into Participant entries for display. Each remote call runs
 * on Dispatchers.IO and returns early when SupabaseProvider is not configured. Exceptions become
 * false, null or the cached list. Successful upserts, fetches and mergeRemote payloads all write
 * into one in-memory list keyed by user id. cachedRows() and fetchParticipants fall back to that
 * list when the server cannot be reached. toParticipants removes duplicate rows, derives online
 * status, distance and an age label, and lists the current user first.
 */
package com.qualador.app.sync

import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.model.LobbyInsert
import com.qualador.app.data.model.LobbyLocationRow
import com.qualador.app.data.model.LobbyLocationUpsert
import com.qualador.app.data.model.LobbyRow
import com.qualador.app.data.model.LobbyTouch
import com.qualador.app.data.model.LocationPayload
import com.qualador.app.data.model.Participant
import com.qualador.app.data.model.UserPosition
import com.qualador.app.data.remote.SupabaseProvider
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class LobbyRepository {

    /**
     * Holds at most one row per userId, because every writer removes the user's existing row
     * before adding a new one or replaces the whole list with a merge result grouped by user.
     */
    private val cachedRows: MutableList<LobbyLocationRow> = mutableListOf()

    /**
     * Returns true only when the insert call does not throw; any exception from the server or the
     * network gives false.
     */
    suspend fun createLobby(lobbyCode: String, userId: String): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseProvider.isConfigured()) return@withContext false
        try {
            SupabaseProvider.client.postgrest["lobbies"].insert(
                listOf(LobbyInsert(lobbyCode = LobbyCodes.normalize(lobbyCode), createdBy = userId)),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Returns true if row exists, false if missing, null on network/API errors. */
    suspend fun lobbyExists(lobbyCode: String): Boolean? = withContext(Dispatchers.IO) {
        // When Supabase is not configured this reports false (missing) rather than null, so
        // callers see it as an absent lobby, not an error.
        if (!SupabaseProvider.isConfigured()) return@withContext false
        try {
            SupabaseProvider.client.postgrest["lobbies"]
                .select(Columns.list("lobby_code")) {
                    filter { eq("lobby_code", LobbyCodes.normalize(lobbyCode)) }
                    // Only the presence of a row matters, so one row is enough to decide.
                    limit(1)
                }
                .decodeList<LobbyRow>()
                .isNotEmpty()
        } catch (_: Exception) {
            null
        }
    }

    // Best-effort update of the lobby's activity timestamp.
    suspend fun touchLobby(lobbyCode: String): Unit = withContext(Dispatchers.IO) {
        if (!SupabaseProvider.isConfigured()) return@withContext
        try {
            // The timestamp is sent as an ISO-8601 instant string from Instant.toString.
            SupabaseProvider.client.postgrest["lobbies"].update(LobbyTouch(Instant.now().toString())) {
                filter { eq("lobby_code", LobbyCodes.normalize(lobbyCode)) }
            }
        } catch (_: Exception) {
            // Best effort only.
        }
    }

    suspend fun checkConnection(): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseProvider.isConfigured()) return@withContext false
        try {
            // Used as a probe: a one-row select that decodes without throwing counts as a working
            // connection, even when the table is empty.
            SupabaseProvider.client.postgrest["lobby_locations"]
                .select(Columns.list("lobby_code")) { limit(1) }
                .decodeList<LobbyRow>()
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun fetchParticipants(lobbyCode: String): List<LobbyLocationRow> = withContext(Dispatchers.IO) {
        // Returns a copy so callers never hold the live cache.
        if (!SupabaseProvider.isConfigured()) return@withContext cachedRows.toList()
        try {
            val remote = SupabaseProvider.client.postgrest["lobby_locations"]
                .select(Columns.ALL) {
                    filter {
                        eq("lobby_code", LobbyCodes.normalize(lobbyCode))
                    }
                }
                .decodeList<LobbyLocationRow>()
            // The cache is replaced by the merged result, which holds one row per user the server
            // still lists.
            mergeRowLists(cachedRows.filter { row -> remote.any { it.userId == row.userId } }, remote).also {
                cachedRows.clear()
                cachedRows.addAll(it)
            }
        } catch (_: Exception) {
            // On failure the cache is left unchanged and returned as a copy.
            cachedRows.toList()
        }
    }

    suspend fun claimSession(
        lobbyCode: String,
        userId: String,
        name: String,
        sessionId: String,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseProvider.isConfigured()) return@withContext false
        try {
            // This row carries no coordinates. The cached copy written by cacheFromUpsert
            // therefore has none either until a later write or fetch supplies them.
            val row = LobbyLocationUpsert(
                lobbyCode = LobbyCodes.normalize(lobbyCode),
                userId = userId,
                name = name,
                lastSeen = Instant.now().toString(),
                sessionId = sessionId,
            )
            SupabaseProvider.client.postgrest["lobby_locations"].upsert(listOf(row)) {
                // The conflict target makes this replace the user's existing row in the lobby
                // instead of adding a second one.
                onConflict = "lobby_code,user_id"
            }
            cacheFromUpsert(row)
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun removeParticipant(lobbyCode: String, userId: String, sessionId: String): Unit = withContext(Dispatchers.IO) {
        if (!SupabaseProvider.isConfigured()) return@withContext
        try {
            SupabaseProvider.client.postgrest["lobby_locations"].delete {
                filter {
                    eq("lobby_code", LobbyCodes.normalize(lobbyCode))
                    eq("user_id", userId)
                    // The delete only matches a row still holding this session id, so a row
                    // already claimed by another session stays on the server.
                    eq("session_id", sessionId)
                }
            }
            // The cache drops the user's row whether or not the server delete matched anything; a
            // later fetch restores it if the row still exists.
            cachedRows.removeAll { it.userId == userId }
        } catch (_: Exception) {
        }
    }

    fun isSessionKicked(
        rowSessionId: String?,
        mySessionId: String,
        lastSeen: String,
    ): Boolean {
        // Returns true only when the row holds a different, non-blank session whose lastSeen
        // parses and is under 25 s old. For example, another session seen 10 s ago gives true; 30
        // s ago, or an unparseable timestamp, gives false.
        if (rowSessionId.isNullOrBlank() || rowSessionId == mySessionId) return false
        val lastMs = parseInstantMs(lastSeen) ?: return false
        // Another session counts as active if it was seen within the last 25 seconds.
        return System.currentTimeMillis() - lastMs < 25_000L
    }

    suspend fun upsertLocation(
        lobbyCode: String,
        userId: String,
        name: String,
        position: UserPosition,
        sessionId: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseProvider.isConfigured()) return@withContext false
        try {
            val row = LobbyLocationUpsert(
                lobbyCode = LobbyCodes.normalize(lobbyCode),
                userId = userId,
                name = name,
                lat = position.lat,
                lng = position.lng,
                accuracy = position.accuracy,
                lastSeen = Instant.now().toString(),
                sessionId = sessionId,
            )
            SupabaseProvider.client.postgrest["lobby_locations"].upsert(listOf(row)) {
                onConflict = "lobby_code,user_id"
            }
            cacheFromUpsert(row)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns a snapshot; later cache changes do not affect it.
     */
    fun cachedRows(): List<LobbyLocationRow> = cachedRows.toList()

    fun mergeRemote(payload: LocationPayload, lobbyCode: String) {
        val previous = cachedRows.firstOrNull { it.userId == payload.userId }
        val previousMs = previous?.lastSeen?.let(::parseInstantMs) ?: 0L
        // payload.timestamp is in epoch milliseconds. A payload with the same or an older
        // millisecond than the cached row is ignored. With no cached row, or an unparseable
        // lastSeen, previousMs is 0, so the payload is applied.
        if (previousMs >= payload.timestamp) return
        val row = LobbyLocationRow(
            id = previous?.id ?: payload.userId,
            lobbyCode = LobbyCodes.normalize(lobbyCode),
            userId = payload.userId,
            name = payload.name,
            lat = payload.lat,
            lng = payload.lng,
            accuracy = payload.accuracy.toDouble(),
            lastSeen = Instant.ofEpochMilli(payload.timestamp).toString(),
        )
        cachedRows.removeAll { it.userId == payload.userId }
        cachedRows.add(row)
    }

    fun toParticipants(rows: List<LobbyLocationRow>, userId: String, myPosition: UserPosition?): List<Participant> {
        val now = System.currentTimeMillis()
        // Rows for which LobbyStateSentinels.isStateUserId is true are dropped here so they never
        // become participants.
        val filteredRows = rows.filterNot { LobbyStateSentinels.isStateUserId(it.userId) }
        return filteredRows
            .groupBy { it.userId }
            .mapNotNull { (_, duplicates) ->
                duplicates.maxByOrNull { duplicate ->
                    parseInstantMs(duplicate.lastSeen) ?: 0L
                }
            }
            .map { row ->
                val ts = parseInstantMs(row.lastSeen) ?: System.currentTimeMillis()
                // A row with an unparseable lastSeen takes the current time, so it shows as online
                // and "Updated just now". The online window is 60 s, wider than the 25 s used by
                // isSessionKicked.
                val online = now - ts < 60_000
                val hasLocation = row.lat != null && row.lng != null
                Participant(
                    id = row.userId,
                    name = row.name,
                    lat = row.lat,
                    lng = row.lng,
                    accuracy = row.accuracy?.toInt(),
                    timestamp = ts,
                    status = if (online) "online" else "offline",
                    isYou = row.userId == userId,
                    distanceMeters = if (myPosition != null && hasLocation) {
                        // The non-null assertions hold because hasLocation has just checked both
                        // coordinates.
                        distanceMeters(myPosition.lat, myPosition.lng, row.lat!!, row.lng!!)
                    } else {
                        null
                    },
                    lastSeenLabel = lastSeenLabel(now - ts),
                )
            }
            .sortedWith(compareBy({ !it.isYou }, { it.distanceMeters ?: Int.MAX_VALUE }))
    }

    /** Short "Updated …" stamp for the participant list, e.g. "Updated just now" or "Updated 3 min ago". */
    private fun lastSeenLabel(ageMs: Long): String {
        // Integer division truncates the age. 59,999 ms gives 0 min and "just now", 3,600,000 ms
        // gives "1 h ago", and 119 minutes still gives "1 h ago". A negative age also falls into
        // "just now".
        val minutes = ageMs / 60_000L
        return when {
            minutes < 1 -> "Updated just now"
            minutes < 60 -> "Updated $minutes min ago"
            else -> "Updated ${minutes / 60} h ago"
        }
    }

    private fun cacheRow(row: LobbyLocationRow) {
        // The replaced row moves to the end of the list, so list order follows write order, not
        // the server's order.
        cachedRows.removeAll { it.userId == row.userId }
        cachedRows.add(row)
    }

    /**
     * Flattens the lists in argument order and groups the rows by user. It then folds each group
     * pairwise, so rows from later lists act as "incoming" and win timestamp ties.
     */
    private fun mergeRowLists(vararg lists: List<LobbyLocationRow>): List<LobbyLocationRow> =
        lists.flatMap { it }
            .groupBy { it.userId }
            .map { (_, rows) ->
                rows.reduce { existing, incoming -> mergeLocationRowPair(existing, incoming) }
            }

    /**
     * Prefer the row with the newer lastSeen; only backfill GPS from an older row when
     * the newer row has no coordinates (session claim) — never blend lat/lng across rows.
     */
    private fun mergeLocationRowPair(
        existing: LobbyLocationRow,
        incoming: LobbyLocationRow,
    ): LobbyLocationRow {
        val existingMs = parseInstantMs(existing.lastSeen) ?: 0L
        val incomingMs = parseInstantMs(incoming.lastSeen) ?: 0L
        val existingHasGps = existing.lat != null && existing.lng != null
        val incomingHasGps = incoming.lat != null && incoming.lng != null

        // Equal timestamps favour incoming.
        if (incomingMs >= existingMs) {
            if (!incomingHasGps && existingHasGps) {
                // Example: incoming claimed at 12:00:10 with no GPS, existing at 12:00:00 with
                // coordinates. The result is the incoming row with the existing lat/lng. Its own
                // accuracy is kept when it has one.
                return incoming.copy(
                    lat = existing.lat,
                    lng = existing.lng,
                    accuracy = incoming.accuracy ?: existing.accuracy,
                )
            }
            return incoming
        }

        // An older incoming row only contributes coordinates when the newer existing row has none.
        if (!existingHasGps && incomingHasGps) {
            return existing.copy(
                lat = incoming.lat,
                lng = incoming.lng,
                accuracy = existing.accuracy ?: incoming.accuracy,
            )
        }
        return existing
    }

    private fun cacheFromUpsert(payload: LobbyLocationUpsert) {
        cacheRow(
            LobbyLocationRow(
                lobbyCode = payload.lobbyCode,
                userId = payload.userId,
                name = payload.name,
                lat = payload.lat,
                lng = payload.lng,
                accuracy = payload.accuracy?.toDouble(),
                lastSeen = payload.lastSeen,
                sessionId = payload.sessionId,
            ),
        )
    }

    /**
     * Tries an ISO instant first, then forms with an explicit offset, then zoned forms. Only when
     * all three fail does it return null, which callers treat as 0 or as "now".
     */
    private fun parseInstantMs(value: String): Long? = try {
        Instant.parse(value).toEpochMilli()
    } catch (_: Exception) {
        try {
            OffsetDateTime.parse(value).toInstant().toEpochMilli()
        } catch (_: Exception) {
            try {
                ZonedDateTime.parse(value).toInstant().toEpochMilli()
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun distanceMeters(
        firstLat: Double,
        firstLng: Double,
        secondLat: Double,
        secondLng: Double,
    ): Int {
        val dLat = Math.toRadians(secondLat - firstLat)
        val dLng = Math.toRadians(secondLng - firstLng)
        val a = sin(dLat / 2).pow(2.0) +
            cos(Math.toRadians(firstLat)) * cos(Math.toRadians(secondLat)) * sin(dLng / 2).pow(2.0)
        // Haversine great-circle distance with a mean Earth radius of 6,371,000 m, truncated to
        // whole metres. For example, 1 degree of latitude gives 6,371,000 × π/180 ≈ 111,194 m.
        return (2 * 6_371_000.0 * atan2(sqrt(a), sqrt(1 - a))).toInt()
    }
}
