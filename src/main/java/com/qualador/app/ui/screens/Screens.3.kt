package com.qualador.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.qualador.app.data.events.EventSearchRepository
import com.qualador.app.data.local.PreferencesStore
import com.qualador.app.data.model.MeetingDraft
import com.qualador.app.data.model.Participant
import com.qualador.app.map.MapCacheDownloader
import com.qualador.app.sync.NetworkStatus
import com.qualador.app.ui.LobbyUiState
import com.qualador.app.ui.components.EmergencyConfirmDialog
import com.qualador.app.ui.components.EmergencyOverlay
import com.qualador.app.ui.components.QualadorAtmosphere
import com.qualador.app.ui.components.QualadorSmallButton
import com.qualador.app.ui.components.FriendList
import com.qualador.app.ui.components.LobbyMap
import com.qualador.app.ui.components.LobbySplitLayout
import com.qualador.app.ui.components.MapTakeawayOverlay
import com.qualador.app.ui.components.MeetingSetupSheet
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// LobbyScreen keeps the lobby state, runs its effects,
// and lays out the map, takeaway, meeting and emergency layers.
@Composable
fun LobbyScreen(
    state: LobbyUiState,
    displayParticipants: List<Participant>,
    onLeave: () -> Unit,
    onShare: () -> Unit,
    onEnableLocation: () -> Unit,
    onLocate: () -> Unit,
    onFocusParticipant: (Participant) -> Unit,
    onToggleAlert: () -> Unit,
    onSetEmergency: (Boolean) -> Unit,
    onFocusEmergency: () -> Boolean,
    onPlaceMeeting: (MeetingDraft, Double, Double) -> Unit,
    onCancelMeeting: (String?) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { PreferencesStore(context) }
    val events = remember { EventSearchRepository.load(context) }

    var placingDraft by remember { mutableStateOf<MeetingDraft?>(null) }
    var meetingSheetOpen by remember { mutableStateOf(false) }
    var mapExpanded by remember { mutableStateOf(false) }
    var mapExpandOpen by remember { mutableStateOf(false) }
    // Kept with rememberSaveable, unlike the other flags, so the takeaway step keeps its open or
    // closed state across activity recreation. It starts open until the saved-area check below
    // decides.
    val takeawayOpenState = rememberSaveable { mutableStateOf(true) }
    var takeawayOpen by takeawayOpenState
    var mapCacheChecked by remember { mutableStateOf(false) }
    // These are held as State objects rather than only delegates because runMapDownload and
    // lookUpAddress receive the holders and write progress and results into them.
    val mapDownloadingState = remember { mutableStateOf(false) }
    val mapDownloading by mapDownloadingState
    val mapDownloadPctState = remember { mutableIntStateOf(0) }
    val mapDownloadPct by mapDownloadPctState
    val mapOfflineReadyState = remember { mutableStateOf(false) }
    var mapOfflineReady by mapOfflineReadyState
    val waitingForNetworkState = remember { mutableStateOf(false) }
    val waitingForNetwork by waitingForNetworkState
    val addressLoadingState = remember { mutableStateOf(false) }
    var addressLoading by addressLoadingState
    val eventMapCenterState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var eventMapCenter by eventMapCenterState
    val pendingDownloadState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val pendingDownload by pendingDownloadState
    var emergencyConfirmOpen by remember { mutableStateOf(false) }
    var emergencyOverlayHidden by remember { mutableStateOf(false) }

    // Runs once per lobby code, and a blank code is skipped. mapCacheChecked becomes true on both
    // paths, so the preparing card stays up until the saved area has been looked up.
    LaunchedEffect(state.lobbyCode) {
        if (state.lobbyCode.isBlank()) return@LaunchedEffect
        val area = store.getSavedMapArea(state.lobbyCode)
        if (area == null) {
            mapCacheChecked = true
            takeawayOpen = true
            return@LaunchedEffect
        }
        // A saved area becomes the download centre even when it is not yet cached, so later
        // coverage checks and retries use it instead of the device position.
        eventMapCenter = area.lat to area.lng
        val coverage = MapCacheDownloader.estimateCoverage(area.lat, area.lng)
        mapCacheChecked = true
        // The takeaway closes on its own only when the saved area is already covered offline.
        if (coverage.ready) {
            mapOfflineReady = true
            takeawayOpen = false
        } else {
            takeawayOpen = true
        }
    }

    // Coverage is re-estimated only while the takeaway is open. The event centre wins over the
    // device position, and with neither the previous readiness is kept.
    LaunchedEffect(eventMapCenter, state.myPosition?.lat, state.myPosition?.lng, takeawayOpen) {
        if (!takeawayOpen) return@LaunchedEffect
        val center = eventMapCenter ?: state.myPosition?.let { it.lat to it.lng } ?: return@LaunchedEffect
        val coverage = MapCacheDownloader.estimateCoverage(center.first, center.second)
        mapOfflineReady = coverage.ready
    }

    // While waiting for network, this polls every 1.5 s. It makes one download attempt once online
    // and then stops. With no centre known it stops without downloading, and it tries again only
    // when one of the keys changes.
    LaunchedEffect(waitingForNetwork, state.myPosition?.lat, state.myPosition?.lng, eventMapCenter) {
        if (!waitingForNetwork) return@LaunchedEffect
        while (waitingForNetwork) {
            if (!NetworkStatus.hasInternet(context)) {
                delay(1_500)
                continue
            }
            // The order of preference is the chosen event, then a download left pending, then the
            // device position.
            val center = eventMapCenter ?: pendingDownload ?: state.myPosition?.let { it.lat to it.lng }
            if (center != null) {
                runMapDownload(
                    context, scope, mapDownloadingState, pendingDownloadState, waitingForNetworkState,
                    mapDownloadPctState, store, state, mapOfflineReadyState, takeawayOpenState,
                    center.first, center.second, fromNetworkRetry = true
                )
            }
            break
        }
    }

    val meetings = state.lobbyState?.meetings.orEmpty()
    val placementMode = placingDraft != null
    // With no participant marked as you, myId is null and the emergency is never treated as yours.
    val myId = displayParticipants.firstOrNull { it.isYou }?.id
    val sosUserId = state.lobbyState?.emergencyUserId
    val emergencyActive = sosUserId != null
    val emergencyIsMine = sosUserId != null && sosUserId == myId

    // When the emergency ends, the hidden flag is reset so the next emergency shows the full
    // overlay again.
    LaunchedEffect(emergencyActive) {
        if (!emergencyActive) emergencyOverlayHidden = false
    }

    // The meeting sheet is closed when the map expands so it does not sit over the expanded map.
    fun openMapExpand() {
        mapExpandOpen = false
        mapExpanded = true
        meetingSheetOpen = false
    }

    fun closeMapExpand() {
        mapExpanded = false
        mapExpandOpen = true
    }

    // Movable so the same map moves between the split layout and the expanded overlay.
    val lobbyMap = remember {
        // Movable content keeps one map instance and its state when it moves between the split
        // layout and the expanded overlay.
        movableContentOf { expanded: Boolean, mapModifier: Modifier ->
            LobbyMap(
                participants = displayParticipants,
                myPosition = state.myPosition,
                myName = state.userName,
                recenterToken = state.recenterMapToken,
                focusToken = state.mapFocusToken,
                focusLat = state.mapFocusLat,
                focusLng = state.mapFocusLng,
                alertUserId = state.lobbyState?.emergencyUserId ?: state.lobbyState?.alertUserId,
                meetings = meetings,
                meetingLat = state.lobbyState?.meetingLat,
                meetingLng = state.lobbyState?.meetingLng,
                meetingPlacementMode = placementMode,
                isExpanded = expanded,
                meetingHasParticipants = meetings.isNotEmpty(),
                onPlaceMeeting = { lat, lng ->
                    placingDraft?.let { draft ->
                        onPlaceMeeting(draft, lat, lng)
                        // The draft is cleared after one placement so later map taps do not place
                        // another meeting.
                        placingDraft = null
                        Toast.makeText(context, "MEETING POINT SET", Toast.LENGTH_SHORT).show()
                    }
                },
                onMeetingClick = {
                    if (placementMode) {
                        // Tapping a meeting while placing cancels the placement instead of opening
                        // the sheet.
                        placingDraft = null
                    } else {
                        // The expanded map is closed first so the sheet is not hidden behind the
                        // overlay.
                        if (mapExpanded) closeMapExpand()
                        meetingSheetOpen = true
                    }
                },
                onTapExpand = {
                    if (!placementMode) {
                        // Expanding and collapsing are ignored during placement, so the map layout
                        // does not change mid-placement.
                        if (expanded) closeMapExpand() else openMapExpand()
                    }
                },
                onRequestLocation = onLocate,
                modifier = mapModifier
            )
        }
    }

    QualadorAtmosphere {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 28.dp)
                        .padding(top = 8.dp)
                        .height(82.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("QUALADOR.", color = QualadorColors.text, style = QualadorType.h3)
                    Box(modifier = Modifier.width(96.dp)) {
                        QualadorSmallButton(text = "LEAVE", onClick = onLeave, modifier = Modifier.fillMaxWidth())
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .padding(top = 24.dp, bottom = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("LOBBY", color = Color(0xFF9E9EA6), style = QualadorType.label)
                    Text(
                        text = state.lobbyCode,
                        color = QualadorColors.text,
                        style = QualadorType.lobbyCode
                    )
                }
                Box(modifier = Modifier.width(96.dp)) {
                    QualadorSmallButton(text = "SHARE", onClick = onShare, modifier = Modifier.fillMaxWidth())
                }
            }

            // This shows only until the first effect has finished checking the saved map area.
            if (!mapCacheChecked) {
                LocationCard(title = "PREPARING LOBBY…", actionLabel = null, onAction = {})
            }

            // Location prompts are suppressed while the takeaway or an emergency is on screen.
            if (!takeawayOpen && !emergencyActive) {
                if (!state.locationEnabled) {
                    LocationCard(
                        title = "QUALADOR. NEEDS YOUR LOCATION TO SHOW YOU TO YOUR LOBBY.",
                        actionLabel = "ENABLE LOCATION",
                        onAction = onEnableLocation
                    )
                } else if (state.myPosition == null && state.error == null) {
                    LocationCard(title = "GETTING YOUR LOCATION…", actionLabel = null, onAction = {})
                }
                // An error gets its own card. The "getting location" card is skipped whenever an
                // error is set.
                state.error?.let {
                    LocationCard(
                        title = it,
                        actionLabel = "ENABLE LOCATION",
                        onAction = onEnableLocation
                    )
                }
            }

            // The split layout appears only after the cache check, with the takeaway closed. It
            // stacks vertically while placing or with the map expanded.
            if (mapCacheChecked && !takeawayOpen) {
                LobbySplitLayout(
                    mapContent = { lobbySplitLeftContent(lobbyMap, mapExpanded) },
                    drawerContent = {
                        lobbySplitRightContent(
                            displayParticipants, state, onFocusParticipant, onToggleAlert,
                            emergencyActive, { emergencyConfirmOpen = true }
                        )
                    },
                    modifier = Modifier.weight(1f),
                    stackVertically = placementMode || mapExpanded
                )
            } else if (takeawayOpen) {
                FriendList(
                    participants = displayParticipants,
                    selectedId = state.selectedParticipantId,
                    alertUserId = state.lobbyState?.alertUserId,
                    onParticipantClick = {
                        takeawayOpen = false
                        onFocusParticipant(it)
                    },
                    onParticipantControl = onToggleAlert,
                    onControlTap = { emergencyConfirmOpen = true },
                    sosActive = emergencyActive,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // This is drawn after the column, so the overlay covers the friend list beneath it.
        if (takeawayOpen && mapCacheChecked) {
            MapTakeawayOverlay(
                downloading = mapDownloading,
                downloadPct = mapDownloadPct,
                waitingForNetwork = waitingForNetwork,
                offlineMapReady = mapOfflineReady,
                addressLoading = addressLoading,
                needsLocation = !state.locationEnabled,
                locationPending = state.locationEnabled && state.myPosition == null,
                locationReady = state.myPosition != null,
                events = events,
                onEnableLocation = onEnableLocation,
                onSelectEvent = { event ->
                    eventMapCenter = event.lat to event.lng
                    Toast.makeText(context, "DOWNLOADING MAP FOR ${event.name.uppercase()}", Toast.LENGTH_SHORT).show()
                    runMapDownload(
                        context, scope, mapDownloadingState, pendingDownloadState, waitingForNetworkState,
                        mapDownloadPctState, store, state, mapOfflineReadyState, takeawayOpenState,
                        event.lat, event.lng
                    )
                },
                onLookupAddress = { postalCode, street, city ->
                    if (!NetworkStatus.hasInternet(context)) {
                        Toast.makeText(context, "NEED NETWORK TO LOOK UP ADDRESS", Toast.LENGTH_SHORT).show()
                    } else {
                        // The flag is set before the coroutine starts so the overlay shows loading
                        // at once. The state holder is passed into lookUpAddress.
                        addressLoading = true
                        scope.launch {
                            lookUpAddress(
                                postalCode, street, city,
                                context, eventMapCenterState, scope, mapDownloadingState, pendingDownloadState,
                                waitingForNetworkState, mapDownloadPctState, store, state, mapOfflineReadyState,
                                takeawayOpenState, addressLoadingState
                            )
                        }
                    }
                },
                onUseMyPosition = {
                    if (mapOfflineReady) {
                        // With offline tiles already present, nothing is downloaded and the lobby
                        // opens directly.
                        takeawayOpen = false
                    } else {
                        val pos = state.myPosition
                        if (pos != null) {
                            runMapDownload(
                                context, scope, mapDownloadingState, pendingDownloadState, waitingForNetworkState,
                                mapDownloadPctState, store, state, mapOfflineReadyState, takeawayOpenState,
                                pos.lat, pos.lng
                            )
                        } else {
                            // With no known position there is nothing to download around, so
                            // location is requested instead.
                            onEnableLocation()
                        }
                    }
                }
            )
        }

        if (mapExpanded && mapCacheChecked && !takeawayOpen) {
            // A zIndex of 30 puts the expanded map above the other layers.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(30f)
                    .background(Color.Black.copy(alpha = 0.78f))
            ) {
                // The backdrop is declared before the map, so taps on the map reach the map and
                // only taps outside it collapse it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { closeMapExpand() }
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(10.dp)
                        .statusBarsPadding()
                        .navigationBarsPadding()
                ) {
                    lobbyMap(
                        true,
                        Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(18.dp))
                    )
                }
            }
        }

        // Always composed, and shown or hidden through visible. usedColors lets the sheet see
        // which colours existing meetings already use.
        MeetingSetupSheet(
            visible = meetingSheetOpen,
            meetings = meetings,
            usedColors = meetings.map { it.color },
            onDismiss = { meetingSheetOpen = false },
            onStartPlacing = { draft ->
                meetingSheetOpen = false
                placingDraft = draft
                Toast.makeText(context, "TAP THE MAP TO PLACE", Toast.LENGTH_SHORT).show()
            },
            onRemoveAll = { onCancelMeeting(null) },
            onRemoveSingle = { onCancelMeeting(it) }
        )

        EmergencyConfirmDialog(
            visible = emergencyConfirmOpen,
            onConfirm = {
                emergencyConfirmOpen = false
                if (state.myPosition == null) {
                    Toast.makeText(context, "ENABLE LOCATION FIRST", Toast.LENGTH_SHORT).show()
                } else {
                    onSetEmergency(true)
                }
            },
            onDismiss = { emergencyConfirmOpen = false }
        )

        if (!takeawayOpen && emergencyActive && !emergencyOverlayHidden) {
            EmergencyOverlay(
                locatedName = state.lobbyState?.emergencyName,
                isMyEmergency = emergencyIsMine,
                onCancel = { onSetEmergency(false) },
                onCall112 = {
                    runCatching {
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed. runCatching absorbs the ActivityNotFoundException
                        // thrown when no app handles it.
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
                    }
                },
                onOpenMap = {
                    val focused = onFocusEmergency()
                    if (!focused) {
                        Toast.makeText(context, "LOCATION UNAVAILABLE", Toast.LENGTH_SHORT).show()
                    } else {
                        // These three steps hide the overlay, leave the takeaway and expand the
                        // map so the focused location is visible.
                        emergencyOverlayHidden = true
                        takeawayOpen = false
                        openMapExpand()
                    }
                }
            )
        }

        // This button shows only while the overlay is hidden during an active emergency, and it
        // brings the overlay back.
        if (!takeawayOpen && emergencyActive && emergencyOverlayHidden) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(top = 10.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                QualadorSmallButton(
                    text = "EMERGENCY · BACK",
                    onClick = { emergencyOverlayHidden = false }
                )
            }
        }
    }
}
