/*
 * Holds the app's Compose screens: home, create lobby, join lobby, support contact and the lobby
 * itself. The lobby screen keeps its UI flags in Compose state holders and passes those holders to
 * top-level helpers (runMapDownload, finishMapDownload, lobbyScreenAddressLookup), which update
 * them from coroutines launched in the screen's remembered scope. Offline maps work like this:
 * when a lobby code arrives, the saved map area is checked; the takeaway overlay stays up until a
 * map is cached; a download either starts at once or is queued as pending, and a polling effect
 * retries it once internet returns. The contact form is validated by submitContact, which sets the
 * sending flag and launches contactScreenSubmit; that function calls ContactApi, clears the flag,
 * then runs the callbacks or stores the error text. The create and join screens keep their own
 * field text and hand trimmed values to their callers.
 */
package com.qualador.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.events.EventSearchRepository
import com.qualador.app.data.local.PreferencesStore
import com.qualador.app.data.model.MeetingDraft
import com.qualador.app.data.model.Participant
import com.qualador.app.data.remote.ContactApi
import com.qualador.app.map.EventGeocoder
import com.qualador.app.map.MapCacheDownloader
import com.qualador.app.sync.NetworkStatus
import com.qualador.app.ui.LobbyUiState
import com.qualador.app.ui.components.EmergencyConfirmDialog
import com.qualador.app.ui.components.EmergencyOverlay
import com.qualador.app.ui.components.FriendList
import com.qualador.app.ui.components.HeroRadar
import com.qualador.app.ui.components.LobbyMap
import com.qualador.app.ui.components.LobbySplitLayout
import com.qualador.app.ui.components.MapTakeawayOverlay
import com.qualador.app.ui.components.MeetingSetupSheet
import com.qualador.app.ui.components.PanelBackNav
import com.qualador.app.ui.components.QualadorAtmosphere
import com.qualador.app.ui.components.QualadorGhostButton
import com.qualador.app.ui.components.QualadorHint
import com.qualador.app.ui.components.QualadorPrimaryButton
import com.qualador.app.ui.components.QualadorSmallButton
import com.qualador.app.ui.components.QualadorTextArea
import com.qualador.app.ui.components.QualadorTextField
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The home screen composable, which lays out the radar hero, the title block,
// the action buttons and the support link.
@Composable
fun HomeScreen(onCreate: () -> Unit, onJoin: () -> Unit, onContact: () -> Unit) = BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
    // The radar is drawn at 1.75 times the available width, so it is wider than the screen. For
    // example, a 400dp wide screen gives a 700dp radar, centered so it overflows equally on both
    // sides.
    val radarSize = maxWidth * 1.75f
    // Gradient radius in pixels: the larger screen side times 1.2. For example, 400x800dp at
    // density 2 gives 1600px * 1.2 = 1920px. The corners of that screen lie about 894px from the
    // center, so they stay in the bg-coloured middle band and never reach black.
    val radius = with(LocalDensity.current) { maxOf(maxWidth, maxHeight).toPx() * 1.2f }
    // The three colours are spread evenly across the radius: faint accent at the center, bg
    // halfway out and black at the full radius.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(QualadorColors.accent.copy(.16f), QualadorColors.bg, Color.Black), radius = radius))) {
        // requiredSize ignores the parent's incoming constraints, which is what lets the 1.75x
        // radar be larger than the box it sits in.
        HeroRadar(modifier = Modifier.requiredSize(radarSize).align(Alignment.Center))
        Column(Modifier.fillMaxSize().padding(horizontal = 42.dp).padding(bottom = 24.dp)) {
            // weight(1f) takes all the height left after the buttons and footer, so the title
            // block is vertically centered in that space and the buttons stay near the bottom.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                Column {
                    Text("Made by Northwind Labs", color = Color.White.copy(.28f), style = QualadorType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal, letterSpacing = .6.sp), modifier = Modifier.padding(bottom = 8.dp))
                    Text("QUALADOR.", style = QualadorType.hero, color = QualadorColors.text)
                    Spacer(Modifier.height(26.dp))
                    Text("FIND YOUR PEOPLE\nWHEN THE NETWORK FAILS.", color = QualadorColors.homeSub, style = QualadorType.muted.copy(fontWeight = FontWeight.Bold, lineHeight = 28.sp, letterSpacing = 1.2.sp, fontSize = 15.sp))
                }
            }
            // Create and join sit in their own column with 14dp between them, directly above the
            // footer.
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                QualadorPrimaryButton("CREATE LOBBY", onCreate)
                QualadorGhostButton("JOIN WITH CODE", onJoin)
            }
            Spacer(Modifier.height(28.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("PRIVATE & SECURE", style = QualadorType.label, color = Color(0xFF9B9BA1))
                Text("ONLY PEOPLE WITH THE CODE CAN JOIN.", style = QualadorType.label.copy(fontSize = 10.sp), color = Color(0xFF72727A), textAlign = TextAlign.Center)
                // The support link fills the row width, so a tap anywhere on that line triggers
                // onContact.
                Text("SUPPORT", modifier = Modifier.fillMaxWidth().padding(top = 4.dp).clickable(onClick = onContact), textAlign = TextAlign.Center, style = QualadorType.label.copy(fontSize = 10.sp), color = Color(0xFF9B9BA1))
            }
        }
    }
}

