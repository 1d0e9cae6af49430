package com.qualador.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.qualador.app.data.local.PreferencesStore
import com.qualador.app.data.model.MeetingDraft
import com.qualador.app.map.MapCacheDownloader
import com.qualador.app.sync.NetworkStatus
import com.qualador.app.ui.LobbyUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readLobbyDraft52(state: MutableState<MeetingDraft>): MeetingDraft = state.value
private fun readLobbyFlag55(state: MutableState<Boolean>): Boolean = state.value
private fun writeLobbyFlag56(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readLobbyFlag58(state: MutableState<Boolean>): Boolean = state.value
private fun writeLobbyFlag59(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLobbyFlag61(state: MutableState<Boolean>): Boolean = state.value
private fun writeLobbyFlag62(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLobbyFlag65(state: MutableState<Boolean>): Boolean = state.value
private fun writeLobbyFlag66(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLobbyFlag68(state: MutableState<Boolean>): Boolean = state.value
private fun writeLobbyFlag69(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLobbyFlag71(state: MutableState<Boolean>): Boolean = state.value
private fun writeLobbyFlag72(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMapDownloadPct74(state: MutableIntState): Int = state.intValue

private fun readLobbyFlag77(state: MutableState<Boolean>): Boolean = state.value
private fun writeLobbyFlag78(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLobbyFlag80(state: MutableState<Boolean>): Boolean = state.value
private fun writeLobbyFlag81(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLobbyFlag83(state: MutableState<Boolean>): Boolean = state.value
internal fun writeLobbyFlag84(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLobbyPair86(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value
private fun readLobbyPair89(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value
private fun readLobbyFlag92(state: MutableState<Boolean>): Boolean = state.value
internal fun writeLobbyFlag93(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLobbyFlag95(state: MutableState<Boolean>): Boolean = state.value
private fun writeLobbyFlag96(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun openMapExpand(
    mapExpanded: MutableState<Boolean>,
    sheetExpanded: MutableState<Boolean>,
    mapOverlay: MutableState<Boolean>
) {
    // Opening the overlay clears the inline map expansion and forces the sheet open.
    writeLobbyFlag56(mapExpanded, false)
    writeLobbyFlag59(sheetExpanded, true)
    writeLobbyFlag62(mapOverlay, true)
}

private fun closeMapExpand(
    mapOverlay: MutableState<Boolean>,
    sheetExpanded: MutableState<Boolean>
) {
    // mapExpanded is not restored here. It stays false after openMapExpand cleared it.
    writeLobbyFlag62(mapOverlay, false)
    writeLobbyFlag59(sheetExpanded, false)
}

private fun finishMapDownload(
    store: PreferencesStore,
    lobbyState: LobbyUiState,
    context: Context,
    mapOfflineReady: MutableState<Boolean>,
    takeawayOpen: MutableState<Boolean>,
    lat: Double,
    lng: Double
) {
    // The area is stored under the lobby code before the ready flag is set. If saveMapArea throws,
    // the map is never marked offline-ready.
    store.saveMapArea(lobbyState.lobbyCode, lat, lng)
    writeLobbyFlag78(mapOfflineReady, true)
    writeLobbyFlag66(takeawayOpen, false)
    Toast.makeText(context, "MAP SAVED FOR OFFLINE USE", Toast.LENGTH_SHORT).show()
}

private fun runMapDownload(
    context: Context,
    scope: CoroutineScope,
    mapDownloading: MutableState<Boolean>,
    pendingDownload: MutableState<Pair<Double, Double>?>,
    waitingForNetwork: MutableState<Boolean>,
    mapDownloadPct: MutableIntState,
    store: PreferencesStore,
    lobbyState: LobbyUiState,
    mapOfflineReady: MutableState<Boolean>,
    takeawayOpen: MutableState<Boolean>,
    lat: Double,
    lng: Double,
    silent: Boolean = false
) {
    // A download already in progress wins. This call is dropped rather than queued, so its
    // coordinates are not kept.
    if (readLobbyFlag71(mapDownloading)) return
    // While offline, only the latest lat/lng is parked in pendingDownload, and it overwrites any
    // earlier pair.
    if (!NetworkStatus.hasInternet(context)) {
        writeLobbyPair90(pendingDownload, lat to lng)
        writeLobbyFlag81(waitingForNetwork, true)
        // silent suppresses only this toast. The failure toasts inside the coroutine always show.
        if (!silent) {
            Toast.makeText(
                context,
                "NO NETWORK — DOWNLOAD STARTS WHEN BACK ONLINE",
                Toast.LENGTH_SHORT
            ).show()
        }
        return
    }
    // Starting now supersedes any parked request, so the waiting flag and pending pair are cleared
    // before the job launches.
    writeLobbyFlag81(waitingForNetwork, false)
    writeLobbyPair90(pendingDownload, null)
    // This is set before launch, not inside the coroutine, so a second call arriving before the
    // job runs already returns at the guard above.
    writeLobbyFlag72(mapDownloading, true)
    writeMapDownloadPct75(mapDownloadPct, 0)
    scope.launch {
        try {
            MapCacheDownloader.downloadArea(lat, lng) { pct ->
                writeMapDownloadPct75(mapDownloadPct, pct)
            }
            // This is reached only if downloadArea returns without throwing. If saving here
            // throws, the catch below reports it like a download failure.
            finishMapDownload(store, lobbyState, context, mapOfflineReady, takeawayOpen, lat, lng)
        } catch (_: Exception) {
            // A failure caused by going offline is queued to retry once the network is back
            if (!NetworkStatus.hasInternet(context)) {
                writeLobbyPair90(pendingDownload, lat to lng)
                writeLobbyFlag81(waitingForNetwork, true)
                Toast.makeText(
                    context,
                    "CONNECTION LOST — RETRYING WHEN ONLINE",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    context,
                    "MAP DOWNLOAD FAILED — TRY AGAIN ON WIFI",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } finally {
            // This runs on success and failure alike, so the percentage drops back to 0 even after
            // a completed download.
            writeLobbyFlag72(mapDownloading, false)
            writeMapDownloadPct75(mapDownloadPct, 0)
        }
    }
}
