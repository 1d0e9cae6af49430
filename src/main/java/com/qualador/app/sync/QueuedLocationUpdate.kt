/*
 * One pending location upload, tagged with its lobby, user and name.
 */
package com.qualador.app.sync

import com.qualador.app.data.model.UserPosition

data class QueuedLocationUpdate(
    val lobbyCode: String,
    val userId: String,
    val name: String,
    val position: UserPosition,
)