/**
 * Used by submitContact to read the message field before trimming it.
 */
private fun readContactMessage(state: MutableState<String>): String = state.value

private fun isContactSaving(state: MutableState<Boolean>): Boolean = state.value

/**
 * submitContact calls this to set the sending flag to true before it launches the send.
 * contactScreenSubmit clears the flag itself later.
 */
internal fun setContactSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readContactError(state: MutableState<String?>): String? = state.value

// Validates the contact form and, when every field is filled, starts sending it in the background.
private fun submitContact(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    messageState: MutableState<String>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    onSent: () -> Unit,
    onDone: () -> Unit,
) {
    // Every field is trimmed before the check, so whitespace-only input counts as empty. The
    // trimmed values are also what gets sent; for example "  hi  " is sent as "hi".
    val name = nameState.value.trim()
    val email = emailState.value.trim()
    val message = readContactMessage(messageState).trim()
    // All three fields must be non-blank. If even one is blank, the form falls through to the
    // error below and nothing is launched.
    if (name.isNotBlank() && email.isNotBlank() && message.isNotBlank()) {
        // The flag is set before the coroutine starts, so the send button disables and shows
        // SENDING in the same frame. Clearing the error removes any earlier message.
        setContactSaving(savingState, true)
        errorState.value = null
        scope.launch {
            // contactScreenSubmit clears the flag before the callbacks run, so a screen that reacts
            // to onSent or onDone already sees saving as false. onSent always runs before onDone.
            contactScreenSubmit(name, email, message, savingState, onSent, onDone, errorState)
        }
        // Returning here skips the validation error assignment below.
        return
    }
    // The sending flag is left untouched on this path, so the button stays enabled for a corrected
    // retry.
    errorState.value = "Please fill in all fields."
}

/**
 * Lets the user enter a display name and reports it, trimmed, through onCreate. Loading and error
 * come from the caller.
 */
