/*
 * Loads venues from the bundled events.json asset and keeps only DE, AT and CH entries, falling
 * back to an empty list on any failure. search normalizes the query and scores each venue with
 * score. It drops zero scores, sorts by score and then name, and returns up to limit venues with
 * distinct names.
 */
package com.qualador.app.data.events

import android.content.Context
import kotlinx.serialization.json.Json

object EventSearchRepository {
    private val json = Json { ignoreUnknownKeys = true }
    private val dach = setOf("DE", "AT", "CH")

    fun load(context: Context): List<EventVenue> = try {
        val text = context.assets.open("events.json").bufferedReader().use { it.readText() }
        json.decodeFromString<List<EventVenue>>(text).filter { it.country in dach }
    } catch (_: Exception) {
        emptyList()
    }

    fun search(events: List<EventVenue>, query: String, limit: Int = 8): List<EventVenue> {
        val normalizedQuery = normalize(query)
        // Queries under two characters after normalization, such as "a" or "!!", return nothing.
        if (normalizedQuery.length < 2) return emptyList()
        val seen = mutableSetOf<String>()
        val out = mutableListOf<EventVenue>()
        events
            .map { event -> event to score(normalizedQuery, event) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<EventVenue, Int>> { it.second }.thenBy { it.first.name })
            .forEach { (event, _) ->
                val key = event.name.lowercase().trim()
                // Names are compared lowercased and trimmed, so only the best-ranked venue of each
                // name is kept.
                if (seen.add(key)) {
                    out.add(event)
                    if (out.size >= limit) return out
                }
            }
        return out
    }

    /**
     * Example: "Straße-Café" becomes "strasse caf", since é is outside a-z and turns into a space
     * that is then trimmed.
     */
    private fun normalize(text: String): String =
        text
            .lowercase()
            .replace("ß", "ss")
            .replace(Regex("[^a-z0-9\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    private fun haystack(event: EventVenue): String =
        normalize(
            listOf(event.name, event.city, event.street, event.postalCode)
                .plus(event.aliases)
                .joinToString(" "),
        )

    private fun score(query: String, event: EventVenue): Int {
        val name = normalize(event.name)
        val city = normalize(event.city)
        val hay = haystack(event)
        // The first matching tier wins, so a name prefix scores 90 even if an alias matches
        // exactly.
        when {
            name == query -> return 100
            name.startsWith(query) -> return 90
            event.aliases.any { normalize(it) == query } -> return 85
            name.contains(query) -> return 75
            event.aliases.any { normalize(it).startsWith(query) } -> return 70
            city.startsWith(query) -> return 55
            hay.contains(query) -> return 40
            else -> {
                // Example: "berlin arena" scores 50 when both words appear anywhere in the
                // haystack, even apart.
                val words = query.split(" ").filter { it.isNotBlank() }
                if (words.size > 1 && words.all { hay.contains(it) }) return 50
            }
        }
        return 0
    }
}
