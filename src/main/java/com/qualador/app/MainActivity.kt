/*
 * Turns each launch or re-delivered intent into Compose state for QualadorNav: a lobby code from
 * DeepLink, and a flag for whether the intent came from the lobby notification. Because both
 * values are observable state, updates made in onNewIntent reach the running UI without recreating
 * it. When the activity is really finishing, it tries to leave the lobby session.
 */
package com.qualador.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.qualador.app.notifications.LobbyNotificationHelper
import com.qualador.app.sync.LobbySessionLeave
import com.qualador.app.ui.navigation.QualadorNav
import com.qualador.app.ui.theme.QualadorTheme

class MainActivity : ComponentActivity() {
    private val pendingLobbyCode = mutableStateOf<String?>(null)
    private val openedFromNotification = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as QualadorApplication
        // Marks the process as no longer fresh, so every later consumeFreshProcess call returns
        // false.
        app.consumeFreshProcess()
        val launchedFromNotification = isNotificationOpenIntent(intent)
        pendingLobbyCode.value = DeepLink.lobbyCodeFromIntent(intent)
        openedFromNotification.value = launchedFromNotification
        enableEdgeToEdge()
        setContent {
            QualadorTheme {
                QualadorNav(
                    pendingLobbyCode = pendingLobbyCode,
                    resumeLobbyIfPossible = true,
                    openedFromNotification = openedFromNotification,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Replaces any earlier pending code, with null when the new intent has no lobby link.
        pendingLobbyCode.value = DeepLink.lobbyCodeFromIntent(intent)
        // The flag is only ever set to true here, so an earlier true survives a later
        // non-notification intent.
        if (isNotificationOpenIntent(intent)) {
            openedFromNotification.value = true
        }
    }

    private fun isNotificationOpenIntent(intent: Intent?): Boolean {
        return intent?.getBooleanExtra(LobbyNotificationHelper.EXTRA_OPEN_LOBBY, false) == true
    }

    override fun onStop() {
        // Skips background stops and configuration recreation, so leaving may run from both onStop
        // and onDestroy.
        if (isFinishing && !isChangingConfigurations) {
            // Any exception is swallowed so the lifecycle callback still completes.
            runCatching { LobbySessionLeave.leaveBestEffort(this) }
        }
        super.onStop()
    }

    override fun onDestroy() {
        if (isFinishing && !isChangingConfigurations) {
            runCatching { LobbySessionLeave.leaveBestEffort(this) }
        }
        super.onDestroy()
    }
}