@Composable
fun CreateLobbyScreen(
    name: String = "",
    error: String? = null,
    loading: Boolean = false,
    onBack: () -> Unit,
    onCreate: (String) -> Unit,
) {
    // The name parameter only seeds the field the first time. rememberSaveable keeps the typed
    // text across configuration changes, and a later change to name does not replace it.
    var lobbyName by rememberSaveable { mutableStateOf(name) }

    QualadorAtmosphere {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            PanelBackNav(onBack = onBack)
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 34.dp).padding(bottom = 36.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(text = "CREATE LOBBY", color = QualadorColors.text, style = QualadorType.h2)
                Text(
                    text = "Create a private lobby and invite your friends.",
                    color = QualadorColors.muted,
                    style = QualadorType.muted.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.15.sp, lineHeight = 23.sp),
                    modifier = Modifier.padding(top = 12.dp, bottom = 36.dp),
                )
                // The field is given a length limit of 18.
                QualadorTextField(
                    value = lobbyName,
                    onValueChange = { lobbyName = it },
                    label = "YOUR NAME",
                    maxLength = 18,
                )
                // The caller's error is shown in uppercase under the field. A null error shows
                // nothing.
                if (error != null) {
                    Text(text = error.uppercase(), color = Color(0xFFFF6961), style = QualadorType.label.copy(fontSize = 11.sp), modifier = Modifier.padding(top = 14.dp))
                }
                Spacer(Modifier.height(28.dp))
                // The button is enabled only for a non-blank name while not loading, and the label
                // switches while loading. onCreate gets the trimmed text, so "  x  " becomes "x".
                QualadorPrimaryButton(
                    text = if (loading) "CREATING…" else "CREATE LOBBY",
                    onClick = { onCreate(lobbyName.trim()) },
                    enabled = lobbyName.isNotBlank() && !loading,
                )
                Spacer(Modifier.height(22.dp))
                QualadorHint("ONLY PEOPLE WITH THE CODE CAN JOIN.")
            }
        }
    }
}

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
    // The context is used for toasts, network checks, the preferences store and the dial intent.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both are remembered without keys, so the store and the event list are built once on the
    // first composition. The event list is loaded synchronously at that point.
    val store = remember { PreferencesStore(context) }
    val events = remember { EventSearchRepository.load(context) }

    // A non-null draft means placement mode: the next map tap places this draft as a meeting
    // point.
    var placingDraft by remember { mutableStateOf<MeetingDraft?>(null) }
    var meetingSheetOpen by remember { mutableStateOf(false) }
    // When true, the map is shown in the full-screen overlay, and the split layout shows a
    // placeholder in its place.
    var mapExpanded by remember { mutableStateOf(false) }
    var mapExpandOpen by remember { mutableStateOf(false) }
    // Saveable and starting true, so the takeaway overlay shows until the cache check decides
    // otherwise. It also keeps its value across configuration changes.
    val takeawayOpenState = rememberSaveable { mutableStateOf(true) }
    var takeawayOpen by takeawayOpenState
    // Stays false until the lobby-code effect has looked for a saved map area. While false, the
    // preparing card shows and both the split layout and the takeaway overlay stay hidden.
    var mapCacheChecked by remember { mutableStateOf(false) }
    // These are held as State objects rather than only delegates because runMapDownload and
    // lobbyScreenAddressLookup receive the holders and write progress and results into them.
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

    // Keyed on the lobby code, so the check runs again when the code changes. A blank code does
    // nothing, which leaves mapCacheChecked false and the preparing card visible.
    LaunchedEffect(state.lobbyCode) {
        if (state.lobbyCode.isBlank()) return@LaunchedEffect
        // Map areas are saved per lobby code by finishMapDownload. With no saved area, the
        // takeaway overlay opens so a map can be fetched.
        val area = store.getSavedMapArea(state.lobbyCode)
        if (area == null) {
            mapCacheChecked = true
            takeawayOpen = true
            return@LaunchedEffect
        }
        // The saved area becomes the map center, so later coverage checks and network retries use
        // it rather than the user's own position.
        eventMapCenter = area.lat to area.lng
        val coverage = MapCacheDownloader.estimateCoverage(area.lat, area.lng)
        mapCacheChecked = true
        // If the saved area is already covered offline, the takeaway is skipped and the split
        // layout shows at once.
        if (coverage.ready) {
            mapOfflineReady = true
            takeawayOpen = false
        } else {
            takeawayOpen = true
        }
    }

    // While the takeaway is open, this recomputes readiness whenever the center, the user's
    // position or the takeaway visibility changes. It prefers the chosen center over the user's
    // position, and does nothing when neither is known.
    LaunchedEffect(eventMapCenter, state.myPosition?.lat, state.myPosition?.lng, takeawayOpen) {
        if (!takeawayOpen) return@LaunchedEffect
        val center = eventMapCenter ?: state.myPosition?.let { it.lat to it.lng } ?: return@LaunchedEffect
        val coverage = MapCacheDownloader.estimateCoverage(center.first, center.second)
        mapOfflineReady = coverage.ready
    }

    // The retry loop for queued downloads. A change to any key cancels the running loop, including
    // its delay, and starts a new one. The loop exits straight away unless waiting is set.
    LaunchedEffect(waitingForNetwork, state.myPosition?.lat, state.myPosition?.lng, eventMapCenter) {
        if (!waitingForNetwork) return@LaunchedEffect
        // Without internet, the loop checks again every 1.5 seconds. Once online it makes one
        // download attempt and breaks.
        while (waitingForNetwork) {
            if (!NetworkStatus.hasInternet(context)) {
                delay(1_500)
                continue
            }
            // Center priority: the chosen event or address center, then the queued pending point,
            // then the user's own position.
            val center = eventMapCenter ?: pendingDownload ?: state.myPosition?.let { it.lat to it.lng }
            if (center != null) {
                // silent stops the no-network toast from repeating if connectivity drops again
                // between the check and the call. A successful start sets waiting to false, which
                // restarts this effect; the new run then returns immediately.
                runMapDownload(
                    context, scope, mapDownloadingState, pendingDownloadState, waitingForNetworkState,
                    mapDownloadPctState, store, state, mapOfflineReadyState, takeawayOpenState,
                    center.first, center.second, silent = true
                )
            }
            break
        }
    }

    val meetings = state.lobbyState?.meetings.orEmpty()
    val placementMode = placingDraft != null
    // The user's own participant id is taken from the display list. If no entry is marked as you,
    // it is null.
    val myId = displayParticipants.firstOrNull { it.isYou }?.id
    val sosUserId = state.lobbyState?.emergencyUserId
    val emergencyActive = sosUserId != null
    // True only when an emergency is active and it belongs to this user. A null myId therefore
    // always gives false.
    val emergencyIsMine = sosUserId != null && sosUserId == myId

    // Clears the hidden flag when the emergency ends, so the next emergency shows its full overlay
    // again.
    LaunchedEffect(emergencyActive) {
        if (!emergencyActive) emergencyOverlayHidden = false
    }

    // Expanding the map also closes the meeting sheet, so the sheet cannot sit over the expanded
    // map.
    fun openMapExpand() {
        mapExpandOpen = false
        mapExpanded = true
        meetingSheetOpen = false
    }

    // Collapsing only clears the expanded flag. The meeting sheet stays closed until something
    // opens it again.
    fun closeMapExpand() {
        mapExpanded = false
        mapExpandOpen = true
    }

    // Movable so the same map moves between the split layout and the expanded overlay.
    val mapInputs by rememberUpdatedState(state to displayParticipants)
    // Remembered without keys, so the movable content is created once. movableContentOf keeps
    // LobbyMap's internal state when the map moves between the split layout and the expanded
    // overlay. Only one call site composes it at a time, because lobbySplitLeftContent draws a
    // placeholder whenever mapExpanded is true.
    val lobbyMap = remember {
        movableContentOf { expanded: Boolean, mapModifier: Modifier ->
            // Remembered once, so it reads the current values rather than those of its first
            // composition.
            val (state, displayParticipants) = mapInputs
            // These shadow the outer values and are recomputed from the current inputs on each
            // recomposition of the map.
            val meetings = state.lobbyState?.meetings.orEmpty()
            val placementMode = placingDraft != null
            LobbyMap(
                participants = displayParticipants,
                myPosition = state.myPosition,
                userName = state.userName,
                recenterToken = state.recenterMapToken,
                focusToken = state.mapFocusToken,
                focusLat = state.mapFocusLat,
                focusLng = state.mapFocusLng,
                alertUserId = state.lobbyState?.emergencyUserId ?: state.lobbyState?.alertUserId,
                meetingPoints = meetings,
                meetingLat = state.lobbyState?.meetingLat,
                meetingLng = state.lobbyState?.meetingLng,
                isPlacing = placementMode,
                isExpanded = expanded,
                onMapTap = { lat, lng ->
                    placingDraft?.let { draft ->
                        onPlaceMeeting(draft, lat, lng)
                        // After placing the draft, placement mode is cleared so that later taps do
                        // nothing. A tap with no draft is ignored.
                        placingDraft = null
                        Toast.makeText(context, "MEETING POINT SET", Toast.LENGTH_SHORT).show()
                    }
                },
                onClearMeeting = {
                    if (placementMode) {
                        // In placement mode this button cancels the pending placement and places
                        // nothing.
                        placingDraft = null
                    } else {
                        // Outside placement mode, the expanded map is closed first so the meeting
                        // sheet it then opens is not hidden behind the overlay.
                        if (mapExpanded) closeMapExpand()
                        meetingSheetOpen = true
                    }
                },
                onExpandToggle = {
                    if (!placementMode) {
                        // expanded tells which call site the map is in, so the same toggle
                        // collapses the overlay or expands from the split layout. Placement mode
                        // blocks it.
                        if (expanded) closeMapExpand() else openMapExpand()
                    }
                },
                onLocate = onLocate,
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
                    // Header row: the title on the left and a fixed-width leave button on the
                    // right.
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
                // The lobby code is shown large, with a share button of the same 96dp width as the
                // leave button.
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

            // Shown until the lobby-code effect has finished its saved-area check.
            if (!mapCacheChecked) {
                LocationCard(text = "PREPARING LOBBY…", buttonLabel = null, onButton = {})
            }

            // Location prompts appear only with the split layout up and no emergency active.
            // Location off shows the enable prompt; on but with no fix and no error shows a
            // waiting card; an error shows its text with the enable button. With location off and
            // an error present, both the enable prompt and the error card appear.
            if (!takeawayOpen && !emergencyActive) {
                if (!state.locationEnabled) {
                    LocationCard(
                        text = "QUALADOR. NEEDS YOUR LOCATION TO SHOW YOU TO YOUR LOBBY.",
                        buttonLabel = "ENABLE LOCATION",
                        onButton = onEnableLocation
                    )
                } else if (state.myPosition == null && state.locationError == null) {
                    LocationCard(text = "GETTING YOUR LOCATION…", buttonLabel = null, onButton = {})
                }
                state.locationError?.let {
                    LocationCard(
                        text = it,
                        buttonLabel = "ENABLE LOCATION",
                        onButton = onEnableLocation
                    )
                }
            }

            // The split layout is disabled while placing a meeting or while the map is expanded.
            // In both cases the map takes the user's input instead.
            if (mapCacheChecked && !takeawayOpen) {
                LobbySplitLayout(
                    mapContent = { lobbySplitLeftContent(lobbyMap, mapExpanded) },
                    panelContent = {
                        lobbySplitRightContent(
                            displayParticipants, state, onFocusParticipant, onToggleAlert,
                            emergencyActive, { emergencyConfirmOpen = true }
                        )
                    },
                    modifier = Modifier.weight(1f),
                    disabled = placementMode || mapExpanded
                )
            } else if (takeawayOpen) {
                // While the takeaway is open, the friend list fills the area underneath the
                // overlay. It also shows while the check is still pending, below the preparing
                // card.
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

        // The overlay needs the cache check done, so that a map already cached is never offered
        // for download.
        if (takeawayOpen && mapCacheChecked) {
            MapTakeawayOverlay(
                downloading = mapDownloading,
                progress = mapDownloadPct,
                noNetwork = waitingForNetwork,
                cached = mapOfflineReady,
                findingAddress = addressLoading,
                needsLocation = !state.locationEnabled,
                locating = state.locationEnabled && state.myPosition == null,
                locationReady = state.myPosition != null,
                events = events,
                onEnableLocation = onEnableLocation,
                onDownloadForEvent = { event ->
                    eventMapCenter = event.lat to event.lng
                    Toast.makeText(context, "DOWNLOADING MAP FOR ${event.name.uppercase()}", Toast.LENGTH_SHORT).show()
                    runMapDownload(
                        context, scope, mapDownloadingState, pendingDownloadState, waitingForNetworkState,
                        mapDownloadPctState, store, state, mapOfflineReadyState, takeawayOpenState,
                        event.lat, event.lng
                    )
                },
                onDownloadForAddress = { postalCode, street, city ->
                    if (!NetworkStatus.hasInternet(context)) {
                        Toast.makeText(context, "NEED NETWORK TO LOOK UP ADDRESS", Toast.LENGTH_SHORT).show()
                    } else {
                        // The flag is set before the coroutine starts so the overlay shows loading
                        // at once. The state holder is passed into lobbyScreenAddressLookup.
                        addressLoading = true
                        scope.launch {
                            lobbyScreenAddressLookup(
                                postalCode, street, city,
                                context, eventMapCenterState, scope, mapDownloadingState, pendingDownloadState,
                                waitingForNetworkState, mapDownloadPctState, store, state, mapOfflineReadyState,
                                takeawayOpenState, addressLoadingState
                            )
                        }
                    }
                },
                onDownload = {
                    if (mapOfflineReady) {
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
                            onEnableLocation()
                        }
                    }
                }
            )
        }

        // The expanded map appears only in the state where the split layout would otherwise show
        // it. zIndex 30 draws it above the lobby content.
        if (mapExpanded && mapCacheChecked && !takeawayOpen) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(30f)
                    .background(Color.Black.copy(alpha = 0.78f))
            ) {
                // A full-size clickable backdrop: tapping it collapses the map back into the split
                // layout.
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
                    // true marks the expanded call site, which the map's expand toggle reads to
                    // decide that it should collapse.
                    lobbyMap(
                        true,
                        Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(18.dp))
                    )
                }
            }
        }

        // Always composed, and shown or hidden through open. usedColors lets the sheet see
        // which colours existing meetings already use.
        MeetingSetupSheet(
            open = meetingSheetOpen,
            meetings = meetings,
            usedColors = meetings.map { it.color },
            onClose = { meetingSheetOpen = false },
            onConfirm = { draft ->
                meetingSheetOpen = false
                placingDraft = draft
                Toast.makeText(context, "TAP THE MAP TO PLACE", Toast.LENGTH_SHORT).show()
            },
            onClearAll = { onCancelMeeting(null) },
            onClearOne = { onCancelMeeting(it) }
        )

        // Confirming always closes the dialog. The emergency is raised only if the user has a
        // position; otherwise a toast asks for location first.
        EmergencyConfirmDialog(
            active = emergencyConfirmOpen,
            onConfirm = {
                emergencyConfirmOpen = false
                if (state.myPosition == null) {
                    Toast.makeText(context, "ENABLE LOCATION FIRST", Toast.LENGTH_SHORT).show()
                } else {
                    onSetEmergency(true)
                }
            },
            onCancel = { emergencyConfirmOpen = false }
        )

        // The full emergency overlay shows while an emergency is active, the takeaway is closed
        // and the user has not hidden it. active is true only for the user who raised it.
        if (!takeawayOpen && emergencyActive && !emergencyOverlayHidden) {
            EmergencyOverlay(
                name = state.lobbyState?.emergencyName,
                active = emergencyIsMine,
                onDeactivate = { onSetEmergency(false) },
                onCall112 = {
                    runCatching {
                        // runCatching swallows any failure to start the dialer, so a missing dial
                        // activity does not crash the screen.
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
                    }
                },
                onFindPerson = {
                    val focused = onFocusEmergency()
                    if (!focused) {
                        // onFocusEmergency reports whether the emergency location could be
                        // focused. Only on success is the overlay hidden, the takeaway closed and
                        // the map expanded onto that location.
                        Toast.makeText(context, "LOCATION UNAVAILABLE", Toast.LENGTH_SHORT).show()
                    } else {
                        emergencyOverlayHidden = true
                        takeawayOpen = false
                        openMapExpand()
                    }
                }
            )
        }

        // Once the overlay is hidden to look at the map, this small top button brings it back
        // while the emergency lasts.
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

