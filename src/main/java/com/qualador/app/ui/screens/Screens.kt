package com.qualador.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualador.app.ui.components.QualadorGhostButton
import com.qualador.app.ui.components.QualadorPrimaryButton
import com.qualador.app.ui.components.HeroRadar
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType

// The home screen composable, which lays out the radar hero, the title block,
// the action buttons and the support link.
@Composable
fun HomeScreen(onCreate: () -> Unit, onJoin: () -> Unit, onContact: () -> Unit) = BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
    // The radar is 1.75 times the available width, so on a 400dp-wide screen it is 700dp.
    // requiredSize lets it ignore the parent's bounds and overflow evenly around the centre.
    val radarSize = maxWidth * 1.75f
    // radialGradient takes its radius in pixels, hence the density conversion. At 1.2 times the
    // larger side, the corners (at most about 0.71 of that side from the centre) never reach the
    // final black stop.
    val radius = with(LocalDensity.current) { maxOf(maxWidth, maxHeight).toPx() * 1.2f }
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(QualadorColors.accent.copy(.16f), QualadorColors.bg, Color.Black), radius = radius))) {
        // Drawn before the Column, so the text and buttons sit on top of the radar.
        HeroRadar(modifier = Modifier.requiredSize(radarSize).align(Alignment.Center))
        Column(Modifier.fillMaxSize().padding(horizontal = 42.dp).padding(bottom = 24.dp)) {
            // weight(1f) takes all height left after the buttons and footer, which pins them to
            // the bottom and centres the title block in the remaining space.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                Column {
                    Text("Made by Northwind Labs", color = Color.White.copy(.28f), style = QualadorType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal, letterSpacing = .6.sp), modifier = Modifier.padding(bottom = 8.dp))
                    Text("QUALADOR.", style = QualadorType.hero, color = QualadorColors.text)
                    Spacer(Modifier.height(26.dp))
                    Text("FIND YOUR PEOPLE\nWHEN THE NETWORK FAILS.", color = QualadorColors.homeSub, style = QualadorType.muted.copy(fontWeight = FontWeight.Bold, lineHeight = 28.sp, letterSpacing = 1.2.sp, fontSize = 15.sp))
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                QualadorPrimaryButton("CREATE LOBBY", onCreate)
                QualadorGhostButton("JOIN WITH CODE", onJoin)
            }
            Spacer(Modifier.height(28.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("PRIVATE & SECURE", style = QualadorType.label, color = Color(0xFF9B9BA1))
                Text("ONLY PEOPLE WITH THE CODE CAN JOIN.", style = QualadorType.label.copy(fontSize = 10.sp), color = Color(0xFF72727A), textAlign = TextAlign.Center)
                // Filling the width makes the whole row the tap target, not just the word.
                Text("SUPPORT", modifier = Modifier.fillMaxWidth().padding(top = 4.dp).clickable(onClick = onContact), textAlign = TextAlign.Center, style = QualadorType.label.copy(fontSize = 10.sp), color = Color(0xFF9B9BA1))
            }
        }
    }
}
