package com.qualador.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.qualador.app.data.local.PreferencesStore
import com.qualador.app.map.EventGeocoder
import com.qualador.app.ui.LobbyUiState
import kotlinx.coroutines.CoroutineScope

private suspend fun lobbyScreenAddressLookup(
    postalCode: String,
    street: String,
    city: String,
    context: Context,
    eventMapCenter: MutableState<Pair<Double, Double>?>,
    scope: CoroutineScope,
    mapDownloading: MutableState<Boolean>,
    pendingDownload: MutableState<Pair<Double, Double>?>,
    waitingForNetwork: MutableState<Boolean>,
    mapDownloadPct: MutableIntState,
    prefs: PreferencesStore,
    state: LobbyUiState,
    mapOfflineReady: MutableState<Boolean>,
    takeawayOpen: MutableState<Boolean>,
    addressLoading: MutableState<Boolean>
) {
    // A failure in geocoding or in starting the download shows the same not-found toast.
    try {
        val result = EventGeocoder.geocodeAddress(postalCode, street, city)
        // The center is stored before the download starts, so the map can move even if the
        // download fails.
        eventMapCenter.value = Pair(result.lat, result.lng)
        val upper = result.label.uppercase()
        Toast.makeText(context, "DOWNLOADING MAP FOR $upper", Toast.LENGTH_SHORT).show()
        lobbyScreenRunMapDownload(context, scope, mapDownloading, pendingDownload, waitingForNetwork, mapDownloadPct, prefs, state, mapOfflineReady, takeawayOpen, result.lat, result.lng)
    } catch (_: Exception) {
        Toast.makeText(context, "ADDRESS NOT FOUND", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, failure and cancellation, so the loading state always ends.
        addressLoading.value = false
    }
}