/**
 * Thin accessors over state holders. runMapDownload and finishMapDownload go through the map
 * downloading, percentage, pending, waiting, offline-ready and takeaway ones.
 */
private fun readPlacingDraft(state: MutableState<MeetingDraft>): MeetingDraft = state.value
private fun readMapExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writeMapExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readSheetExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writeSheetExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMapOverlay(state: MutableState<Boolean>): Boolean = state.value
private fun writeMapOverlay(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTakeawayOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeTakeawayOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMapCacheChecked(state: MutableState<Boolean>): Boolean = state.value
private fun writeMapCacheChecked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMapDownloading(state: MutableState<Boolean>): Boolean = state.value
private fun writeMapDownloading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMapDownloadPct(state: MutableIntState): Int = state.intValue
private fun writeMapDownloadPct(state: MutableIntState, value: Int) { state.intValue = value }

private fun readMapOfflineReady(state: MutableState<Boolean>): Boolean = state.value
private fun writeMapOfflineReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readWaitingForNetwork(state: MutableState<Boolean>): Boolean = state.value
private fun writeWaitingForNetwork(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAddressLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun writeAddressLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readEventMapCenter(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value
private fun readPendingDownload(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value
private fun writePendingDownload(state: MutableState<Pair<Double, Double>?>, value: Pair<Double, Double>?) { state.value = value }
private fun readEmergencyConfirmOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun writeEmergencyConfirmOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readEmergencyOverlayHidden(state: MutableState<Boolean>): Boolean = state.value
private fun writeEmergencyOverlayHidden(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun openMapExpand(
    mapExpanded: MutableState<Boolean>,
    sheetExpanded: MutableState<Boolean>,
    mapOverlay: MutableState<Boolean>
) {
    writeMapExpanded(mapExpanded, false)
    writeSheetExpanded(sheetExpanded, true)
    writeMapOverlay(mapOverlay, true)
}

private fun closeMapExpand(
    mapOverlay: MutableState<Boolean>,
    sheetExpanded: MutableState<Boolean>
) {
    writeMapOverlay(mapOverlay, false)
    writeSheetExpanded(sheetExpanded, false)
}

/**
 * The area is saved under the lobby code from the snapshot passed when the download began. The
 * lobby-code effect reads it back next time and skips the takeaway. The map is then marked ready
 * and the takeaway closed.
 */
private fun finishMapDownload(
    store: PreferencesStore,
    lobbyState: LobbyUiState,
    context: Context,
    mapOfflineReady: MutableState<Boolean>,
    takeawayOpen: MutableState<Boolean>,
    lat: Double,
    lng: Double
) {
    store.saveMapArea(lobbyState.lobbyCode, lat, lng)
    writeMapOfflineReady(mapOfflineReady, true)
    writeTakeawayOpen(takeawayOpen, false)
    Toast.makeText(context, "MAP SAVED FOR OFFLINE USE", Toast.LENGTH_SHORT).show()
}

/**
 * Starts or queues an offline map download around lat and lng, writing progress and outcome into
 * the screen's state holders.
 */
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
    // Only one download runs at a time. A request made while one is running is dropped, not
    // queued.
    if (readMapDownloading(mapDownloading)) return
    // Offline, the point is queued as pending and waiting is set, which starts LobbyScreen's
    // polling effect. silent hides the toast for retries that effect makes.
    if (!NetworkStatus.hasInternet(context)) {
        writePendingDownload(pendingDownload, lat to lng)
        writeWaitingForNetwork(waitingForNetwork, true)
        if (!silent) {
            Toast.makeText(
                context,
                "NO NETWORK — DOWNLOAD STARTS WHEN BACK ONLINE",
                Toast.LENGTH_SHORT
            ).show()
        }
        return
    }
    // Clearing waiting ends any polling loop, and clearing pending drops a queued point now that
    // this one is starting.
    writeWaitingForNetwork(waitingForNetwork, false)
    writePendingDownload(pendingDownload, null)
    // The flag and progress are set before the launch, so a second call in the same frame already
    // hits the guard above and the overlay shows 0 at once.
    writeMapDownloading(mapDownloading, true)
    writeMapDownloadPct(mapDownloadPct, 0)
    scope.launch {
        try {
            // Each progress report from the downloader is written straight into the percentage
            // state that the overlay displays.
            MapCacheDownloader.downloadArea(lat, lng, onProgress = { pct ->
                writeMapDownloadPct(mapDownloadPct, pct)
            })
            // Reached only if downloadArea returns without throwing, so the area is saved only for
            // a completed download.
            finishMapDownload(store, lobbyState, context, mapOfflineReady, takeawayOpen, lat, lng)
        } catch (_: Exception) {
            // A failure caused by going offline is queued to retry once the network is back
            if (!NetworkStatus.hasInternet(context)) {
                // A failure while offline is queued again like an offline start. A failure while
                // online only shows a toast and has to be retried by hand.
                writePendingDownload(pendingDownload, lat to lng)
                writeWaitingForNetwork(waitingForNetwork, true)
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
            // Runs on success and failure alike, so the overlay always leaves the downloading
            // state and its progress resets to 0.
            writeMapDownloading(mapDownloading, false)
            writeMapDownloadPct(mapDownloadPct, 0)
        }
    }
}

// Bordered card with centered text; shows an action button when a button label is given.
@Composable
private fun LocationCard(text: String, buttonLabel: String?, onButton: () -> Unit) {
    // clip is applied before border and background, so the faint fill follows the rounded 18dp
    // corners.
    Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp).padding(bottom = 16.dp).clip(RoundedCornerShape(18.dp)).border(1.dp, QualadorColors.line, RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.03f)).padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = QualadorColors.homeSub, style = QualadorType.label.copy(fontSize = 12.sp), textAlign = TextAlign.Center)
        // The button gets a fixed 52dp height inside the card.
        if (buttonLabel != null) { Spacer(Modifier.height(16.dp)); QualadorPrimaryButton(buttonLabel, onButton, Modifier.height(52.dp)) }
    }
}

/**
 * Delegates to LobbyCodes.generate and adds no logic of its own.
 */
fun generateLobbyCode(): String = LobbyCodes.generate()

@Composable
fun ContactScreen(onBack: () -> Unit, onSent: () -> Unit) {
    // Each field keeps its MutableState holder as well as the delegate so the holder itself can be
    // passed to submitContact, which can then read and write the fields outside this composable.
    // rememberSaveable keeps the values across configuration changes.
    val nameState = rememberSaveable { mutableStateOf("") }
    var name by nameState
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val messageState = rememberSaveable { mutableStateOf("") }
    var message by messageState
    // The read-only delegate marks that this screen never sets sending itself; only the holder
    // passed to submitContact can change it.
    val sendingState = rememberSaveable { mutableStateOf(false) }
    val sending by sendingState
    // Holds the validation or send error text. It is cleared when a valid submit starts, and shown
    // under the fields.
    val statusState = rememberSaveable { mutableStateOf<String?>(null) }
    val status by statusState
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QualadorColors.bg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        PanelBackNav(onBack = onBack)

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 34.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text("SUPPORT", color = QualadorColors.text, style = QualadorType.h2)
            Text(
                "Problems with the app? Send us a message — we reply to support@helpdesk.example.",
                color = QualadorColors.muted,
                style = QualadorType.muted,
                modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
            )

            QualadorTextField(value = name, onValueChange = { name = it }, label = "YOUR NAME")
            QualadorTextField(value = email, onValueChange = { email = it }, label = "YOUR EMAIL")
            QualadorTextArea(value = message, onValueChange = { message = it }, label = "MESSAGE")

            // The stored error is shown in uppercase in a red label.
            if (status != null) {
                Text(
                    status!!.uppercase(),
                    color = Color(0xFFFF8A8A),
                    style = QualadorType.label.copy(fontSize = 11.sp),
                    modifier = Modifier.padding(top = 12.dp),
                )
            }

            Spacer(Modifier.height(24.dp))
            // Disabled while sending, so no second submit starts until contactScreenSubmit clears
            // the flag. onBack is passed as onDone, so a successful send runs onSent and then
            // navigates back.
            QualadorPrimaryButton(
                text = if (sending) "SENDING…" else "SEND MESSAGE",
                enabled = !sending,
                onClick = {
                    submitContact(scope, nameState, emailState, messageState, statusState, sendingState, onSent, onBack)
                },
            )
            Spacer(Modifier.height(24.dp))
            QualadorHint("WE USUALLY REPLY WITHIN 24 HOURS.")
        }
    }
}

