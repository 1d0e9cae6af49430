package com.qualador.app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.qualador.app.data.model.UserPosition
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * Tracker GPS basé uniquement sur le Fused Location Provider de Google Play Services.
 * On ne crée pas de LocationManager en parallèle.
 *
 * Stratégie de précision :
 *   1. PRIORITY_HIGH_ACCURACY (Fused choisit GPS + Wi-Fi + capteurs internes)
 *   2. Un seul flux de locations : Fused Location Provider
 *   3. waitForAccurateLocation = true dans le LocationRequest pour attendre
 *      que le GPS soit calé avant de livrer un fix
 *   4. Seuls les fixes raw sont acceptés ; rien n'est lissé ni fusionné
 *   5. Si un fix "saute" sans que l'accuracy suive, on le rejette comme outlier
 *   6. Tant que la précision n'atteint pas ~2 m, on redemande des fix ponctuels
 */
class LocationTracker(context: Context) {

    companion object {
        /**
         * Together with MIN_UPDATE_INTERVAL_MS and MAX_UPDATE_DELAY_MS, this lets a batch hold up
         * to two fixes per second, and the callback keeps only the most accurate of them.
         */
        private const val UPDATE_INTERVAL_MS    = 1000L        // 1 Hz nominal
        private const val MIN_UPDATE_INTERVAL_MS = 500L        // accepter 2 fix/s si dispo
        private const val MAX_UPDATE_DELAY_MS   = 1000L        // batching court, favorise le live
        private const val REFINE_POLL_FAST_MS   = 1500L        // relance rapide au-delà de 10 m ou sans position
        private const val REFINE_POLL_SLOW_MS   = 3000L        // relance plus lente entre 2 et 10 m
        private const val COARSE_ACCURACY_M     = 10
        private const val PREFERRED_ACCURACY_M  = 2
        private const val FIRST_FIX_MAX_ACCURACY_M = 10
        private const val EARLY_ROUGH_MAX_ACCURACY_M = 30
        /**
         * A hard ceiling applied by isUsableFix to every fix, including those the first-fix grace
         * period would otherwise let through.
         */
        private const val ABSOLUTE_MAX_ACCURACY_M = 60f
        private const val MAX_FIX_AGE_MS        = 15000L
        private const val LAST_LOCATION_MAX_AGE_MS = 4000L
        private const val MAX_PLAUSIBLE_SPEED_MS = 33.0 // ~118 km/h
        private const val STALE_POSITION_MS     = 6000L
        private const val EARLY_ROUGH_FIX_MS    = 5000L
        private const val FIRST_FIX_GRACE_MS    = 20000L
        private const val FIRST_FIX_TIMEOUT_MS  = 28000L
    }

    private val appContext = context.applicationContext
    // Fused provider : seul flux de positions ; null si Play Services est indisponible
    private val fused: FusedLocationProviderClient? = try {
        LocationServices.getFusedLocationProviderClient(appContext)
    } catch (t: Throwable) { null }

    private var callback: LocationCallback? = null
    private var onPositionCb: ((UserPosition) -> Unit)? = null
    private var lastRaw: Location? = null
    private var lastPosition: UserPosition? = null
    private var startedAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    private var timeoutRunnable: Runnable? = null
    private var refineRunnable: Runnable? = null

