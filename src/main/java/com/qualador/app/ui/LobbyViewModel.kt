/*
 * Runs one lobby session from start to finish: it creates, joins or resumes a lobby, stores its
 * code, name and session id in preferences, and tracks the device's location. Tracking uses an
 * in-app tracker while the app is visible and hands off to a location service two seconds after
 * the whole process goes to the background. Each fix is throttled by publishPosition and then sent
 * both through LobbySyncCoordinator and to the server by syncServerPosition, which queues updates
 * while the sync tier is degraded or the network is missing. A five-second loop, plus push
 * callbacks from LobbyPostgresSync and LobbyStateSync, refreshes participants and lobby state; the
 * snapshots in the prev* fields turn changes into notifications. Everything reaches the UI through
 * one LobbyUiState flow, and startLobbySession and stopLobbySession must stay mirror images, since
 * both set and reset the same shared fields.
 */
package com.qualador.app.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.local.PreferencesStore
import com.qualador.app.data.model.DEFAULT_MEETING_COLOR
import com.qualador.app.data.model.LobbyStateRow
import com.qualador.app.data.model.LocationPayload
import com.qualador.app.data.model.MeetingDraft
import com.qualador.app.data.model.Participant
import com.qualador.app.data.model.UserPosition
import com.qualador.app.data.model.nextAvailableMeetingColor
import com.qualador.app.data.model.primaryMeetingTimer
import com.qualador.app.data.remote.SupabaseProvider
import com.qualador.app.location.LobbyLocationBridge
import com.qualador.app.location.LobbyLocationService
import com.qualador.app.location.LobbyServicePayload
import com.qualador.app.location.LocationTracker
import com.qualador.app.notifications.LobbyNotificationHelper
import com.qualador.app.sync.LobbyPostgresSync
import com.qualador.app.sync.LobbyRepository
import com.qualador.app.sync.LobbyStateRepository
import com.qualador.app.sync.LobbyStateSync
import com.qualador.app.sync.LobbySyncCoordinator
import com.qualador.app.sync.LobbySyncPolicy
import com.qualador.app.sync.LocationUpdateQueue
import com.qualador.app.sync.NetworkStatus
import com.qualador.app.sync.QueuedLocationUpdate
import com.qualador.app.sync.SyncTier
import com.qualador.app.sync.SyncTierMonitor
import com.qualador.app.sync.isNetSyncActive
import com.qualador.app.sync.syncModeLabel
import java.time.Instant
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every UI-visible change goes through _state.update, so the screen only observes state; the lobby
 * code in that state doubles as the "in a session" flag that most methods check first.
 */
class LobbyViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = PreferencesStore(application)
    private val repository = LobbyRepository()
    /**
     * Nulled by stopLobbySession and onCleared, so the next access through coordinator builds a
     * fresh LobbySyncCoordinator for the next session instead of reusing a stopped one.
     */
    private var syncCoordinator: LobbySyncCoordinator? = null
    /**
     * Any read of this property creates a coordinator if none exists, including the permission
     * checks further down.
     */
    private val coordinator: LobbySyncCoordinator
        get() = syncCoordinator ?: LobbySyncCoordinator(getApplication(), repository).also {
            syncCoordinator = it
        }

    /**
     * Empty between sessions; stopLobbySession resets it, and the server-side participant removal
     * is skipped while it is blank.
     */
    private var sessionId: String = ""
    private val foregroundTracker by lazy { LocationTracker(getApplication()) }
    private val locationQueue = LocationUpdateQueue()
    private val syncTierMonitor = SyncTierMonitor()
    /**
     * Zero forces a full connection check on the first sync-loop pass; after that a full check is
     * due only once four seconds have passed since the last one.
     */
    private var lastConnectionCheckMs = 0L
    private var syncLoopTick = 0
    /**
     * Zero lets the first LEAN-tier position reach the server at once; later writes wait
     * LobbySyncPolicy.LEAN_PERSIST_MS.
     */
    private var lastLeanPersistMs = 0L
    private val lobbyStateRepository = LobbyStateRepository()
    private var lobbyStateSync: LobbyStateSync? = null
    private var meetingTickerJob: Job? = null
    /**
     * Snapshots from the previous participant list and lobby-state row; the next update is
     * compared against them to decide which join, leave, alert, emergency or meeting notifications
     * to show.
     */
    private var prevParticipantIds: Set<String> = emptySet()
    private var prevAlertUserId: String? = null
    private var prevEmergencyUserId: String? = null
    private var prevMeetingAt: String? = null
    /**
     * While false, the first non-empty participant list and the first lobby-state row are only
     * recorded, so entering a lobby does not announce everyone already in it.
     */
    private var participantsBootstrapped = false
    private var lobbyStateBootstrapped = false

    private val _state = MutableStateFlow(LobbyUiState())
    val state: StateFlow<LobbyUiState> = _state.asStateFlow()

    /**
     * Read once at construction, while savedName re-reads preferences on every access.
     */
    val userId: String = prefs.userId
    val savedName: String get() = prefs.name

    private var postgresSync: LobbyPostgresSync? = null

    /**
     * When true, positions from the location service are accepted and published; when false,
     * handleServicePosition drops them, so the service and the in-app tracker never both feed
     * publishPosition.
     */
    private var usingBackgroundService = false
    /**
     * Delayed handoff and resume runnables are posted on the main looper; removeCallbacks on this
     * handler cancels any that are still pending.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lifecycleObserverRegistered = false

    /**
     * Attached to ProcessLifecycleOwner, so onStart and onStop fire for the app process as a whole
     * rather than for a single activity.
     */
    private val processLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            onAppForeground()
        }

        override fun onStop(owner: LifecycleOwner) {
            onAppBackground()
        }
    }

    /**
     * The flag stops a second addObserver on repeated session starts; if the call throws, the flag
     * stays false and the next session start tries again.
     */
    private fun ensureProcessLifecycleObserver() {
        if (lifecycleObserverRegistered) return
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
            lifecycleObserverRegistered = true
        } catch (e: Exception) {
        }
    }

    /**
     * The flag is cleared even when removal throws, so a later ensureProcessLifecycleObserver will
     * add the observer again.
     */
    private fun removeProcessLifecycleObserver() {
        if (!lifecycleObserverRegistered) return
        try {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(processLifecycleObserver)
        } catch (e: Exception) {
        }
        lifecycleObserverRegistered = false
    }

    private var syncJob: Job? = null
    private var lastPublishMs = 0L
    private var lastPublishedPosition: UserPosition? = null
    /**
     * Set only after claimSession succeeds; kick detection in refreshParticipants waits 12 seconds
     * past this moment, and zero disables it.
     */
    private var sessionClaimedAtMs = 0L
    /**
     * Counts consecutive polls that report this session as kicked; two in a row make
     * refreshParticipants leave the lobby, and any clean poll resets the count to zero.
     */
    private var kickStrikeCount = 0
    /**
     * Held by createLobby and joinLobby only, so two of those calls cannot start sessions at the
     * same time.
     */
    private val sessionMutex = Mutex()

    /**
     * Tries up to five generated codes. An attempt succeeds only when the create call returns true
     * and a follow-up existence check confirms the lobby, and the session then starts under that
     * code. If all five attempts fail, or no backend is configured, it returns false.
     */
    suspend fun createLobby(name: String): Boolean {
        return sessionMutex.withLock {
            if (!SupabaseProvider.isConfigured()) return@withLock false
            // A blank argument falls back to the saved name, and then to "YOU"; for example, " ana
            // " becomes "ANA".
            val trimmedName = name.trim().ifBlank { prefs.name }.trim().uppercase().ifBlank { "YOU" }
            repeat(5) {
                val code = LobbyCodes.generate()
                if (repository.createLobby(code, userId) && repository.lobbyExists(code) == true) {
                    return@withLock beginLobbySession(code, trimmedName)
                }
            }
            false
        }
    }

    /**
     * Fails unless the normalized code is non-blank and lobbyExists returns exactly true; a null
     * answer counts as "not found". The lobby is touched before the session starts.
     */
    suspend fun joinLobby(code: String, name: String): Boolean {
        return sessionMutex.withLock {
            if (!SupabaseProvider.isConfigured()) return@withLock false
            val normalized = LobbyCodes.normalize(code)
            if (normalized.isBlank()) return@withLock false
            if (repository.lobbyExists(normalized) != true) return@withLock false
            val trimmedName = name.trim().ifBlank { prefs.name }.trim().uppercase().ifBlank { "YOU" }
            repository.touchLobby(normalized)
            beginLobbySession(normalized, trimmedName)
        }
    }

    /**
     * One-shot flag: beginLobbySession sets it, so the next shouldValidateLobbyOnEnter call
     * answers false and clears it, rather than checking a lobby that was just entered.
     */
    private var skipLobbyValidation = false

    /** True when the saved lobby no longer exists on the server. */
    suspend fun shouldValidateLobbyOnEnter(): Boolean {
        if (skipLobbyValidation) {
            skipLobbyValidation = false
            return false
        }
        val saved = prefs.lobbyCode
        if (saved.isBlank() || !SupabaseProvider.isConfigured()) return false
        // Only a definite false from the server reports the lobby as gone; a null answer leaves
        // the saved lobby alone.
        return repository.lobbyExists(saved) == false
    }

    /**
     * Returns true without doing anything if a session is already running. Otherwise it needs the
     * alive flag plus a saved code and name, and it reuses the saved session id, so the session
     * keeps its identity across a restart.
     */
    fun resumeSavedLobbyIfAny(): Boolean {
        if (_state.value.lobbyCode.isNotBlank()) return true
        if (!prefs.isLobbyAlive) return false
        val saved = prefs.lobbyCode
        val savedName = prefs.name.trim()
        if (saved.isBlank() || savedName.isBlank()) return false
        val resumedSessionId = prefs.sessionId.trim().takeIf { it.isNotBlank() }
        return beginLobbySession(saved, savedName, resumedSessionId)
    }

    /**
     * The skip flag is set before startLobbySession runs, and any exception thrown while starting
     * turns into a false result instead of reaching the caller.
     */
    private fun beginLobbySession(code: String, trimmedName: String, reuseSessionId: String? = null): Boolean {
        return try {
            skipLobbyValidation = true
            startLobbySession(code, trimmedName, reuseSessionId)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Order matters here: prefs and state are written first, then the observers and location are
     * set up, then the claim, the coordinator and both push syncs start, and the ticker, first
     * refresh and sync loop come last. Each later step reads the lobby code from state and guards
     * on it.
     */
    private fun startLobbySession(code: String, trimmedName: String, reuseSessionId: String? = null) {
        val normalized = LobbyCodes.normalize(code)
        // Re-entering the same lobby only refreshes the name and clears errors, without restarting
        // anything; a different lobby first stops the old session but keeps prefs, since they are
        // overwritten just below.
        if (_state.value.lobbyCode.isNotBlank()) {
            if (_state.value.lobbyCode == normalized) {
                _state.update { it.copy(userName = trimmedName, locationError = null, kickedAlert = false) }
                return
            }
            stopLobbySession(clearPrefs = false, kicked = false)
        }
        // A blank or missing reuse id gets a fresh random UUID.
        sessionId = reuseSessionId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()

        // Persisted before any network call, so resumeSavedLobbyIfAny can recover the session even
        // if a later step fails.
        prefs.name = trimmedName
        prefs.lobbyCode = normalized
        prefs.sessionId = sessionId
        prefs.isLobbyAlive = true
        // Resets the tier, throttle clocks and offline queue, so updates queued for the previous
        // lobby are never flushed into this one.
        syncTierMonitor.reset()
        lastLeanPersistMs = 0L
        syncLoopTick = 0
        lastConnectionCheckMs = 0L
        locationQueue.clear()
        _state.update {
            it.copy(
                lobbyCode = normalized,
                userName = trimmedName,
                locationError = null,
                kickedAlert = false
            )
        }

        ensureProcessLifecycleObserver()
        // Positions produced by the location service come back through this bridge callback.
        LobbyLocationBridge.onPosition = { payload -> handleServicePosition(payload) }

        // Without permission, location stays off until onRuntimePermissionsGranted or
        // enableLocation is called later.
        if (hasLocationPermission()) {
            enableLocation()
        }

        // Claim this session's presence in the lobby.
        viewModelScope.launch {
            // Runs asynchronously; if the claim fails, sessionClaimedAtMs stays zero and this
            // device is never judged kicked.
            val claimed = repository.claimSession(normalized, userId, trimmedName, sessionId)
            if (claimed) {
                sessionClaimedAtMs = System.currentTimeMillis()
            }
        }

        try {
            // The normalized code is captured in the callback, so remote payloads are merged under
            // the lobby this session started with.
            coordinator.start(
                scope = viewModelScope,
                lobbyCode = normalized,
                userId = userId,
                userName = trimmedName,
                onRemoteLocation = { payload -> ingestRemoteLocation(payload, normalized) }
            )
        } catch (e: Exception) {
        }

        viewModelScope.launch {
            // Waits two seconds after session start before making sure BLE is active; failures are
            // ignored.
            delay(2_000L)
            try {
                coordinator.ensureBleActive()
            } catch (e: Exception) {
            }
        }

        try {
            postgresSync?.stop()
            // Any previous instance is stopped first; every change this sync reports triggers a
            // full participant refresh.
            postgresSync = LobbyPostgresSync(normalized) { refreshParticipants() }.also {
                it.start(viewModelScope)
            }
        } catch (e: Exception) {
            postgresSync = null
        }

        try {
            lobbyStateSync?.stop()
            // Rows pushed by this sync go through the same handleLobbyStateUpdate path as the
            // polled and post-action fetches.
            lobbyStateSync = LobbyStateSync(normalized) { row -> handleLobbyStateUpdate(row) }.also {
                it.start(viewModelScope)
            }
        } catch (e: Exception) {
            lobbyStateSync = null
        }
        startMeetingTicker()

        refreshParticipants()
        startSyncLoop()
    }

    /**
     * Unlike switching lobbies, leaving clears saved prefs and resets the whole UI state;
     * kicked=true makes the fresh state carry kickedAlert.
     */
    fun leaveLobby(kicked: Boolean = false) {
        stopLobbySession(clearPrefs = true, kicked = kicked)
    }

    /**
     * Tears down in roughly the reverse order of startLobbySession. With clearPrefs false, the UI
     * state still shows the old lobby until the caller overwrites it.
     */
    private fun stopLobbySession(clearPrefs: Boolean, kicked: Boolean) {
        // Pending handoff or resume runnables are cancelled, so a delayed one cannot start
        // tracking after the session has ended.
        mainHandler.removeCallbacks(backgroundHandoffRunnable)
        mainHandler.removeCallbacks(foregroundResumeRunnable)

        // Code and session are captured before sessionId is cleared, because the removal launched
        // below runs later and needs the old values.
        val code = _state.value.lobbyCode
        val session = sessionId

        syncJob?.cancel()
        syncJob = null
        postgresSync?.stop()
        postgresSync = null
        lobbyStateSync?.stop()
        lobbyStateSync = null
        // Cleared so the next session's first participant list and lobby-state row bootstrap
        // silently again.
        prevParticipantIds = emptySet()
        prevAlertUserId = null
        prevEmergencyUserId = null
        prevMeetingAt = null
        participantsBootstrapped = false
        lobbyStateBootstrapped = false
        LobbyNotificationHelper.clearEmergency(getApplication())

        LobbyLocationService.stop(getApplication())
        foregroundTracker.stop()
        usingBackgroundService = false
        LobbyLocationBridge.onPosition = null

        syncCoordinator?.stop()
        syncCoordinator = null
        removeProcessLifecycleObserver()
        locationQueue.clear()

        // Server removal needs both the code and the session id; it runs in the background and its
        // errors are ignored.
        if (code.isNotBlank() && session.isNotBlank()) {
            viewModelScope.launch {
                try {
                    repository.removeParticipant(code, userId, session)
                } catch (e: Exception) {
                }
            }
        }

        sessionId = ""
        sessionClaimedAtMs = 0L
        kickStrikeCount = 0
        lastPublishMs = 0L
        lastPublishedPosition = null

        if (clearPrefs) {
            prefs.clearLobby()
            _state.value = LobbyUiState(kickedAlert = kicked)
        }
    }

    /** Call when runtime permissions are granted. */
    fun onRuntimePermissionsGranted(locationGranted: Boolean) {
        // The BLE mesh is started whether or not location was granted.
        if (locationGranted) enableLocation()
        activateBleMesh()
    }

    /** Called when Nearby Devices permission is granted. */
    fun onBlePermissionsGranted() {
        activateBleMesh()
    }

    /** Starts the BLE mesh after a short delay. */
    fun activateBleMesh() {
        // The 400 ms delay gives the just-granted permissions a moment before BLE is started;
        // failures are ignored.
        viewModelScope.launch {
            delay(400)
            try {
                coordinator.ensureBleActive()
            } catch (e: Exception) {
            }
        }
    }

    /** True when nearby-device runtime permissions are missing. */
    fun needsBlePermissions(): Boolean =
        try {
            !coordinator.hasBlePermissions()
        } catch (e: Exception) {
            false
        }

    /** True when Bluetooth is off. */
    fun needsBluetoothEnable(): Boolean =
        try {
            !coordinator.isBluetoothEnabled()
        } catch (e: Exception) {
            false
        }

    /**
     * The disabled flag is persisted as well as shown, together with a fixed error message.
     */
    fun onLocationPermissionDenied() {
        prefs.isLocationEnabled = false
        _state.update {
            it.copy(locationEnabled = false, locationError = "LOCATION ACCESS DENIED")
        }
    }

    /**
     * Does nothing outside a lobby. There are three outcomes: permission is missing, the system
     * location setting is off (both leave location disabled with an error), or in-app tracking
     * starts.
     */
    fun enableLocation() {
        if (_state.value.lobbyCode.isBlank()) return
        if (!hasLocationPermission()) {
            onLocationPermissionDenied()
            return
        }
        if (!foregroundTracker.isLocationEnabled()) {
            prefs.isLocationEnabled = false
            _state.update {
                it.copy(locationEnabled = false, locationError = "TURN ON LOCATION IN ANDROID SETTINGS")
            }
            return
        }
        prefs.isLocationEnabled = true

        // Always track in-app while in the foreground.
        usingBackgroundService = false
        startInAppLocationTracking()
    }

    /**
     * If the tracker is already running, only the flags are restored; otherwise it is stopped and
     * started again, so exactly one set of callbacks is live. Each fix updates state, remembers
     * the position as the fallback and publishes it.
     */
    private fun startInAppLocationTracking() {
        try {
            if (foregroundTracker.isRunning()) {
                _state.update { it.copy(locationEnabled = true, locationError = null) }
                return
            }
            foregroundTracker.stop()
            foregroundTracker.start(
                onPosition = { position ->
                    _state.update {
                        it.copy(myPosition = position, locationEnabled = true, locationError = null)
                    }
                    lastKnownPosition = position
                    publishPosition(position)
                },
                onTimeout = {
                    _state.update {
                        // A timeout shows an error only if no fix has arrived yet; once a position
                        // exists, the timeout is ignored.
                        if (it.myPosition == null) it.copy(locationError = "LOCATION TIMED OUT — TRY AGAIN")
                        else it
                    }
                }
            )
            _state.update { it.copy(locationEnabled = true, locationError = null) }
        } catch (e: SecurityException) {
            onLocationPermissionDenied()
        } catch (e: Exception) {
        }
    }

    /**
     * Both pending runnables are cancelled first, so a quick background and foreground switch
     * undoes the handoff. The service keeps running until the resume runnable fires 2.4 s later,
     * and only when the tracker is not already running.
     */
    private fun onAppForeground() {
        mainHandler.removeCallbacks(backgroundHandoffRunnable)
        mainHandler.removeCallbacks(foregroundResumeRunnable)
        if (_state.value.lobbyCode.isBlank()) return
        if (hasLocationPermission() && !_state.value.locationEnabled) {
            enableLocation()
        }
        if (!_state.value.locationEnabled) return
        if (foregroundTracker.isRunning()) return
        mainHandler.postDelayed(foregroundResumeRunnable, FOREGROUND_RESUME_DELAY_MS)
    }

    /**
     * Both runnables are cancelled before anything is posted, so rapid switches leave only the
     * latest transition pending.
     */
    private fun onAppBackground() {
        mainHandler.removeCallbacks(foregroundResumeRunnable)
        mainHandler.removeCallbacks(backgroundHandoffRunnable)
        // In a lobby with location on, the foreground service takes over tracking after 2 s.
        if (_state.value.lobbyCode.isBlank() || !_state.value.locationEnabled) return
        mainHandler.postDelayed(backgroundHandoffRunnable, BACKGROUND_HANDOFF_DELAY_MS)
    }

    /**
     * Checks state again because it runs after a delay. It stops the service and clears
     * usingBackgroundService first, so late service positions are dropped, and only then restarts
     * in-app tracking if permission remains.
     */
    private fun runForegroundLocationResume() {
        if (_state.value.lobbyCode.isBlank() || !_state.value.locationEnabled) return
        try {
            runCatching { LobbyLocationService.stop(getApplication()) }
            usingBackgroundService = false
            if (!hasLocationPermission()) return
            if (foregroundTracker.isRunning()) return
            startInAppLocationTracking()
        } catch (e: Exception) {
        }
    }

    /**
     * Kept as fixed instances so removeCallbacks can match and cancel exactly these posts.
     */
    private val backgroundHandoffRunnable = Runnable { runBackgroundLocationHandoff() }
    private val foregroundResumeRunnable = Runnable { runForegroundLocationResume() }

    /**
     * Ignored unless the background handoff is active; payloads without a position are dropped.
     * Accepted fixes take the same state, fallback and publish path as in-app fixes.
     */
    private fun handleServicePosition(payload: LobbyServicePayload) {
        if (!usingBackgroundService) return
        val position = payload.position ?: return
        lastKnownPosition = position
        _state.update { it.copy(myPosition = position, locationEnabled = true, locationError = null) }
        publishPosition(position)
    }

    fun recenterMap() {
        // The UI reacts to each change of the token, so recentering works even when the position
        // has not moved; with no fix yet, it also tries to start location.
        _state.update { it.copy(recenterMapToken = it.recenterMapToken + 1) }
        if (_state.value.myPosition == null) enableLocation()
    }

    /**
     * Participants without both coordinates are ignored. Bumping the token lets the map refocus
     * even on the same point twice.
     */
    fun focusOnParticipant(participant: Participant) {
        val lat = participant.lat ?: return
        val lng = participant.lng ?: return
        _state.update {
            it.copy(
                mapFocusLat = lat,
                mapFocusLng = lng,
                mapFocusToken = it.mapFocusToken + 1,
                selectedParticipantId = participant.id
            )
        }
    }

    /**
     * Coordinates stored on the lobby state win, with the participant's last location as the
     * fallback. It returns false when neither gives both values, and it keeps the current
     * selection when no emergency user id is set.
     */
    fun focusEmergencyPerson(): Boolean {
        val emergency = _state.value.lobbyState ?: return false
        val emergencyId = emergency.emergencyUserId
        val participant = emergencyId?.let { id -> _state.value.participants.find { it.id == id } }
        val lat = emergency.emergencyLat ?: participant?.lat
        val lng = emergency.emergencyLng ?: participant?.lng
        if (lat == null || lng == null) return false
        _state.update {
            it.copy(
                mapFocusLat = lat,
                mapFocusLng = lng,
                mapFocusToken = it.mapFocusToken + 1,
                selectedParticipantId = emergencyId ?: it.selectedParticipantId
            )
        }
        return true
    }

    /**
     * Fallback for toggleAlert when state has no position.
     */
    private var lastKnownPosition: UserPosition? = null

    /**
     * This device's own echoed payloads are dropped. Others are merged into the repository cache
     * under the given lobby and registered as peers, and the participant list is then rebuilt from
     * the cache.
     */
    private fun ingestRemoteLocation(payload: LocationPayload, lobbyCode: String) {
        if (payload.userId == userId) return
        viewModelScope.launch {
            repository.mergeRemote(payload, lobbyCode)
            coordinator.registerPeer(payload.userId, payload.name)
            applyParticipantsFromCache()
        }
    }

    /**
     * Builds the participant list from cached rows and the current own position, without a network
     * call.
     */
    private fun applyParticipantsFromCache() {
        val lobbyCode = _state.value.lobbyCode
        if (lobbyCode.isBlank()) return
        val participants = repository.toParticipants(
            rows = repository.cachedRows(),
            userId = userId,
            myPosition = _state.value.myPosition
        )
        // Called before the state update, because leave notifications read names from the list
        // still in state.
        detectJoinLeave(participants)
        _state.update { it.copy(participants = participants) }
    }

    /**
     * Own id is left out of the comparison. Example: previous ids {a, b} and current participants
     * {b, c} give "c JOINED" and "a LEFT". An empty list before bootstrap is ignored, so an empty
     * first poll does not record "nobody here".
     */
    private fun detectJoinLeave(participants: List<Participant>) {
        val currentIds = participants.filter { it.id != userId }.map { it.id }.toSet()
        if (!participantsBootstrapped) {
            if (participants.isNotEmpty()) {
                prevParticipantIds = currentIds
                participantsBootstrapped = true
            }
            return
        }
        val app = getApplication<Application>()
        participants.forEach { p ->
            if (!p.isYou && p.id !in prevParticipantIds) {
                LobbyNotificationHelper.show(app, "QUALADOR.", "${p.name} JOINED THE LOBBY")
            }
        }
        prevParticipantIds.forEach { id ->
            if (id !in currentIds) {
                // The leaver is no longer in the new list, so the name comes from the list still
                // in state, falling back to "SOMEONE".
                val name = _state.value.participants.find { it.id == id }?.name ?: "SOMEONE"
                LobbyNotificationHelper.show(app, "QUALADOR.", "$name LEFT THE LOBBY")
            }
        }
        prevParticipantIds = currentIds
    }

    /**
     * A null row sets every next value to null, so an active emergency is cleared and no new
     * notifications fire. The first row only records values, but it still starts vibration if an
     * emergency is already active on entry.
     */
    private fun handleLobbyStateUpdate(state: LobbyStateRow?) {
        val nextAlert = state?.alertUserId
        val nextEmergency = state?.emergencyUserId
        val nextMeetingAt = state?.meetingAt

        if (!lobbyStateBootstrapped) {
            prevAlertUserId = nextAlert
            prevEmergencyUserId = nextEmergency
            prevMeetingAt = nextMeetingAt
            lobbyStateBootstrapped = true
            _state.update {
                it.copy(
                    lobbyState = state,
                    meetingRemainingMs = meetingRemainingMs(state)
                )
            }
            if (nextEmergency != null) {
                LobbyNotificationHelper.startContinuousEmergencyVibration(getApplication())
            }
            return
        }

        val app = getApplication<Application>()
        // Notifies only for an alert by someone else that differs from the last seen alert user.
        if (nextAlert != null && nextAlert != userId && nextAlert != prevAlertUserId) {
            val name = state?.alertName ?: "SOMEONE"
            LobbyNotificationHelper.show(app, "QUALADOR.", "$name ACTIVATED ALERT")
        }
        prevAlertUserId = nextAlert

        // A change to a different emergency user notifies again; the transition to no emergency
        // clears the emergency notification.
        if (nextEmergency != null && nextEmergency != prevEmergencyUserId) {
            val name = state?.emergencyName ?: "SOMEONE"
            LobbyNotificationHelper.showEmergency(app, "QUALADOR. EMERGENCY", "$name ACTIVATED EMERGENCY MODE")
        } else if (nextEmergency == null && prevEmergencyUserId != null) {
            LobbyNotificationHelper.clearEmergency(app)
        }
        prevEmergencyUserId = nextEmergency

        // Any change of the meeting time not set by this user notifies, including moves of an
        // existing meeting.
        if (nextMeetingAt != null && nextMeetingAt != prevMeetingAt && state?.meetingSetBy != userId) {
            val name = state?.meetingSetByName ?: "SOMEONE"
            LobbyNotificationHelper.show(app, "QUALADOR.", "$name SET A MEETING POINT")
        }
        prevMeetingAt = nextMeetingAt

        _state.update {
            it.copy(
                lobbyState = state,
                meetingRemainingMs = meetingRemainingMs(state)
            )
        }
    }

    /** Milliseconds until the primary meeting timer (or the legacy meeting time), never negative. */
    private fun meetingRemainingMs(state: LobbyStateRow?): Long? {
        // The primary timer from the meetings list wins over the single meeting time, and a value
        // that fails to parse as an ISO instant gives null. Example: a target ten seconds in the
        // past yields 0, not -10000.
        val at = primaryMeetingTimer(state?.meetings.orEmpty())?.at ?: state?.meetingAt ?: return null
        val target = runCatching { Instant.parse(at).toEpochMilli() }.getOrNull() ?: return null
        return (target - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    /**
     * Recomputes the countdown once a second from whatever lobby state is current, so it keeps
     * running between server updates; a restart cancels the previous ticker.
     */
    private fun startMeetingTicker() {
        meetingTickerJob?.cancel()
        meetingTickerJob = viewModelScope.launch {
            while (isActive) {
                val s = _state.value
                _state.update {
                    it.copy(meetingRemainingMs = meetingRemainingMs(s.lobbyState))
                }
                delay(1000)
            }
        }
    }

    // ─── Lobby actions ─────────────────────────────────────────────────────

    fun toggleAlert() {
        val s = _state.value
        // Needs some position, live or last known; without one the tap does nothing.
        val pos = s.myPosition ?: lastKnownPosition ?: return
        // Acts as a toggle: if the current alert is this user's own, it turns off; otherwise it
        // turns on, replacing anyone else's.
        val active = s.lobbyState?.alertUserId != userId
        viewModelScope.launch {
            val ok = lobbyStateRepository.setAlert(
                lobbyCode = s.lobbyCode,
                userId = userId,
                userName = s.userName,
                lat = pos.lat,
                lng = pos.lng,
                active = active
            )
            if (ok) {
                // After a successful write, the row is fetched again so state and notifications
                // update without waiting for the sync loop.
                handleLobbyStateUpdate(lobbyStateRepository.fetch(s.lobbyCode))
            }
        }
    }

    fun setEmergency(active: Boolean) {
        val s = _state.value
        // Only the user who raised the emergency may clear it; activation is allowed even without
        // a position, sending null coordinates.
        if (!active && s.lobbyState?.emergencyUserId != userId) return
        viewModelScope.launch {
            val ok = lobbyStateRepository.setEmergency(
                lobbyCode = s.lobbyCode,
                userId = userId,
                userName = s.userName,
                lat = s.myPosition?.lat,
                lng = s.myPosition?.lng,
                active = active
            )
            if (ok && active) {
                LobbyNotificationHelper.startContinuousEmergencyVibration(getApplication())
            }
            if (ok && !active) {
                LobbyNotificationHelper.clearEmergency(getApplication())
            }
            if (ok) {
                handleLobbyStateUpdate(lobbyStateRepository.fetch(s.lobbyCode))
            }
        }
    }

    fun scheduleMeeting(minutes: Int) {
        // Picks the first color not already used by an existing meeting, or the default when the
        // helper finds none.
        val used = _state.value.lobbyState?.meetings?.map { it.color }.orEmpty()
        val color = nextAvailableMeetingColor(used) ?: DEFAULT_MEETING_COLOR
        placeMeeting(
            MeetingDraft("Meeting point", durationMinutes = minutes, alarm = false, color = color),
            lat = _state.value.myPosition?.lat,
            lng = _state.value.myPosition?.lng
        )
    }

    fun placeMeeting(draft: MeetingDraft, lat: Double?, lng: Double?) {
        val s = _state.value
        // Explicit coordinates win over the own position; if either coordinate cannot be resolved,
        // nothing is placed.
        val pointLat = lat ?: s.myPosition?.lat ?: return
        val pointLng = lng ?: s.myPosition?.lng ?: return
        viewModelScope.launch {
            try {
                val point = lobbyStateRepository.addMeeting(
                    lobbyCode = s.lobbyCode,
                    userId = userId,
                    userName = s.userName,
                    lat = pointLat,
                    lng = pointLng,
                    draft = draft
                ) ?: return@launch
                runCatching {
                    LobbyNotificationHelper.show(
                        getApplication(),
                        "QUALADOR.",
                        "MEETING POINT SET",
                    )
                }
                // An alarm is scheduled only for an alarm meeting with a positive duration and a
                // time that parses, using that time as the trigger moment.
                if (point.alarm && point.durationMin > 0 && point.at != null) {
                    val triggerAt = runCatching { Instant.parse(point.at).toEpochMilli() }.getOrNull()
                    if (triggerAt != null) {
                        runCatching {
                            LobbyNotificationHelper.scheduleMeetingAlarm(
                                getApplication(),
                                point.id,
                                point.label,
                                triggerAt
                            )
                        }
                    }
                }
                handleLobbyStateUpdate(lobbyStateRepository.fetch(s.lobbyCode))
            } catch (e: Exception) {
            }
        }
    }

    fun cancelMeeting(meetingId: String? = null) {
        val lobbyCode = _state.value.lobbyCode
        if (lobbyCode.isBlank()) return
        viewModelScope.launch {
            // The meetings are captured before clearing, so a clear-all can still cancel each
            // meeting's alarm by id; a null meetingId clears every meeting.
            val toCancel = _state.value.lobbyState?.meetings.orEmpty()
            if (lobbyStateRepository.clearMeeting(lobbyCode, meetingId)) {
                if (meetingId != null) {
                    LobbyNotificationHelper.cancelMeetingAlarm(getApplication(), meetingId)
                } else {
                    toCancel.forEach { LobbyNotificationHelper.cancelMeetingAlarm(getApplication(), it.id) }
                }
                handleLobbyStateUpdate(lobbyStateRepository.fetch(lobbyCode))
            }
        }
    }

    /**
     * The first fix always publishes. After that, a fix publishes if 1.2 s have passed, if it
     * moved at least 1.5 m, or if its accuracy value dropped by more than 0.5. Example: last
     * accuracy 10.0 with new 9.4 publishes, while 9.6 does not.
     */
    private fun publishPosition(position: UserPosition) {
        val s = _state.value
        if (s.lobbyCode.isBlank()) return
        val now = System.currentTimeMillis()
        val last = lastPublishedPosition
        val movedEnough = last == null || distanceMeters(
            last.lat, last.lng, position.lat, position.lng
        ) >= MIN_POSITION_PUBLISH_METERS
        val accuracyImproved = last != null && position.accuracy + 0.5 < last.accuracy
        val tickElapsed = now - lastPublishMs >= MIN_POSITION_PUBLISH_MS
        if (last != null && !tickElapsed && !movedEnough && !accuracyImproved) return
        lastPublishMs = now
        lastPublishedPosition = position

        val payload = LocationPayload(
            userId = userId,
            name = s.userName,
            lat = position.lat,
            lng = position.lng,
            accuracy = position.accuracy,
            timestamp = position.timestamp
        )
        try {
            // The coordinator publish and the server write run separately, so a failed server
            // write does not block the coordinator path.
            coordinator.publish(viewModelScope, payload)
        } catch (e: Exception) {
        }
        viewModelScope.launch {
            try {
                syncServerPosition(s.lobbyCode, s.userName, position)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Haversine great-circle distance in meters, using a mean Earth radius. Example: 0.00001° of
     * latitude gives about 1.11 m, just under the 1.5 m publish threshold.
     */
    private fun distanceMeters(
        lat1: Double, lng1: Double,
        lat2: Double, lng2: Double
    ): Double {
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2).let { it * it }
        return earthRadius * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Server persist only — BLE/online publish handled by LobbySyncCoordinator. */
    private suspend fun syncServerPosition(lobbyCode: String, userName: String, position: UserPosition) {
        // With no backend configured, the UI shows BLE_ONLY and nothing is queued.
        if (!SupabaseProvider.isConfigured()) {
            applySyncState(SyncTier.BLE_ONLY)
            return
        }
        val app = getApplication<Application>()
        // Offline positions are queued for a later flush and the UI switches to BLE_ONLY.
        if (!NetworkStatus.hasInternet(app)) {
            syncTierMonitor.onNoNetwork()
            locationQueue.enqueue(
                QueuedLocationUpdate(lobbyCode, userId, userName, position)
            )
            applySyncState(SyncTier.BLE_ONLY)
            return
        }
        syncTierMonitor.onNetworkAvailable()
        when (syncTierMonitor.tier) {
            // A failed write reports a server failure, which may lower the tier, and queues the
            // position; a success flushes the queue and refreshes participants.
            SyncTier.FULL -> {
                val ok = repository.upsertLocation(lobbyCode, userId, userName, position, sessionId)
                if (!ok) {
                    syncTierMonitor.onServerFailure()
                    locationQueue.enqueue(
                        QueuedLocationUpdate(lobbyCode, userId, userName, position)
                    )
                    applySyncState(syncTierMonitor.tier)
                } else {
                    syncTierMonitor.onServerSuccess()
                    locationQueue.flush(repository, sessionId)
                    applySyncState(SyncTier.FULL)
                    refreshParticipants()
                }
            }
            // Writes at most once per LEAN_PERSIST_MS; positions in between are dropped rather
            // than queued. A failed write here queues the position without reporting a server
            // failure.
            SyncTier.LEAN -> {
                val now = System.currentTimeMillis()
                if (now - lastLeanPersistMs >= LobbySyncPolicy.LEAN_PERSIST_MS) {
                    lastLeanPersistMs = now
                    val ok = repository.upsertLocation(lobbyCode, userId, userName, position, sessionId)
                    if (!ok) {
                        locationQueue.enqueue(
                            QueuedLocationUpdate(lobbyCode, userId, userName, position)
                        )
                    } else {
                        syncTierMonitor.onServerSuccess()
                        locationQueue.flush(repository, sessionId)
                        refreshParticipants()
                    }
                }
                applySyncState(SyncTier.LEAN)
            }
            // In this tier every position is queued, waiting for the network to return.
            SyncTier.BLE_ONLY -> {
                locationQueue.enqueue(
                    QueuedLocationUpdate(lobbyCode, userId, userName, position)
                )
                applySyncState(SyncTier.BLE_ONLY)
            }
        }
    }

    /**
     * The queue size is read here too, so every tier change also refreshes the pending-update
     * count shown to the user.
     */
    private fun applySyncState(tier: SyncTier) {
        _state.update {
            it.copy(
                isNetSyncActive = isNetSyncActive(tier),
                syncModeLabel = syncModeLabel(tier),
                queuedUpdateCount = locationQueue.size()
            )
        }
    }

    /**
     * Every five seconds, it polls participants and lobby state. It then runs either a quick queue
     * retry, when a full check ran less than four seconds ago and the tier is degraded but
     * internet is back, or a full connection check. Any exception skips the rest of that pass, not
     * the loop.
     */
    private fun startSyncLoop() {
        syncJob?.cancel()
        syncJob = viewModelScope.launch {
            while (isActive) {
                try {
                    refreshParticipants()
                    val code = _state.value.lobbyCode
                    if (code.isNotBlank()) {
                        val row = lobbyStateRepository.fetch(code)
                        handleLobbyStateUpdate(row)
                    }

                    val now = System.currentTimeMillis()
                    if (now - lastConnectionCheckMs < 4_000L) {
                        // Between full checks, retry the queue as soon as the network returns.
                        val tier = syncTierMonitor.tier
                        if ((tier == SyncTier.LEAN || tier == SyncTier.BLE_ONLY) &&
                            NetworkStatus.hasInternet(getApplication())
                        ) {
                            syncTierMonitor.onNetworkAvailable()
                            val flushed = locationQueue.flush(repository, sessionId)
                            if (flushed > 0) {
                                syncTierMonitor.onServerSuccess()
                                refreshParticipants()
                            }
                            applySyncState(syncTierMonitor.tier)
                        }
                    } else {
                        // The timestamp is updated before the check, so a failed checkConnection
                        // still waits the full interval before the next attempt.
                        lastConnectionCheckMs = now
                        val hasInternet = NetworkStatus.hasInternet(getApplication())
                        if (hasInternet) {
                            if (repository.checkConnection()) {
                                syncTierMonitor.onNetworkAvailable()
                                val flushed = locationQueue.flush(repository, sessionId)
                                if (flushed > 0) {
                                    syncTierMonitor.onServerSuccess()
                                    refreshParticipants()
                                }
                                applySyncState(syncTierMonitor.tier)
                            }
                        } else {
                            syncTierMonitor.onNoNetwork()
                            applySyncState(SyncTier.BLE_ONLY)
                        }
                    }

                    // Passes the 1.2 s rule, because at least five seconds separate passes, so
                    // even a still device republishes each pass.
                    _state.value.myPosition?.let { publishPosition(it) }
                    syncLoopTick++
                } catch (e: Exception) {
                }
                delay(5_000L)
            }
        }
    }

    /**
     * The kick check needs the session claimed at least 12 seconds ago, this user's row present,
     * and the repository judging that row as kicked. Two consecutive kicked polls leave the lobby;
     * one poll alone or any clean poll resets the count. All rows are registered as peers before
     * the list is rebuilt and diffed.
     */
    private fun refreshParticipants() {
        val lobbyCode = _state.value.lobbyCode
        if (lobbyCode.isBlank()) return
        viewModelScope.launch {
            try {
                val rows = repository.fetchParticipants(lobbyCode)
                val me = rows.find { it.userId == userId }
                if (sessionClaimedAtMs > 0L &&
                    System.currentTimeMillis() - sessionClaimedAtMs >= 12_000L &&
                    me != null &&
                    repository.isSessionKicked(
                        rowSessionId = me.sessionId,
                        mySessionId = sessionId,
                        lastSeen = me.lastSeen
                    )
                ) {
                    kickStrikeCount++
                    if (kickStrikeCount >= 2) {
                        leaveLobby(kicked = true)
                        return@launch
                    }
                } else {
                    kickStrikeCount = 0
                }
                rows.forEach { row ->
                    coordinator.registerPeer(row.userId, row.name)
                }
                val participants = repository.toParticipants(rows, userId, _state.value.myPosition)
                detectJoinLeave(participants)
                _state.update { it.copy(participants = participants) }
            } catch (e: Exception) {
                // Server poll failed — fall back to the local cache.
                applyParticipantsFromCache()
            }
        }
    }

    /**
     * Either fine or coarse location permission counts as granted.
     */
    private fun hasLocationPermission(): Boolean {
        val ctx = getApplication<Application>()
        return ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Stops tracking, the service, the coordinator, both syncs and the ticker, but does not clear
     * prefs or remove the server participant, so a still-alive saved lobby can be resumed later.
     */
    override fun onCleared() {
        mainHandler.removeCallbacks(backgroundHandoffRunnable)
        mainHandler.removeCallbacks(foregroundResumeRunnable)
        LobbyNotificationHelper.clearEmergency(getApplication())
        LobbyLocationService.stop(getApplication())
        try {
            foregroundTracker.stop()
        } catch (e: Exception) {
        }
        LobbyLocationBridge.onPosition = null
        syncCoordinator?.stop()
        syncCoordinator = null
        removeProcessLifecycleObserver()
        postgresSync?.stop()
        lobbyStateSync?.stop()
        meetingTickerJob?.cancel()
        super.onCleared()
    }

    /**
     * Checks state again because two seconds have passed since backgrounding. If the service fails
     * to start, the flag is cleared and in-app tracking resumes, so position updates continue.
     */
    private fun runBackgroundLocationHandoff() {
        val s = _state.value
        if (s.lobbyCode.isBlank() || !s.locationEnabled) return
        // The in-app tracker stops first, so only the service publishes; its positions come back
        // through LobbyLocationBridge to handleServicePosition.
        foregroundTracker.stop()
        usingBackgroundService = true
        if (!LobbyLocationService.start(getApplication(), s.lobbyCode, userId, s.userName, sessionId)) {
            usingBackgroundService = false
            startInAppLocationTracking()
        }
    }

    companion object {
        /**
         * Minimum time between publishes of an unchanged position; movement past
         * MIN_POSITION_PUBLISH_METERS or an improved accuracy value can publish sooner.
         */
        private const val MIN_POSITION_PUBLISH_MS = 1_200L
        private const val MIN_POSITION_PUBLISH_METERS = 1.5
        /**
         * The resume delay is 400 ms longer than the handoff delay.
         */
        private const val BACKGROUND_HANDOFF_DELAY_MS = 2_000L
        private const val FOREGROUND_RESUME_DELAY_MS = 2_400L
    }
}
