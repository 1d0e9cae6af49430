package com.qualador.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class LobbyScreenMapLambda(
    private val lobbyMap: (Boolean, Modifier, Composer, Int) -> Unit,
    private val mapExpanded: MutableState<Boolean>,
) : (Composer, Int) -> Unit {
    override operator fun invoke(composer: Composer, changed: Int) {
        // A low two-bit value of 2 means no inputs changed; if the composer is skipping, the
        // previous output is kept.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(-205423287, changed, -1, "com.qualador.app.ui.screens.LobbyScreen.<anonymous>.<anonymous>.<anonymous> (Screens.kt:655)")
            // While the map is expanded, only a filled box is drawn here.
            if (lobbyScreenMapExpanded(mapExpanded)) {
                // Separate replace-group keys keep each branch's slot state apart when the flag
                // flips.
                composer.startReplaceGroup(-1489702108)
                Box(modifier = Modifier.fillMaxSize().background(Color(4278519048L)), composer, 6)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1489442390)
                lobbyMap(false, Modifier.fillMaxSize(), composer, 438)
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
