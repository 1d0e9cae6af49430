/*
 * isStateUserId matches the alert and emergency ids exactly and leaves meeting ids to
 * isMeetingUserId, not MEETING_USER_ID.
 */
package com.qualador.app.sync

import com.qualador.app.data.model.isMeetingUserId

object LobbyStateSentinels {
    const val ALERT_USER_ID = "__qualador_alert__"
    const val EMERGENCY_USER_ID = "__qualador_emergency__"
    const val MEETING_USER_ID = "__qualador_meeting__"

    fun isStateUserId(userId: String): Boolean =
        userId == ALERT_USER_ID || userId == EMERGENCY_USER_ID || isMeetingUserId(userId)
}
