/*
 * Keeps this device's user id, player name, current lobby state and per-lobby map centres in one
 * private SharedPreferences file. Each value is read from the file on every access rather than
 * cached in fields. Lobby codes pass through LobbyCodes.normalize both when stored and when
 * building map keys, so the setter and the map methods agree. clearLobby resets the lobby fields
 * together and leaves identity, name and saved map areas in place.
 */
package com.qualador.app.data.local

import android.content.Context
import android.content.SharedPreferences
import com.qualador.app.data.LobbyCodes
import java.util.UUID

/**
 * Device-local prefs stored in the `qualador` SharedPreferences.
 *
 * [saveMapArea] / [getSavedMapArea] store the last map centre per lobby (`map_lat_{lobbyCode}`, `map_lng_{lobbyCode}`)
 * so the UI can restore the previous lat/lng when rejoining.
 */
class PreferencesStore(context: Context) {
    /**
     * getSharedPreferences returns one shared instance per name in a process, so every
     * PreferencesStore built on the same file sees the same values.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("qualador", Context.MODE_PRIVATE)

    /** Returns the stored user id, generating and persisting a new one on first use. */
    val userId: String
        get() {
            // An existing id returns at once. apply updates the in-memory copy immediately, so
            // later reads in this process return the same id before the disk write ends.
            prefs.getString(KEY_USER_ID, null)?.let { return it }
            val id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_USER_ID, id).apply()
            return id
        }

    /**
     * Returns an empty string when no name was saved, as do lobbyCode and sessionId.
     */
    var name: String
        get() = prefs.getString(KEY_NAME, "") ?: ""
        set(name) {
            prefs.edit().putString(KEY_NAME, name).apply()
        }

    var lobbyCode: String
        get() = prefs.getString(KEY_LOBBY_CODE, "") ?: ""
        set(code) {
            // Only the normalized form is stored, so the getter gives back the normalized code,
            // not the exact text passed in.
            prefs.edit().putString(KEY_LOBBY_CODE, LobbyCodes.normalize(code)).apply()
        }

    var sessionId: String
        get() = prefs.getString(KEY_SESSION_ID, "") ?: ""
        set(sessionId) {
            prefs.edit().putString(KEY_SESSION_ID, sessionId).apply()
        }

    var isLobbyAlive: Boolean
        get() = prefs.getBoolean(KEY_LOBBY_ALIVE, false)
        set(alive) {
            // commit writes synchronously before the setter returns, unlike the apply calls used
            // by the other setters.
            prefs.edit().putBoolean(KEY_LOBBY_ALIVE, alive).commit()
        }

    var isLocationEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCATION_ENABLED, false)
        set(enabled) {
            prefs.edit().putBoolean(KEY_LOCATION_ENABLED, enabled).apply()
        }

    fun clearLobby() {
        // One batched commit removes the code and session and sets both flags false. Saved map
        // areas are kept, so rejoining the same lobby can restore its map centre.
        prefs.edit()
            .remove(KEY_LOBBY_CODE)
            .remove(KEY_SESSION_ID)
            .putBoolean(KEY_LOBBY_ALIVE, false)
            .putBoolean(KEY_LOCATION_ENABLED, false)
            .commit()
    }

    fun getSavedMapArea(lobbyCode: String): SavedMapArea? {
        val code = LobbyCodes.normalize(lobbyCode)
        val latKey = mapLatKey(code)
        // Presence is judged by the latitude key only. A missing longitude would read back as 0.
        if (!prefs.contains(latKey)) return null
        return SavedMapArea(
            lat = prefs.getFloat(latKey, 0f).toDouble(),
            lng = prefs.getFloat(mapLngKey(code), 0f).toDouble(),
        )
    }

    fun saveMapArea(lobbyCode: String, lat: Double, lng: Double) {
        // Keys use the normalized code, like the lobbyCode setter, so codes that normalize alike
        // share one saved area.
        val code = LobbyCodes.normalize(lobbyCode)
        prefs.edit()
            .putFloat(mapLatKey(code), lat.toFloat())
            .putFloat(mapLngKey(code), lng.toFloat())
            .apply()
    }

    data class SavedMapArea(val lat: Double, val lng: Double)

    private fun mapLatKey(lobbyCode: String) = "map_lat_$lobbyCode"

    private fun mapLngKey(lobbyCode: String) = "map_lng_$lobbyCode"

    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_NAME = "name"
        private const val KEY_LOBBY_CODE = "lobby_code"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_LOBBY_ALIVE = "lobby_alive"
        private const val KEY_LOCATION_ENABLED = "location_enabled"
    }
}
