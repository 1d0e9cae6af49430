/*
 * Runs the support-message insert on the IO dispatcher and turns each outcome into a Result, so a
 * missing setup or a server error comes back as a failed Result rather than a throw.
 */
package com.qualador.app.data.remote

import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** Sends support messages from the Contact screen to the server's `support_messages` table. */
object ContactApi {
    /**
     * The property names become the JSON keys of the inserted row.
     */
    @Serializable
    private data class SupportMessageInsert(
        val name: String,
        val email: String,
        val message: String,
    )

    /** A failure carries a short message the Contact screen shows as is. */
    suspend fun submit(name: String, email: String, message: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            /**
             * Checked before touching client, so a blank URL or key fails here without building
             * the lazy client.
             */
            if (!SupabaseProvider.isConfigured()) {
                return@withContext Result.failure(IllegalStateException("SERVER NOT CONFIGURED"))
            }
            try {
                SupabaseProvider.client.postgrest["support_messages"].insert(
                    listOf(SupportMessageInsert(name = name, email = email, message = message)),
                )
                Result.success(Unit)
            } catch (e: Exception) {
                // Library messages carry the URL and headers on later lines; only the first is
                // kept.
                val reason = e.message?.lineSequence()?.firstOrNull()?.trim().orEmpty()
                // A blank or missing first line falls back to the generic text; the original
                // exception stays attached as the cause.
                Result.failure(Exception(reason.ifBlank { "Could not send message." }, e))
            }
        }
}
