package com.qualador.app.ui.screens

import androidx.compose.runtime.MutableState
import com.qualador.app.data.remote.ContactApi

private suspend fun contactScreenSubmit(
    trimmedName: String,
    trimmedEmail: String,
    trimmedMessage: String,
    sending: MutableState<Boolean>,
    onSent: () -> Unit,
    onBack: () -> Unit,
    error: MutableState<String?>
) {
    val result = ContactApi.submit(trimmedName, trimmedEmail, trimmedMessage)
    // Cleared before branching, so sending ends on both success and failure.
    sending.value = false
    if (result.isSuccess) {
        onSent()
        onBack()
    } else if (result.isFailure) {
        // Used when the failure has no exception message.
        error.value = result.exceptionOrNull()?.message ?: "Could not send message."
    }
}
