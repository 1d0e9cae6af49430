/*
 * Builds one shared client on first use and offers the check that decides whether any server call
 * is made; ContactApi runs that check before it reaches client.
 */
package com.qualador.app.data.remote

import com.qualador.app.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** The app's one Supabase client, built from the server URL and key in [BuildConfig]. */
object SupabaseProvider {
    /** False when the server URL or key is blank; callers then skip every server call. */
    fun isConfigured(): Boolean =
        BuildConfig.SUPABASE_URL.isNotBlank() && BuildConfig.SUPABASE_KEY.isNotBlank()

    /**
     * Built on the first read of client, not when the object loads, so code that only calls
     * isConfigured never creates a client.
     */
    val client: SupabaseClient by lazy {
        createSupabaseClient(
            supabaseUrl = BuildConfig.SUPABASE_URL,
            supabaseKey = BuildConfig.SUPABASE_KEY,
        ) {
            // Only the database and realtime plugins are installed; the postgrest and realtime
            // lookups on this client depend on them.
            install(Postgrest)
            install(Realtime)
        }
    }

    /** Leaves [channel] and removes it from the client, also while the calling job is being cancelled. */
    suspend fun removeChannel(channel: RealtimeChannel) {
        withContext(NonCancellable) { client.realtime.removeChannel(channel) }
    }
}