@Composable
fun JoinLobbyScreen(
    initialName: String = "",
    initialCode: String = "",
    error: String? = null,
    loading: Boolean = false,
    onBack: () -> Unit,
    onJoin: (name: String, code: String) -> Unit,
) {
    // Both fields start from the initial values and are saveable across configuration changes.
    var name by rememberSaveable { mutableStateOf(initialName) }
    var code by rememberSaveable { mutableStateOf(initialCode) }
    // Incoming non-blank values override what the user has typed.
    LaunchedEffect(initialCode) { if (initialCode.isNotBlank()) code = initialCode }
    // This mirrors the code effect for the name: a blank initial value leaves the typed name
    // alone.
    LaunchedEffect(initialName) { if (initialName.isNotBlank()) name = initialName }
    QualadorAtmosphere {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            PanelBackNav(onBack = onBack)
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 34.dp).padding(bottom = 36.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text("JOIN LOBBY", color = QualadorColors.text, style = QualadorType.h2)
                Text(
                    "Enter the lobby code to join your friends.",
                    color = QualadorColors.muted,
                    style = QualadorType.muted.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.15.sp, lineHeight = 23.sp),
                    modifier = Modifier.padding(top = 12.dp, bottom = 36.dp),
                )
                QualadorTextField(name, { name = it }, "YOUR NAME", maxLength = 18)
                // Every edit is normalized and then cut to 6 characters, so a longer paste keeps
                // only the first 6 after normalizing.
                QualadorTextField(
                    code,
                    { code = LobbyCodes.normalize(it).take(6) },
                    "LOBBY CODE",
                    maxLength = 6,
                )
                // The caller's error is shown in uppercase under the fields.
                if (error != null) {
                    Text(error.uppercase(), color = Color(0xFFFF6961), style = QualadorType.label.copy(fontSize = 11.sp),
                        modifier = Modifier.padding(top = 14.dp))
                }
                Spacer(Modifier.height(28.dp))
                // Both the name and the code must be non-blank while not loading. The trimmed
                // values go to onJoin.
                QualadorPrimaryButton(
                    if (loading) "JOINING…" else "JOIN LOBBY",
                    onClick = { onJoin(name.trim(), code.trim()) },
                    enabled = name.isNotBlank() && code.isNotBlank() && !loading,
                )
                Spacer(Modifier.height(22.dp))
                QualadorHint("ASK A FRIEND FOR THE LOBBY CODE.")
            }
        }
    }
}

