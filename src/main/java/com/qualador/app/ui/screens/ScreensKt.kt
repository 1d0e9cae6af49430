package com.qualador.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualador.app.ui.components.QualadorHint
import com.qualador.app.ui.components.QualadorPrimaryButton
import com.qualador.app.ui.components.QualadorTextArea
import com.qualador.app.ui.components.QualadorTextField
import com.qualador.app.ui.components.PanelBackNav
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType

@Composable
fun ContactScreen(onBack: () -> Unit, onSent: () -> Unit) {
    // Each field keeps its MutableState holder as well as the delegate so the holder itself can be
    // passed to submitMessage, which can then read and write the fields outside this composable.
    // rememberSaveable keeps the values across configuration changes.
    val nameState = rememberSaveable { mutableStateOf("") }
    var name by nameState
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val messageState = rememberSaveable { mutableStateOf("") }
    var message by messageState
    // The read-only delegate marks that this screen never sets sending itself; only the holder
    // passed to submitMessage can change it.
    val sendingState = rememberSaveable { mutableStateOf(false) }
    val sending by sendingState
    val statusState = rememberSaveable { mutableStateOf<String?>(null) }
    val status by statusState
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QualadorColors.bg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        PanelBackNav(onBack = onBack)

        // weight(1f) gives this column all the height left under the back bar, so Center places
        // the form in that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 34.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text("SUPPORT", color = QualadorColors.text, style = QualadorType.h2)
            Text(
                "Problems with the app? Send us a message — we reply to support@helpdesk.example.",
                color = QualadorColors.muted,
                style = QualadorType.muted,
                modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
            )

            QualadorTextField(value = name, onValueChange = { name = it }, label = "YOUR NAME")
            QualadorTextField(value = email, onValueChange = { email = it }, label = "YOUR EMAIL")
            QualadorTextArea(value = message, onValueChange = { message = it }, label = "MESSAGE")

            // A delegated property cannot be smart-cast, so the line below needs the non-null
            // assertion even after this check.
            if (status != null) {
                Text(
                    status!!.uppercase(),
                    color = Color(0xFFFF8A8A),
                    style = QualadorType.label.copy(fontSize = 11.sp),
                    modifier = Modifier.padding(top = 12.dp),
                )
            }

            Spacer(Modifier.height(24.dp))
            // While sending is true the button is disabled, so repeated taps cannot start a second
            // submission.
            QualadorPrimaryButton(
                label = if (sending) "SENDING…" else "SEND MESSAGE",
                enabled = !sending,
                onClick = {
                    submitMessage(scope, nameState, emailState, messageState, statusState, sendingState, onSent, onBack)
                },
            )
            Spacer(Modifier.height(24.dp))
            QualadorHint("WE USUALLY REPLY WITHIN 24 HOURS.")
        }
    }
}
