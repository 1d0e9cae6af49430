/*
 * Posts the app's lobby, meeting-timer and emergency notifications and plays the matching
 * vibration waveforms, creating three notification channels before each post. Emergency mode is a
 * shared on/off flag. Starting it launches a repeating waveform. When the app is not in the
 * foreground, starting it also begins a chain of elapsed-time alarms, and EmergencyPulseReceiver
 * answers each one with a burst and a reschedule until stopping clears the flag and cancels both.
 * Meeting alarms are wall-clock alarms keyed by a code hashed from the meeting id; they are
 * delivered to MeetingAlarmReceiver, which calls back into showMeetingAlarm. Every vibration goes
 * through playVibration, where the repeat index picks one-shot or looping playback.
 */
package com.qualador.app.notifications

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.qualador.app.MainActivity
import com.qualador.app.R

object LobbyNotificationHelper {
    /**
     * Boolean extra set to true on the tap intent that openLobbyPendingIntent builds for every
     * notification.
     */
    const val EXTRA_OPEN_LOBBY = "qualador_open_lobby"

    /**
     * Re-creating an existing channel with the same ID only updates its name and description, so
     * vibration pattern, importance and lights keep their first values; changing those needs a new
     * ID.
     */
    private const val CHANNEL_ID = "qualador_lobby_events"
    private const val ALARM_CHANNEL_ID = "qualador_meeting_alarms"
    private const val EMERGENCY_CHANNEL_ID = "qualador_emergency_v2"
    /**
     * Fixed ID, so there is at most one emergency notification: each showEmergency replaces it and
     * clearEmergency cancels it by this value.
     */
    private const val EMERGENCY_NOTIF_ID = 99112
    /**
     * Base for the request codes and notification IDs from alarmIdForMeeting, which adds an offset
     * in -899..899, giving 76102..77900.
     */
    private const val BASE_ALARM_ID = 77001

    /** One light tap for in-app UI. */
    private val SOFT = longArrayOf(0, 12)

    /** QUALADOR. brand-style lobby vibration — short, soft double-tap feel. */
    private val LOBBY = longArrayOf(0, 80, 40, 120)

    /** Meeting point time's up — urgent alarm pattern (several strong pulses). */
    private val ALARM = longArrayOf(0, 400, 120, 400, 120, 600, 120, 400)

    /**
     * Emergency mode — five heavy pulses.
     * Pattern: long on / short silence, the middle pulse slightly longer.
     */
    private val EMERGENCY = longArrayOf(
        0, 1000, 60, 1000, 60, 1200, 80, 1000, 60, 1000,
    )

    /** Full-strength amplitudes matching [EMERGENCY]. */
    private val EMERGENCY_AMPLITUDES = intArrayOf(0, 255, 0, 255, 0, 255, 0, 255, 0, 255)

    /** Haptic loop cycle for continuous emergency vibration. */
    private val EMERGENCY_LOOP = longArrayOf(0, 950, 50, 950, 50, 1200, 70)

    /**
     * Amplitude per slot of EMERGENCY_LOOP: 0 on silent slots and full strength on pulses; the
     * length must match the pattern or playVibration ignores it.
     */
    private val EMERGENCY_LOOP_AMPS = intArrayOf(0, 255, 0, 255, 0, 255, 0)

    /**
     * Request code of the emergency pulse PendingIntent; scheduling and cancelling both use it,
     * which is how cancelEmergencyPulse finds the pending alarm.
     */
    private const val EMERGENCY_PULSE_REQ = 99113

    /**
     * Whether emergency mode is on: set by start, cleared by stop, and read by
     * EmergencyPulseReceiver and scheduleEmergencyPulse to end the alarm chain; volatile so a
     * write on one thread is seen by reads on another.
     */
    @Volatile
    private var emergencyActive = false

    /**
     * Prevents a second looping waveform when start is called again during one emergency; only
     * stop resets it.
     */
    @Volatile
    private var emergencyVibrating = false

    fun isEmergencyActive(): Boolean = emergencyActive

