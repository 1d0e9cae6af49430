package com.qualador.app

import android.content.Intent
import android.net.Uri
import com.qualador.app.data.LobbyCodes

/**
 * Lobby deep links:
 *   - https links on the app's web host or qualador:// links with a `lobby` query parameter
 *   - qualador://join/CODE
 *   - qualador://join?code=CODE
 */
object DeepLink {
    fun lobbyCodeFromIntent(intent: Intent?): String? {
        val data: Uri = intent?.data ?: return null
        if (!isQualadorHost(data)) return null

        // The lobby parameter is checked first and works for both https and qualador links. A blank
        // value falls through to the join forms below.
        data.getQueryParameter("lobby")?.let { raw ->
            val normalized = LobbyCodes.normalize(raw)
            if (normalized.isNotBlank()) return normalized
        }

        if (data.scheme == "qualador" && data.host == "join") {
            (data.path?.trimStart('/')?.trim())?.let { raw ->
                val normalized = LobbyCodes.normalize(raw)
                if (normalized.isNotBlank()) return normalized
            }
            data.getQueryParameter("code")?.let { raw ->
                val normalized = LobbyCodes.normalize(raw)
                if (normalized.isNotBlank()) return normalized
            }
        }

        return null
    }

    private fun isQualadorHost(uri: Uri): Boolean {
        if (uri.scheme == "qualador") return true
        // The host is compared case-insensitively, and only for https. Plain http links are always
        // rejected.
        if (uri.scheme != "https") return false
        return when (uri.host?.lowercase()) {
            "www.lobbylink.example", "lobbylink.example" -> true
            else -> false
        }
    }
}
