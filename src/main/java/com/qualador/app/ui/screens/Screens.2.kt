package com.qualador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualador.app.ui.components.QualadorAtmosphere
import com.qualador.app.ui.components.QualadorHint
import com.qualador.app.ui.components.QualadorPrimaryButton
import com.qualador.app.ui.components.QualadorTextField
import com.qualador.app.ui.components.PanelBackNav
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readContactPhone(state: MutableState<String>): String = state.value

private fun isContactSaving(state: MutableState<Boolean>): Boolean = state.value

internal fun setContactSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readContactError(state: MutableState<String?>): String? = state.value

// Validates the contact form and, when every field is filled, starts sending it in the background.
private fun submitContact(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    phoneState: MutableState<String>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    onSent: () -> Unit,
    onDone: () -> Unit,
) {
    val name = nameState.value.trim()
    val email = emailState.value.trim()
    val phone = readContactPhone(phoneState).trim()
    // Values are trimmed before the blank check, so a field holding only spaces counts as empty.
    if (name.isNotBlank() && email.isNotBlank() && phone.isNotBlank()) {
        // The saving flag is raised before the coroutine starts, so the UI can show a busy state
        // until the launched block runs.
        setContactSaving(savingState, true)
        errorState.value = null
        scope.launch {
            // The flag is cleared before the callbacks run, so a screen that reacts to onSent or
            // onDone already sees saving as false. onSent always runs before onDone.
            setContactSaving(savingState, false)
            onSent()
            onDone()
        }
        // Returning here keeps the validation message from replacing the error that was just
        // cleared.
        return
    }
    // A failed check leaves the saving flag unchanged.
    errorState.value = "Please fill in all fields."
}

@Composable
fun CreateLobbyScreen(
    name: String = "",
    error: String? = null,
    loading: Boolean = false,
    onBack: () -> Unit,
    onCreate: (String) -> Unit,
) {
    // The field survives configuration changes. The name argument only seeds the first
    // composition, so later changes to it are ignored.
    var lobbyName by rememberSaveable { mutableStateOf(name) }

    QualadorAtmosphere {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            PanelBackNav(onBack = onBack)
            // weight(1f) gives this column the space left below the back bar, and the content is
            // centred inside it.
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 34.dp).padding(bottom = 36.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(text = "CREATE LOBBY", color = QualadorColors.text, style = QualadorType.h2)
                Text(
                    text = "Create a private lobby and invite your friends.",
                    color = QualadorColors.muted,
                    style = QualadorType.muted.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.15.sp, lineHeight = 23.sp),
                    modifier = Modifier.padding(top = 12.dp, bottom = 36.dp),
                )
                QualadorTextField(
                    value = lobbyName,
                    onValueChange = { lobbyName = it },
                    placeholder = "YOUR NAME",
                    maxLength = 18,
                )
                if (error != null) {
                    Text(text = error.uppercase(), color = Color(0xFFFF6961), style = QualadorType.label.copy(fontSize = 11.sp), modifier = Modifier.padding(top = 14.dp))
                }
                Spacer(Modifier.height(28.dp))
                // The button stays disabled while loading or while the name is blank, so onCreate
                // never receives an empty trimmed name.
                QualadorPrimaryButton(
                    text = if (loading) "CREATING…" else "CREATE LOBBY",
                    onClick = { onCreate(lobbyName.trim()) },
                    enabled = lobbyName.isNotBlank() && !loading,
                )
                Spacer(Modifier.height(22.dp))
                QualadorHint("ONLY PEOPLE WITH THE CODE CAN JOIN.")
            }
        }
    }
}
