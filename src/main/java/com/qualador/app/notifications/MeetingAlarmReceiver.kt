/*
 * Receives the meeting alarms set by scheduleMeetingAlarm and posts the time's-up notification for
 * that meeting.
 */
package com.qualador.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MeetingAlarmReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION = "com.qualador.app.MEETING_ALARM"
        const val EXTRA_MEETING_ID = "meeting_id"
        const val EXTRA_LABEL = "label"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions and intents without a meeting id are ignored, and a missing label falls
        // back to a default.
        if (intent?.action != ACTION) return
        val meetingId = intent.getStringExtra(EXTRA_MEETING_ID) ?: return
        val label = intent.getStringExtra(EXTRA_LABEL) ?: "Meeting point"
        LobbyNotificationHelper.showMeetingAlarm(context, label, meetingId)
    }
}