/**
 * Sends the form through ContactApi and applies the Result it returns to the screen state.
 */
private suspend fun contactScreenSubmit(
    trimmedName: String,
    trimmedEmail: String,
    trimmedMessage: String,
    sending: MutableState<Boolean>,
    onSent: () -> Unit,
    onBack: () -> Unit,
    error: MutableState<String?>
) {
    val result = ContactApi.submit(trimmedName, trimmedEmail, trimmedMessage)
    // The flag is cleared before either branch, so the button is enabled again after success or
    // failure.
    sending.value = false
    if (result.isSuccess) {
        // onSent runs before onBack; on ContactScreen onBack is the navigation back.
        onSent()
        onBack()
    } else if (result.isFailure) {
        // On failure, the exception's message is shown, or the fixed fallback text if it has none.
        error.value = result.exceptionOrNull()?.message ?: "Could not send message."
    }
}

/**
 * Geocodes the typed address, then hands the point to runMapDownload. That function launches its
 * own coroutine, so this returns without waiting for the download.
 */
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
    try {
        val result = EventGeocoder.geocodeAddress(postalCode, street, city)
        // The address becomes the map center before the download, so coverage checks and any
        // network retry target it.
        eventMapCenter.value = Pair(result.lat, result.lng)
        val upper = result.label.uppercase()
        Toast.makeText(context, "DOWNLOADING MAP FOR $upper", Toast.LENGTH_SHORT).show()
        runMapDownload(context, scope, mapDownloading, pendingDownload, waitingForNetwork, mapDownloadPct, prefs, state, mapOfflineReady, takeawayOpen, result.lat, result.lng)
    } catch (_: Exception) {
        // Any exception in the lookup or the download setup shows this single toast.
        Toast.makeText(context, "ADDRESS NOT FOUND", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on both paths, so the overlay's finding-address state always ends.
        addressLoading.value = false
    }
}

