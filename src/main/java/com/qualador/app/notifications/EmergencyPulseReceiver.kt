/*
 * Answers each emergency pulse alarm: while emergency mode is on, it plays one strong burst and
 * arms the next alarm 1200 ms later, so the chain runs until emergency mode is stopped.
 */
package com.qualador.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Re-fires lobby emergency vibration (backup when in-process loop is not running). */
class EmergencyPulseReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION = "com.qualador.app.EMERGENCY_PULSE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (!LobbyNotificationHelper.isEmergencyActive()) return
        LobbyNotificationHelper.pulseEmergencyVibration(context)
        LobbyNotificationHelper.scheduleEmergencyPulse(context, 1_200L)
    }
}
