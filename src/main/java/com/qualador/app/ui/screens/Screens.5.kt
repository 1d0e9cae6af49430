package com.qualador.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualador.app.data.LobbyCodes
import com.qualador.app.ui.components.QualadorPrimaryButton
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType

// Bordered card with centered text; shows an action button when a button label is given.
@Composable
private fun LocationCard(text: String, buttonLabel: String?, onButton: () -> Unit) {
    // Modifier order matters: the two outer paddings sit outside the border as margins, clipping
    // before the background rounds its corners, and the final 18dp padding insets the content
    // inside the border.
    Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp).padding(bottom = 16.dp).clip(RoundedCornerShape(18.dp)).border(1.dp, QualadorColors.line, RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.03f)).padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = QualadorColors.homeSub, style = QualadorType.label.copy(fontSize = 12.sp), textAlign = TextAlign.Center)
        // The spacer sits inside the null check, so a card without a button gets no trailing gap.
        if (buttonLabel != null) { Spacer(Modifier.height(16.dp)); QualadorPrimaryButton(buttonLabel, onButton, Modifier.height(52.dp)) }
    }
}

fun generateLobbyCode(): String = LobbyCodes.generate()
