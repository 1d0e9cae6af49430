/*
 * Keeps location sharing alive for a lobby as a foreground service. Callers use the companion's
 * start, which sends ACTION_START with lobby, user, name and session extras, and stop. Each
 * onStartCommand first puts the service in the foreground, then either starts tracking or tears
 * the service down. Each position from LocationTracker is wrapped with the stored lobby fields
 * into a LobbyServicePayload and handed to LobbyLocationBridge.onPosition if a listener is set,
 * otherwise dropped. The foregroundStarted flag, shared by promoteToForeground and demoteAndStop,
 * decides whether startForeground is called or the notification is only re-posted.
 */
package com.qualador.app.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.qualador.app.MainActivity
import com.qualador.app.R
import com.qualador.app.notifications.LobbyNotificationHelper
import com.qualador.app.sync.LobbySessionLeave

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Servicio en foreground que comparte la ubicación mientras el usuario está dentro del lobby.
 */
class LobbyLocationService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val tracker by lazy { LocationTracker(this) }
    /**
     * These hold the extras of the latest ACTION_START and stay empty until one arrives; the
     * tracking callback reads them at every position, so a later start changes what each payload
     * carries.
     */
    private var lobbyCode: String = ""
    private var userId: String = ""
    private var userName: String = ""
    private var sessionId: String = ""
    /**
     * Set only after startForeground succeeds and cleared only by demoteAndStop.
     */
    private var foregroundStarted = false

    override fun onCreate() {
        super.onCreate()
        promoteToForeground("…")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the action is read, so stop, invalid or null intents still meet the
        // foreground requirement of startForegroundService. It shows the previous lobby code, or
        // "…" on a fresh instance, because the new extras have not been read yet.
        promoteToForeground(lobbyCode.ifBlank { "…" })

        // A system restart after START_STICKY delivers a null intent, which falls into else and
        // stops the service instead of tracking with empty fields.
        when (intent?.action) {
            ACTION_STOP -> {
                runCatching { tracker.stop() }
                demoteAndStop()
                return START_NOT_STICKY
            }
            ACTION_START -> {
                lobbyCode = intent.getStringExtra(EXTRA_LOBBY_CODE).orEmpty()
                userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
                userName = intent.getStringExtra(EXTRA_USER_NAME).orEmpty()
                sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()
                // Only lobby code and user id are required; userName and sessionId may be empty.
                // Either fine or coarse permission is enough.
                if (lobbyCode.isBlank() || userId.isBlank() || !hasLocationPermission()) {
                    demoteAndStop()
                    return START_NOT_STICKY
                }
                // The service is normally in the foreground already here, so this only re-posts
                // the notification with the real lobby code.
                promoteToForeground(lobbyCode)
                startTracking()
                return START_STICKY
            }
            else -> {
                demoteAndStop()
                return START_NOT_STICKY
            }
        }
    }

    /** Asegura que la tarea de foreground está activa y la notif visible. Idempotente. */
    private fun promoteToForeground(code: String) {
        // Posting with the same NOTIFICATION_ID replaces the current notification instead of
        // adding a second one.
        if (foregroundStarted) {
            // ya en foreground → solo refresca la notif
            runCatching {
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, buildNotification(code))
            }
            return
        }
        ensureChannel()
        try {
            startForegroundWithType(buildNotification(code))
            foregroundStarted = true
        } catch (_: Exception) {
            runCatching { stopSelf() }
        }
    }

    /**
     * Clearing the flag makes the next promoteToForeground call startForeground again instead of
     * only notifying.
     */
    private fun demoteAndStop() {
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        foregroundStarted = false
        stopSelf()
    }

    private fun startForegroundWithType(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startTracking() {
        // Stops tracking left from an earlier ACTION_START before starting again with the current
        // fields.
        runCatching { tracker.stop() }
        if (!hasLocationPermission()) { demoteAndStop(); return }
        try {
            // The lambda reads the service fields when each position arrives, not when tracking
            // starts.
            tracker.start({ position ->
                LobbyLocationBridge.onPosition?.invoke(
                    LobbyServicePayload(
                        lobbyCode = lobbyCode,
                        userId = userId,
                        userName = userName,
                        sessionId = sessionId,
                        position = position,
                    ),
                )
            })
        } catch (_: SecurityException) {
            // Any failure to start the tracker ends the service and removes its notification.
            demoteAndStop()
        } catch (_: Exception) {
            demoteAndStop()
        }
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Basta con fine o coarse.
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }

    override fun onDestroy() {
        runCatching { tracker.stop() }
        // Cancels the coroutine scope with the service so nothing launched in it outlives the
        // service.
        scope.cancel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // El usuario quitó la app de Recientes: se abandona la sesión del lobby y se detiene el tracking.
        runCatching { LobbySessionLeave.leaveBestEffort(this) }
        runCatching { tracker.stop() }
        // Runs after the leave attempt, so the notification disappears and the service stops even
        // if leaving failed.
        demoteAndStop()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Called only before the first startForeground; creating a channel whose ID already exists
     * does not make a duplicate.
     */
    private fun ensureChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_ID,
            "QUALADOR. Lobby",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shares your location while you are in a lobby."
        }
        mgr.createNotificationChannel(ch)
    }

    /**
     * Tapping opens MainActivity with EXTRA_OPEN_LOBBY set. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent each time the notification is rebuilt.
     */
    private fun buildNotification(code: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("QUALADOR. · LOBBY $code")
            .setContentText("Sharing your location in the background")
            .setSmallIcon(R.drawable.ic_stat_qualador)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        putExtra(LobbyNotificationHelper.EXTRA_OPEN_LOBBY, true)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()

    companion object {
        const val ACTION_START = "com.qualador.app.location.START"
        const val ACTION_STOP = "com.qualador.app.location.STOP"
        const val EXTRA_LOBBY_CODE = "lobby_code"
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_USER_NAME = "user_name"
        const val EXTRA_SESSION_ID = "session_id"
        private const val CHANNEL_ID = "qualador_lobby_location"
        // Shared by startForeground and notify, so a refresh updates the foreground notification
        // in place.
        private const val NOTIFICATION_ID = 42

        /** @return true si el arranque lo aceptó el sistema (al menos en teoría). */
        fun start(
            context: Context,
            lobbyCode: String,
            userId: String,
            userName: String,
            sessionId: String,
        ): Boolean {
            val i = Intent(context, LobbyLocationService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_LOBBY_CODE, lobbyCode)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_USER_NAME, userName)
                putExtra(EXTRA_SESSION_ID, sessionId)
            }
            return try {
                // Returns true once the system accepts the request. onStartCommand can still stop
                // the service, for example with a blank code or no permission.
                context.startForegroundService(i)
                true
            } catch (_: Exception) {
                false
            }
        }

        fun stop(context: Context) {
            runCatching {
                // Uses stopService without ACTION_STOP, so onStartCommand does not run. onDestroy
                // stops the tracker and cancels the scope.
                context.stopService(Intent(context, LobbyLocationService::class.java))
            }
        }
    }
}
