/*
 * Creates a lobby, downloads the offline map so the map view appears, and adds a second
 * participant directly through LobbyRepository so a marker shows for them. Marker labels are read
 * by drawing the overlays onto a recording canvas. The map center is followed as the list row is
 * tapped and as recenterMap runs. Last the expand toggle is tapped twice, and the same MapView
 * instance must grow and then return to its first height, inside the fixed window size from the
 * qualifier.
 */
package com.qualador.app

import com.qualador.app.data.model.UserPosition
import com.qualador.app.sync.LobbyRepository
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 17: the lobby map's markers, recenter on me, focus from the list, expand and collapse. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MapTest {
    @After
    fun close() = AppDriver.closeAll()

    @Test
    fun showsMarkersRecentersFocusesAndExpands() {
        grantLocation()
        network(true)
        val app = AppDriver()
        val code = app.createLobby("Anna")
        fix(50.9410, 6.9580)
        app.awaitText("DOWNLOAD MAP AROUND ME")
        app.click("DOWNLOAD MAP AROUND ME")
        app.awaitMapSaved()

        val ben = UserPosition(50.9455, 6.9650, 5, System.currentTimeMillis())
        runBlocking { LobbyRepository().upsertLocation(code, UUID.randomUUID().toString(), "BEN", ben) }
        app.await("the map") { app.mapView() != null }
        val map = app.mapView()!!
        app.await("Ben's marker") { markerNames(map).sorted() == listOf("ANNA", "BEN") }
        // Matches within 1e-4 degrees in both axes and polls for up to 5 s, so a move that takes
        // time can finish.
        fun centeredOn(lat: Double, lng: Double) = app.await("map on $lat,$lng", 5_000) {
            Math.abs(map.mapCenter.latitude - lat) < 1e-4 && Math.abs(map.mapCenter.longitude - lng) < 1e-4
        }
        centeredOn(50.9410, 6.9580)

        // A lambda so each call rereads the current node tree; lastOrNull takes the last clickable
        // whose first text is the name.
        val benRow = { app.clickables().lastOrNull { it.texts().firstOrNull() == "BEN" } }
        app.await("Ben in the list") { benRow() != null }
        app.tap(benRow()!!)
        centeredOn(ben.lat, ben.lng)
        app.viewModel.recenterMap()
        centeredOn(50.9410, 6.9580)

        val height = map.height
        // The toggle is taken as the text-less clickable furthest right, chosen by its left edge.
        val toggle = { app.clickables().filter { it.texts().isEmpty() }.maxBy { it.boundsInRoot.left } }
        app.tap(toggle())
        app.pump(200)
        // assertSame shows that expanding resizes the existing view rather than building a new
        // one.
        assertSame(map, app.mapView())
        assertTrue("expanded ${map.height} > $height", map.height > height)
        app.tap(toggle())
        app.pump(200)
        assertSame(map, app.mapView())
        assertEquals(height, map.height)
    }
}
