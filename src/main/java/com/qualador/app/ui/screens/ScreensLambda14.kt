package com.qualador.app.ui.screens

import androidx.compose.runtime.Composer
import com.qualador.app.data.model.Participant
import com.qualador.app.ui.LobbyUiState
import kotlin.jvm.functions.Function2

/**
 * Bundles every argument InviteOverlays takes so it can run as a (Composer, changed) function.
 */
internal class ScreensLambda14(
    private val state: LobbyUiState,
    private val list: List<Participant>,
    private val onEvent: () -> Unit,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onConfirm: (String) -> Unit,
    private val onShow: () -> Unit,
    private val content: (Int, Composer, Int) -> Unit,
    private val onDone: (Place) -> Unit,
    private val index: Int,
    private val mode: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * All fields are passed through unchanged, in declaration order, followed by the composer and
     * changed flags.
     */
    override operator fun invoke(composer: Composer, changed: Int) { InviteOverlays(state, list, onEvent, onOpen, onClose, onRefresh, onSelect, onDismiss, onConfirm, onShow, content, onDone, index, mode, composer, changed) }
}