    /**
     * Called at the start of every show method and in scheduleMeetingAlarm, so a post never
     * targets a missing channel; repeating creation for an existing ID does no harm.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val lobby = NotificationChannel(
            CHANNEL_ID,
            "QUALADOR. Lobby",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Join, leave, alert, and timer updates"
            enableVibration(true)
            // The channel pattern plays when a notification posts on it, in addition to the direct
            // vibrateLobby call made by show.
            vibrationPattern = LOBBY
        }
        manager.createNotificationChannel(lobby)

        val alarms = NotificationChannel(
            ALARM_CHANNEL_ID,
            "QUALADOR. Timers",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Meeting point timer alarms"
            enableVibration(true)
            vibrationPattern = ALARM
            enableLights(true)
        }
        manager.createNotificationChannel(alarms)

        val emergency = NotificationChannel(
            EMERGENCY_CHANNEL_ID,
            "QUALADOR. Emergency",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Lobby emergency mode alerts"
            enableVibration(true)
            // Total EMERGENCY length after a zero initial delay:
            // 1000+60+1000+60+1200+80+1000+60+1000 = 5460 ms.
            vibrationPattern = EMERGENCY
            enableLights(true)
            // Let emergency alerts through Do Not Disturb.
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // setAllowBubbles exists only from API 29, hence the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setAllowBubbles(true)
            }
        }
        manager.createNotificationChannel(emergency)
    }

    /** Light haptic for app interactions (no system notification). */
    fun softHaptic(context: Context) {
        vibrate(context, SOFT)
    }

    fun vibrateLobby(context: Context) {
        vibrate(context, LOBBY)
    }

    fun vibrateMeetingAlarm(context: Context) {
        vibrate(context, ALARM)
    }

    /**
     * Plays the same burst as pulseEmergencyVibration; neither touches the emergency flags.
     */
    fun vibrateEmergency(context: Context) {
        vibrateStrong(context, EMERGENCY, EMERGENCY_AMPLITUDES)
    }

    /** One strong five-pulse burst (backup while in-process loop / alarm pulse chain runs). */
    fun pulseEmergencyVibration(context: Context) {
        vibrateStrong(context, EMERGENCY, EMERGENCY_AMPLITUDES)
    }

    /** Loop emergency haptics until [stopContinuousEmergencyVibration]. */
    fun startContinuousEmergencyVibration(context: Context) {
        // The flag is set first because scheduleEmergencyPulse below returns early while it is
        // false.
        emergencyActive = true
        if (!emergencyVibrating) {
            emergencyVibrating = true
            // Repeat index 0 loops EMERGENCY_LOOP from its start until the vibrator is cancelled;
            // one cycle lasts 950+50+950+50+1200+70 = 3270 ms.
            vibrateLoopStrong(context, EMERGENCY_LOOP, EMERGENCY_LOOP_AMPS)
        }
        // Alarm pulses back up the loop only when the app is in the background; the first one
        // fires after 1200 ms, then the receiver reschedules itself.
        if (!isAppInForeground(context)) {
            scheduleEmergencyPulse(context, 1_200L)
        }
    }

