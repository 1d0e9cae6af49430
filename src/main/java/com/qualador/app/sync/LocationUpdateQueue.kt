/*
 * Keeps pending location updates in arrival order, capped at maxSize, and uploads them oldest
 * first through the repository, stopping at the first failure so later items stay queued.
 */
package com.qualador.app.sync

import com.qualador.app.data.model.UserPosition
import java.util.ArrayDeque

/**
 * Bounded queue of pending location updates, uploaded in order by [flush].
 */
class LocationUpdateQueue(
    private val maxSize: Int = 48,
) {
    private val items = ArrayDeque<QueuedLocationUpdate>()

    fun enqueue(update: QueuedLocationUpdate) {
        // An update with the same timestamp replaces the queued one, so re-enqueueing never
        // duplicates it.
        items.removeAll { it.position.timestamp == update.position.timestamp }
        // Drops the oldest entries: with maxSize 48 and 48 queued, one is removed before adding.
        while (items.size >= maxSize) items.removeFirst()
        items.addLast(update)
    }

    fun size(): Int = items.size

    fun clear() = items.clear()

    suspend fun flush(repository: LobbyRepository, sessionId: String? = null): Int {
        var uploaded = 0
        val snapshot = items.toList()
        for (item in snapshot) {
            val ok = repository.upsertLocation(
                lobbyCode = item.lobbyCode,
                userId = item.userId,
                name = item.name,
                position = item.position,
                sessionId = sessionId,
            )
            if (ok) {
                items.remove(item)
                uploaded++
            } else {
                break
            }
        }
        return uploaded
    }
}
