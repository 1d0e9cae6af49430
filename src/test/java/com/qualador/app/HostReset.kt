package com.qualador.app

import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new Application, Choreographer and main-looper queue, while these
 * process-wide singletons keep an earlier test's: the view model factory its Application (so its
 * prefs, and the app opens in that test's lobby), Compose's UI dispatcher its Choreographer and
 * "already scheduled" flags whose callbacks were dropped (so nothing recomposes).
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

/**
 * A test's apps on a clean host: resets the singletons above before the test; after it, destroys
 * the apps it started (else they go on syncing and composing into the next test), lets what they
 * queued run out and resets again, so a later test that doesn't reset still starts clean.
 */
class FreshHost : ExternalResource() {
    private val apps = mutableListOf<AppDriver>()

    fun start(intent: Intent? = null) = AppDriver(intent).also { apps += it }

    override fun before() = resetHostSingletons()

    override fun after() {
        apps.forEach { runCatching { it.controller.pause().stop().destroy() } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        resetHostSingletons()
    }
}
