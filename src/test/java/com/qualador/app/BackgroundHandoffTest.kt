/*
 * Checks that location tracking moves to the foreground service once the app is in the background
 * and returns to the app when it comes back to the front. It does this by watching the service
 * start and stop intents and by waiting for each source's fix to reach the view model.
 */
package com.qualador.app

import android.content.Intent
import com.qualador.app.location.LobbyLocationService
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 19: in the background the location service tracks; back in front the app tracks again. */
@RunWith(RobolectricTestRunner::class)
class BackgroundHandoffTest {
    @After
    fun close() = AppDriver.closeAll()

    @Test
    fun theServiceTakesOverInTheBackgroundAndInAppTrackingResumesInFront() {
        grantLocation()
        val ui = AppDriver()
        val code = ui.createLobby()
        // Only this lobby's service start counts (earlier tests' view models may still react).
        val started = {
            generateSequence { shadowOf(app).nextStartedService }.filter { it.getStringExtra(LobbyLocationService.EXTRA_LOBBY_CODE) == code }.toList()
        }
        val state = { ui.viewModel.state.value }
        ui.await("tracking") { state().locationEnabled }

        ui.controller.pause().stop()
        ui.pump(700) // ProcessLifecycleOwner reports the stop 700 ms after the pause
        // Together these make 2,650 ms with no start yet; the next 100 ms, 2,750 ms in all, brings
        // the start, so the handoff falls between those two bounds after the pause.
        ui.pump(1_950)
        assertEquals(emptyList<Intent>(), started())
        ui.pump(100)
        val start = started().single()
        assertEquals(LobbyLocationService.ACTION_START, start.action)
        // The service is built by hand from the captured intent, because the shadow only records
        // start requests.
        val service = Robolectric.buildService(LobbyLocationService::class.java, start).create().startCommand(0, 1)
        fix(52.6)
        ui.await("the service's fix") { state().myPosition?.lat == 52.6 }

        ui.controller.start().resume()
        ui.pump(2_400)
        assertEquals(LobbyLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // A different latitude tells the app's own fix apart from the service's.
        fix(52.7, accuracy = 3f)
        ui.await("the app's own fix") { state().myPosition?.lat == 52.7 }
    }
}