    /**
     * Returns true when the process named after the package has foreground importance. A missing
     * service, a null process list or any exception also gives true, so no pulse chain is
     * scheduled in those cases.
     */
    private fun isAppInForeground(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return true
            val processes = am.runningAppProcesses ?: return true
            val packageName = context.packageName
            for (proc in processes) {
                if (proc.processName == packageName &&
                    proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                ) {
                    return true
                }
            }
            false
        } catch (_: Exception) {
            true
        }
    }

    fun stopContinuousEmergencyVibration(context: Context) {
        // The flags are cleared before cancelling, so a pulse alarm already being delivered fails
        // the receiver's isEmergencyActive check and does not reschedule.
        emergencyActive = false
        emergencyVibrating = false
        // Cancels whatever the default vibrator is playing, not only the emergency waveform.
        cancelVibration(context)
        cancelEmergencyPulse(context)
    }

    fun showEmergency(context: Context, title: String, body: String) {
        ensureChannel(context)
        // Vibration starts before the notify attempt, so emergency haptics run even when
        // notifications are off or posting throws.
        startContinuousEmergencyVibration(context)
        // A blank title such as "  " falls back to the default text; the body is used as given.
        val t = title.ifBlank { "QUALADOR. EMERGENCY" }
        val notif = NotificationCompat.Builder(context, EMERGENCY_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_qualador)
            .setContentTitle(t)
            .setContentText(body)
            .setContentIntent(openLobbyPendingIntent(context))
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setVibrate(EMERGENCY)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
            .build()
        try {
            // Posting is skipped when notifications are disabled, and any exception from notify is
            // swallowed.
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                NotificationManagerCompat.from(context).notify(EMERGENCY_NOTIF_ID, notif)
            }
        } catch (_: Exception) {
        }
    }

    fun clearEmergency(context: Context) {
        // Haptics and the alarm chain stop first, then the fixed-ID notification is cancelled.
        stopContinuousEmergencyVibration(context)
        try {
            NotificationManagerCompat.from(context).cancel(EMERGENCY_NOTIF_ID)
        } catch (_: Exception) {
        }
    }

    /**
     * Arms one wake-up alarm on the elapsed-realtime clock, which keeps counting in deep sleep and
     * ignores wall-clock changes. Does nothing while emergency mode is off. Delays under 1200 ms
     * are raised to 1200, so 300 becomes 1200 while 5000 stays 5000.
     */
    fun scheduleEmergencyPulse(context: Context, delayMs: Long) {
        if (!emergencyActive) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // The request code is the same every time, so a new schedule replaces any alarm still
        // pending instead of adding a second one.
        val pending = emergencyPulsePendingIntent(context)
        val triggerAt = SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(1_200L)
        try {
            // From API 31, exact alarms need permission; without it an inexact while-idle alarm is
            // used, which the system may deliver late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    pending,
                )
                return
            }
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pending,
            )
        } catch (_: Exception) {
            // If the exact call throws, one inexact attempt follows; a second failure leaves no
            // alarm, which ends the chain.
            try {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    pending,
                )
            } catch (_: Exception) {
            }
        }
    }

    private fun cancelEmergencyPulse(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        alarmManager.cancel(emergencyPulsePendingIntent(context))
    }

    /**
     * Explicit broadcast to EmergencyPulseReceiver; FLAG_UPDATE_CURRENT keeps one PendingIntent
     * per request code, and FLAG_IMMUTABLE stops senders from filling in the intent.
     */
    private fun emergencyPulsePendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, EmergencyPulseReceiver::class.java).apply {
            action = EmergencyPulseReceiver.ACTION
        }
        return PendingIntent.getBroadcast(
            context,
            EMERGENCY_PULSE_REQ,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Posts a lobby event and vibrates at once. With the default ID, equal bodies hash to the same
     * ID, so a repeat replaces the earlier notification while different bodies stack.
     */
    fun show(
        context: Context,
        title: String,
        body: String,
        notificationId: Int = body.hashCode(),
    ) {
        ensureChannel(context)
        vibrateLobby(context)
        val t = title.ifBlank { "QUALADOR." }
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_qualador)
            .setContentTitle(t)
            .setContentText(body)
            .setContentIntent(openLobbyPendingIntent(context))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVibrate(LOBBY)
            .build()
        // Only a SecurityException from notify is swallowed here; other exceptions reach the
        // caller.
        try {
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                NotificationManagerCompat.from(context).notify(notificationId, notif)
            }
        } catch (_: SecurityException) {
        }
    }

    fun showMeetingAlarm(context: Context, label: String, meetingId: String) {
        ensureChannel(context)
        vibrateMeetingAlarm(context)
        // For example, the label "Gate 4" gives the body "GATE 4 — TIME'S UP".
        val upper = label.uppercase()
        val body = "$upper — TIME'S UP"
        // This is the same value as the request code in scheduleMeetingAlarm, so each meeting has
        // one notification and a repeat alarm replaces it.
        val notifId = alarmIdForMeeting(meetingId)
        val notif = NotificationCompat.Builder(context, ALARM_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_qualador)
            .setContentTitle("QUALADOR.")
            .setContentText(body)
            .setContentIntent(openLobbyPendingIntent(context))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVibrate(ALARM)
            .build()
        try {
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                NotificationManagerCompat.from(context).notify(notifId, notif)
            }
        } catch (_: SecurityException) {
        }
    }

    /**
     * Schedules a wall-clock alarm at atMs, in epoch milliseconds. Returns false when atMs is not
     * more than 1200 ms ahead, when the alarm service is missing, or when both scheduling attempts
     * throw; otherwise returns true. Scheduling the same meeting again replaces its pending alarm
     * because the request code and intent match.
     */
    fun scheduleMeetingAlarm(context: Context, meetingId: String, label: String, atMs: Long): Boolean {
        if (atMs <= System.currentTimeMillis() + 1_200) return false
        ensureChannel(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        // The meeting id and label travel as extras and are read back in MeetingAlarmReceiver.
        val intent = Intent(context, MeetingAlarmReceiver::class.java).apply {
            action = MeetingAlarmReceiver.ACTION
            putExtra(MeetingAlarmReceiver.EXTRA_MEETING_ID, meetingId)
            putExtra(MeetingAlarmReceiver.EXTRA_LABEL, label)
        }
        val pending = PendingIntent.getBroadcast(
            context,
            alarmIdForMeeting(meetingId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    atMs,
                    pending,
                )
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    atMs,
                    pending,
                )
            }
            true
        } catch (_: Exception) {
            try {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    atMs,
                    pending,
                )
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Rebuilds the intent with the same component, action and request code; extras are not part of
     * PendingIntent matching, so this finds the alarm set by scheduleMeetingAlarm.
     */
    fun cancelMeetingAlarm(context: Context, meetingId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, MeetingAlarmReceiver::class.java).apply {
            action = MeetingAlarmReceiver.ACTION
        }
        val pending = PendingIntent.getBroadcast(
            context,
            alarmIdForMeeting(meetingId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarmManager.cancel(pending)
    }

    /**
     * A 31-multiplier string hash where Int overflow wraps; % 900 keeps the sign, so the offset
     * lies in -899..899. For "ab": 97, then 97*31+98 = 3105, and 3105 % 900 = 405, giving ID
     * 77406. An empty id gives 77001.
     */
    private fun alarmIdForMeeting(meetingId: String): Int {
        var hash = 0
        for (c in meetingId) {
            hash = hash * 31 + c.code
        }
        return BASE_ALARM_ID + (hash % 900)
    }

    /**
     * Every caller uses request code 0, so all notifications share one PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes its extras. SINGLE_TOP with REORDER_TO_FRONT brings an
     * existing MainActivity forward instead of stacking a new copy.
     */
    private fun openLobbyPendingIntent(context: Context, requestCode: Int = 0): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra(EXTRA_OPEN_LOBBY, true)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun vibrate(context: Context, pattern: LongArray) {
        vibrateStrong(context, pattern, null)
    }

    /**
     * Repeat -1 plays the pattern once.
     */
    private fun vibrateStrong(
        context: Context,
        pattern: LongArray,
        amplitudes: IntArray?,
    ) {
        playVibration(context, pattern, amplitudes, -1)
    }

    private fun vibrateLoop(context: Context, pattern: LongArray) {
        vibrateLoopStrong(context, pattern, null)
    }

    private fun vibrateLoopStrong(
        context: Context,
        pattern: LongArray,
        amplitudes: IntArray?,
    ) {
        playVibration(context, pattern, amplitudes, 0)
    }

    /**
     * Patterns alternate off and on durations, starting with an initial delay. Repeat is -1 to
     * play once, or the index to loop back to. Amplitudes apply only if they are given, match the
     * pattern length and the hardware supports them; otherwise default strength is used.
     */
    private fun playVibration(
        context: Context,
        pattern: LongArray,
        amplitudes: IntArray?,
        repeat: Int,
    ) {
        try {
            val vibrator = resolveVibrator(context) ?: return
            val effect = when {
                amplitudes != null &&
                    amplitudes.size == pattern.size &&
                    vibrator.hasAmplitudeControl() ->
                    VibrationEffect.createWaveform(pattern, amplitudes, repeat)
                else -> VibrationEffect.createWaveform(pattern, repeat)
            }
            // From API 33 the vibration is tagged with notification usage, so the system treats it
            // as a notification vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val attrs = VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_NOTIFICATION)
                    .build()
                vibrator.vibrate(effect, attrs)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(effect)
            }
        } catch (_: Exception) {
            // After any failure, a plain waveform is tried with no amplitudes or attributes; a
            // second failure is ignored, so callers never see vibration errors.
            try {
                val vibrator = resolveVibrator(context) ?: return
                @Suppress("DEPRECATION")
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * API 31 and later take the default vibrator from VibratorManager, while older versions use
     * the legacy service; null means no vibration.
     */
    private fun resolveVibrator(context: Context): Vibrator? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(VibratorManager::class.java)
            return manager?.defaultVibrator
        }
        @Suppress("DEPRECATION")
        return context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /**
     * Uses the same version split as resolveVibrator; errors are swallowed so
     * stopContinuousEmergencyVibration still goes on to cancel the pulse alarm.
     */
    private fun cancelVibration(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(VibratorManager::class.java) ?: return
                manager.defaultVibrator.cancel()
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.cancel()
            }
        } catch (_: Exception) {
        }
    }
}