    fun isLocationEnabled(): Boolean {
        // Reports true when either the GPS or the network provider is on, so "enabled" does
        // not guarantee GPS.
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** Flux officiel est-il actif ? */
    fun isRunning(): Boolean = callback != null

    /**
     * Demande la meilleure position possible via FusedLocationProvider avec
     * PRIORITY_HIGH_ACCURACY et waitForAccurateLocation = true, puis enchaîne
     * avec des updates continues pour suivre les mouvements.
     * onTimeout est appelé si le provider est indisponible, si l'écoute ne peut
     * pas démarrer, ou si aucun fix n'est accepté après FIRST_FIX_TIMEOUT_MS.
     */
    @SuppressLint("MissingPermission")
    fun start(
        onPosition: (UserPosition) -> Unit,
        onTimeout: (() -> Unit)? = null
    ) {
        val f = fused ?: run {
            onTimeout?.invoke()
            return
        }
        // Clears the old timeout, refine loop and callback, but keeps lastPosition and lastRaw.
        // After a restart, a fix must beat the previous position to be accepted, and the timeout
        // never fires.
        stopListening()
        onPositionCb = onPosition
        startedAt = System.currentTimeMillis()

        // A one-shot result that arrives after stop() is dropped, so it can't refill the state.
        val deliver: (Location) -> Unit = { loc ->
            if (onPositionCb != null && isUsableFix(loc) && !isOutlier(loc, lastRaw, lastPosition)) {
                val pos = toUserPosition(loc)
                if (shouldAcceptPosition(loc.accuracy.toDouble(), pos, lastPosition, startedAt)) {
                    lastPosition = pos
                    // Keeps a copy so that isOutlier can measure time gaps from the provider's fix
                    // time rather than from UserPosition.timestamp, which is the wall clock at
                    // conversion.
                    lastRaw = Location(loc)
                    onPositionCb?.invoke(pos)
                    maybeScheduleRefine()
                }
            }
        }

        // Fires only if listening is still active and no fix was accepted in 28 s.
        timeoutRunnable = Runnable {
            if (callback == null) return@Runnable
            if (lastPosition != null) return@Runnable
            onTimeout?.invoke()
        }.also { handler.postDelayed(it, FIRST_FIX_TIMEOUT_MS) }

        // 1) Donne un seed immédiat si Android a déjà une fraiche localisation.
        try {
            f.lastLocation.addOnSuccessListener { loc ->
                val ageMs = System.currentTimeMillis() - (loc?.time ?: 0L)
                // Seeds only from a cached fix younger than 4 s and no worse than 10 m. A fix with
                // a future timestamp gives a negative age and is skipped.
                if (loc != null && ageMs in 0 until LAST_LOCATION_MAX_AGE_MS && loc.accuracy <= FIRST_FIX_MAX_ACCURACY_M.toFloat()) {
                    deliver(loc)
                }
            }
        } catch (_: Exception) { /* ignore */ }

        // 2) Demande un TOUT PREMIER fix propre (max accuracy, max freshness).
        try {
            f.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                CancellationTokenSource().token
            ).addOnSuccessListener { loc ->
                if (loc != null) deliver(loc)
            }
        } catch (_: Exception) { /* ignore */ }

        // 3) Lance l'écoute continue.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL_MS)
            .setMinUpdateDistanceMeters(0f)            // capter aussi l'arrêt
            .setMaxUpdateDelayMillis(MAX_UPDATE_DELAY_MS)
            .setWaitForAccurateLocation(true)          // attendre le fix calé
            .setGranularity(Granularity.GRANULARITY_FINE)
            .setMaxUpdateAgeMillis(0)
            .build()

        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Picks the most accurate fix in the batch and falls back to lastLocation only
                // when the list is empty.
                val loc = result.locations.minByOrNull { it.accuracy } ?: result.lastLocation ?: return
                deliver(loc)
            }
        }
        callback = cb
        try {
            f.requestLocationUpdates(req, cb, Looper.getMainLooper())
        } catch (_: Exception) {
            // Resetting callback makes isRunning false and stops maybeScheduleRefine from posting.
            // The pending timeout then sees callback == null and does nothing.
            callback = null
            onTimeout?.invoke()
            return
        }
        // Déclenche un polling actif pour ne pas dépendre uniquement du callback.
        maybeScheduleRefine()
    }

    fun stop() {
        stopListening()
        onPositionCb = null
        lastPosition = null
        lastRaw = null
        startedAt = 0L
    }

    private fun stopListening() {
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
        refineRunnable?.let { handler.removeCallbacks(it) }
        refineRunnable = null
        try { callback?.let { fused?.removeLocationUpdates(it) } } catch (_: Exception) {}
        callback = null
    }

    /**
     * Tant que la position n'est pas à ~2 m, relance explicitement des fix
     * Fused haute précision.
     */
    @SuppressLint("MissingPermission")
    private fun maybeScheduleRefine() {
        // Removing the pending runnable first keeps at most one refine request queued.
        refineRunnable?.let { handler.removeCallbacks(it) }
        refineRunnable = null
        val current = lastPosition
        if (callback == null) return
        if (current != null && current.accuracy <= PREFERRED_ACCURACY_M) return

        // No position, or worse than 10 m: poll every 1.5 s. From 3 to 10 m: every 3 s. At 2 m or
        // better, the loop ends.
        val delay = if (current != null && current.accuracy <= COARSE_ACCURACY_M) {
            REFINE_POLL_SLOW_MS
        } else {
            REFINE_POLL_FAST_MS
        }
        refineRunnable = object : Runnable {
            override fun run() {
                if (callback == null) return
                val latest = lastPosition
                if (latest != null && latest.accuracy <= PREFERRED_ACCURACY_M) return

                try {
                    val client = fused ?: return
                    client.getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        CancellationTokenSource().token
                    ).addOnSuccessListener { loc ->
                        if (loc == null || callback == null) return@addOnSuccessListener
                        if (!isUsableFix(loc)) return@addOnSuccessListener
                        if (isOutlier(loc, lastRaw, lastPosition)) return@addOnSuccessListener

                        val pos = toUserPosition(loc)
                        if (shouldAcceptPosition(loc.accuracy.toDouble(), pos, lastPosition, startedAt)) {
                            lastPosition = pos
                            lastRaw = Location(loc)
                            onPositionCb?.invoke(pos)
                        }
                        // Reschedules even when the fix was rejected. The loop ends only when
                        // accuracy reaches 2 m or listening stops.
                        maybeScheduleRefine()
                    }.addOnFailureListener {
                        maybeScheduleRefine()
                    }
                } catch (_: Exception) {
                    maybeScheduleRefine()
                }
            }
        }
        handler.postDelayed(refineRunnable!!, delay)
    }

    // ── Filtres de qualité ───────────────────────────────────────────────────

    private fun isUsableFix(loc: Location): Boolean {
        if (!loc.hasAccuracy()) return false
        if (loc.accuracy <= 0f) return false
        val ageMs = System.currentTimeMillis() - loc.time
        // Accepts ages in [0, 15000) ms, so fixes stamped in the future are dropped.
        if (ageMs !in 0 until MAX_FIX_AGE_MS) return false

        val current = lastPosition
        // Once locked at 2 m or better, a fix more than 6 m worse is dropped while the locked
        // position is under 6 s old. With a current accuracy of 2, anything above 8 m is rejected.
        if (current != null && current.accuracy <= PREFERRED_ACCURACY_M && loc.accuracy > current.accuracy + 6f &&
            System.currentTimeMillis() - current.timestamp < STALE_POSITION_MS
        ) {
            return false
        }

        return loc.accuracy <= ABSOLUTE_MAX_ACCURACY_M
    }

    private fun shouldAcceptPosition(
        rawAccuracyM: Double,
        next: UserPosition,
        current: UserPosition?,
        startedAtMs: Long
    ): Boolean {
        // First fix: at most 10 m at any time, at most 30 m after 5 s, and any usable fix (at most
        // 60 m) after 20 s.
        if (current == null) {
            val ageMs = System.currentTimeMillis() - startedAtMs
            return rawAccuracyM <= FIRST_FIX_MAX_ACCURACY_M ||
                (ageMs >= EARLY_ROUGH_FIX_MS && rawAccuracyM <= EARLY_ROUGH_MAX_ACCURACY_M) ||
                ageMs >= FIRST_FIX_GRACE_MS
        }

        // Sur un vrai fix GPS plus fin, on l'accepte même si l'accuracy arrondie
        // est identique à celle de la position courante.
        if (rawAccuracyM + 0.15 < current.accuracy) return true

        // This compares a raw float with the rounded integer accuracy. With a current accuracy of
        // 3, a raw 2.8 gives 2.95 < 3 and is accepted.
        val movedM = distanceMeters(current.lat, current.lng, next.lat, next.lng)
        val ageMs = next.timestamp - current.timestamp
        return if (current.accuracy <= PREFERRED_ACCURACY_M) {
            if (ageMs < 350L) {
                // Trop proche du point courant : on ne remplace que si l'accuracy
                // s'améliore réellement.
                next.accuracy + 0.1 < current.accuracy
            } else {
                // Une fois calé à 2 m, on veut du vivant : mouvement réel ou fraîcheur.
                (movedM >= 0.30 && next.accuracy <= current.accuracy + 1.0) ||
                    (next.accuracy + 0.1 < current.accuracy) ||
                    ageMs >= STALE_POSITION_MS ||
                    (
                        System.currentTimeMillis() - startedAtMs >= FIRST_FIX_GRACE_MS &&
                            ageMs >= 5000L &&
                            next.accuracy <= current.accuracy
                    )
            }
        } else {
            // Pas encore calé à 2 m : on suit toute amélioration, un mouvement réel
            // avec une accuracy proche, un fix de même précision après 2,5 s, ou
            // tout fix utilisable après 6 s.
            (next.accuracy < current.accuracy) ||
                (movedM >= 0.35 && next.accuracy <= current.accuracy + 1.25) ||
                (ageMs >= 2500L && next.accuracy <= current.accuracy) ||
                ageMs >= STALE_POSITION_MS
        }
    }

    /** Détecte un saut > 33 m/s (~118 km/h) entre deux fix consécutifs,
     *  ou un saut quasi-instantané sans amélioration de l'accuracy. */
    private fun isOutlier(loc: Location, prevRaw: Location?, prevPos: UserPosition?): Boolean {
        if (prevPos == null) return false
        val distMeters = distanceMeters(prevPos.lat, prevPos.lng, loc.latitude, loc.longitude)
        // Uses the previous raw fix time when known, because prevPos.timestamp is wall-clock time.
        // Clamping to 1 ms avoids division by zero and turns a negative gap into 1 ms.
        val dt = (loc.time - (prevRaw?.time ?: prevPos.timestamp)).coerceAtLeast(1L)
        val speedMps = distMeters / (dt / 1000.0)
        // The jump is tolerated only if accuracy improved by more than 1 m. For example, 50 m in 1
        // s is 50 m/s, which is rejected unless the new accuracy is below prevPos.accuracy − 1.
        if (speedMps > MAX_PLAUSIBLE_SPEED_MS && loc.accuracy >= prevPos.accuracy - 1f) return true
        // saut quasi-instantané ET accuracy aggravée
        val dynamicThresholdM = (prevPos.accuracy + loc.accuracy + 25.0).coerceAtLeast(40.0)
        return dt < 2000L && distMeters > dynamicThresholdM && loc.accuracy >= prevPos.accuracy
    }

    /**
     * Haversine formula with a mean Earth radius of 6371 km. A step of 0.00001° in latitude is
     * about 1.11 m.
     */
    private fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val R = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLng/2) * Math.sin(dLng/2)
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /**
     * Accuracy is rounded to the nearest 0.5 and then truncated to an integer, with a minimum of
     * 1. For example, 7.8 gives rint(15.6) = 16, which becomes 8.0 and then 8; 2.3 gives 2.5,
     * which becomes 2; 0.2 gives 1.
     */
    private fun toUserPosition(loc: Location): UserPosition = UserPosition(
        lat = loc.latitude,
        lng = loc.longitude,
        accuracy = (Math.rint(loc.accuracy.coerceAtLeast(0f) * 2.0) / 2.0).toInt().coerceAtLeast(1),
        timestamp = System.currentTimeMillis()
    )
}
