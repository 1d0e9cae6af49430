package com.qualador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualador.app.data.LobbyCodes
import com.qualador.app.ui.components.QualadorAtmosphere
import com.qualador.app.ui.components.QualadorHint
import com.qualador.app.ui.components.QualadorPrimaryButton
import com.qualador.app.ui.components.QualadorTextField
import com.qualador.app.ui.components.PanelBackNav
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType

@Composable
fun JoinLobbyScreen(
    initialName: String = "",
    initialCode: String = "",
    error: String? = null,
    loading: Boolean = false,
    onBack: () -> Unit,
    onJoin: (name: String, code: String) -> Unit,
) {
    // rememberSaveable keeps typed text across configuration changes, so initialName and
    // initialCode seed the fields only on first composition; later changes arrive through the
    // effects below.
    var name by rememberSaveable { mutableStateOf(initialName) }
    var code by rememberSaveable { mutableStateOf(initialCode) }
    // Incoming non-blank values override what the user has typed.
    LaunchedEffect(initialCode) { if (initialCode.isNotBlank()) code = initialCode }
    // Keyed on the value, so this reruns only when initialName changes; a blank incoming name
    // never clears what was typed.
    LaunchedEffect(initialName) { if (initialName.isNotBlank()) name = initialName }
    QualadorAtmosphere {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            PanelBackNav(onBack = onBack)
            // weight(1f) gives this column all the height below the back nav, so its content is
            // centered in the remaining space.
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 34.dp).padding(bottom = 36.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text("JOIN LOBBY", color = QualadorColors.text, style = QualadorType.h2)
                Text(
                    "Enter the lobby code to join your friends.",
                    color = QualadorColors.muted,
                    style = QualadorType.muted.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.15.sp, lineHeight = 23.sp),
                    modifier = Modifier.padding(top = 12.dp, bottom = 36.dp),
                )
                QualadorTextField(name, { name = it }, "YOUR NAME", maxLength = 18)
                // The code is normalized before truncating, so a pasted longer value is cut to 6
                // characters only after LobbyCodes.normalize has reshaped it.
                QualadorTextField(
                    code,
                    { code = LobbyCodes.normalize(it).take(6) },
                    "LOBBY CODE",
                    maxLength = 6,
                )
                if (error != null) {
                    Text(error.uppercase(), color = Color(0xFFFF6961), style = QualadorType.label.copy(fontSize = 11.sp),
                        modifier = Modifier.padding(top = 14.dp))
                }
                Spacer(Modifier.height(28.dp))
                // Both values are trimmed before onJoin. The button stays disabled while loading,
                // so a second join cannot be sent before the first one settles.
                QualadorPrimaryButton(
                    if (loading) "JOINING…" else "JOIN LOBBY",
                    onClick = { onJoin(name.trim(), code.trim()) },
                    enabled = name.isNotBlank() && code.isNotBlank() && !loading,
                )
                Spacer(Modifier.height(22.dp))
                QualadorHint("ASK A FRIEND FOR THE LOBBY CODE.")
            }
        }
    }
}
