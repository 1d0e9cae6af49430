/*
 * Drives the app through AppDriver to create a lobby and feeds it GPS fixes. It then checks one
 * fix three ways: the server's lobby_locations row, a realtime broadcast heard on a separate
 * connection, and a second LobbyRepository reading the lobby as another participant. Last it
 * checks that less accurate fixes are still taken once the held position is old. The listener from
 * hear must be subscribed before the first fix, or the broadcast could go out before anyone
 * listens.
 */
package com.qualador.app

import com.qualador.app.data.model.UserPosition
import com.qualador.app.sync.LobbyRepository
import io.github.jan.supabase.realtime.broadcastFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: my position is shared (server row, broadcast on `mesh:CODE`) and others see me. */
@RunWith(RobolectricTestRunner::class)
class LocationSharingTest {
    @After
    fun close() = AppDriver.closeAll()

    @Test
    fun myFixReachesTheServerAndTheBroadcastAndOthersSeeMeNearby() {
        grantLocation()
        network(true)
        val ui = AppDriver()
        val code = ui.createLobby()
        val me = ui.viewModel.userId
        // hear returns only once subscribed, so it has to run before fix; the list keeps filling
        // in the background and the wait below polls it.
        val heard = hear("mesh:$code") { broadcastFlow<JsonObject>("location") }

        fix(52.52)
        // The filter narrows the rows to this lobby and this user; optJSONObject(0) is null until
        // the row exists, so the wait keeps polling instead of failing.
        ui.await("my row on the server") {
            Server.rows("lobby_locations", "lobby_code=eq.$code&user_id=eq.$me").optJSONObject(0)?.optDouble("lat") == 52.52
        }
        assertEquals(52.52, ui.viewModel.state.value.myPosition!!.lat, 0.0)
        ui.await("the broadcast") {
            heard.any { it["userId"]!!.jsonPrimitive.content == me && it["lat"]!!.jsonPrimitive.double == 52.52 }
        }

        // BEN, 0.001° north of me, reads the lobby with his own repository.
        val ben = LobbyRepository()
        val rows = runBlocking { ben.fetchParticipants(code) }
        // The viewer is at 52.521 and we are at 52.52 with the same longitude: 0.001 degree of
        // latitude is about 111 m, hence distanceMeters 111.
        val seen = ben.toParticipants(rows, "ben", UserPosition(52.521, 13.405, 5, 0)).single { it.id == me }
        assertEquals("ANNA", seen.name)
        assertEquals(111, seen.distanceMeters)
        assertEquals("online", seen.status)

        // Less accurate fixes still move me once my position is 6 s old, also after a 2 m lock.
        Thread.sleep(6_000)
        fix(52.5204, accuracy = 9f)
        ui.await("my position, moved") { ui.viewModel.state.value.myPosition!!.lat == 52.5204 }
        fix(52.5204, accuracy = 2f)
        // The latitude is unchanged here, so the wait watches accuracy to know the 2 m fix was
        // taken before the next sleep starts.
        ui.await("my 2 m lock") { ui.viewModel.state.value.myPosition!!.accuracy == 2 }
        Thread.sleep(6_000)
        fix(52.5206, accuracy = 9f)
        ui.await("my position, moved again") { ui.viewModel.state.value.myPosition!!.lat == 52.5206 }
    }
}