// The map side of the lobby split layout.
@Composable
private fun lobbySplitLeftContent(
    lobbyMap: @Composable (Boolean, Modifier) -> Unit,
    mapExpanded: Boolean,
) {
    // While expanded, the movable map is composed in the overlay, so this side draws only a
    // map-coloured placeholder. That keeps one map instance.
    if (mapExpanded) {
        Box(modifier = Modifier.fillMaxSize().background(QualadorColors.MapBg))
    } else {
        lobbyMap(false, Modifier.fillMaxSize())
    }
}

// The panel side of the lobby split layout: the friend list.
@Composable
private fun lobbySplitRightContent(
    displayParticipants: List<Participant>,
    state: LobbyUiState,
    onFocusParticipant: (Participant) -> Unit,
    onToggleAlert: () -> Unit,
    emergencyActive: Boolean,
    onOpenEmergencyConfirm: () -> Unit,
) {
    // Only the plain alert user is passed here. The emergency user highlights only the map
    // markers.
    val alertUserId = state.lobbyState?.alertUserId
    // onOpenEmergencyConfirm only opens the confirm dialog; the alert itself is switched by
    // onToggleAlert.
    FriendList(displayParticipants, state.selectedParticipantId, alertUserId, onFocusParticipant, onToggleAlert, onOpenEmergencyConfirm, emergencyActive, Modifier.fillMaxSize())
}
