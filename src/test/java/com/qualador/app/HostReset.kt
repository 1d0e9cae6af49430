package com.qualador.app

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import kotlin.coroutines.ContinuationInterceptor

/**
 * Robolectric gives each test a new Application, Choreographer and main-looper queue, while these
 * process-wide singletons keep the first test's: the view model factory its Application (so its
 * prefs), Compose's UI dispatcher its Choreographer and "already scheduled" flags whose callbacks
 * were dropped (so nothing recomposes). Call before each test that starts the app.
 */
fun resetHostSingletons() {
    fun Any.set(field: String, value: Any?) =
        javaClass.getDeclaredField(field).apply { isAccessible = true }.set(this, value)
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    ui.set("choreographer", choreographer)
    ui.frameClock.set("choreographer", choreographer)
    ui.set("scheduledTrampolineDispatch", false)
    ui.set("scheduledFrameDispatch", false)
}
