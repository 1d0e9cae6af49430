/*
 * Covers three ways of choosing a lobby's offline-map area: the device position with the network
 * off at first, a venue picked from search, and an address looked up from its fields. Each path
 * ends in awaitMapSaved. The progress labels it collected and the area stored by PreferencesStore
 * go to assertSaved, which also asks MapCacheDownloader whether the saved center is covered. The
 * venue test then leaves and rejoins with the same code, checking that the saved area lets the
 * lobby open straight to its map.
 */
package com.qualador.app

import com.qualador.app.data.local.PreferencesStore
import com.qualador.app.map.MapCacheDownloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Job 16: the takeaway downloads the tiles around my position, a chosen venue or a looked-up
 * address from the tile stand-in, saves the area for the lobby, and waits for the network.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineMapTest {
    /** The download showed its progress and saved [lat], [lng] as the lobby's area, now covered offline. */
    private fun assertSaved(progress: Set<String>, code: String, lat: Double, lng: Double) {
        // At least one label other than the 0% one proves progress moved rather than only
        // starting.
        assertTrue("progress $progress", progress.any { it != "DOWNLOADING… 0%" })
        val area = PreferencesStore(app).getSavedMapArea(code)!!
        assertEquals(lat, area.lat, 1e-4)
        assertEquals(lng, area.lng, 1e-4)
        // The saved center must report ready, so the tiles for it were actually stored.
        assertTrue(MapCacheDownloader.estimateCoverage(area.lat, area.lng).ready)
    }

    @After
    fun close() = AppDriver.closeAll()

    @Test
    fun myPositionDownloadsOnceTheNetworkIsBack() {
        grantLocation()
        network(false)
        val app = AppDriver()
        val code = app.createLobby("Eva")
        fix(51.0519, 13.7415)
        app.awaitText("DOWNLOAD MAP AROUND ME")
        app.click("DOWNLOAD MAP AROUND ME")
        // With no network the tap only queues the download and says so in a toast.
        assertTrue(ShadowToast.showedToast("NO NETWORK — DOWNLOAD STARTS WHEN BACK ONLINE"))
        // Two seconds of looper time pass before checking that the waiting label is still shown.
        app.pump(2_000)
        assertTrue(app.has("WAITING FOR NETWORK…"))
        network(true)
        assertSaved(app.awaitMapSaved(), code, 51.0519, 13.7415)
    }

    @Test
    fun chosenVenueIsSavedAndRejoiningSkipsTheTakeaway() {
        network(true)
        val app = AppDriver()
        val code = app.createLobby("Cleo")
        app.type(0, "Wembley")
        // The first search term yields no suggestion starting with it, so the later click can only
        // come from the second term.
        assertFalse(app.texts().any { it.startsWith("WEMBLEY") })
        app.type(0, "Oktoberfest")
        app.click("THERESIENWIESE, München, DE")
        app.click("DOWNLOAD FOR THERESIENWIESE")
        assertEquals("DOWNLOADING MAP FOR THERESIENWIESE", ShadowToast.getTextOfLatestToast())
        assertSaved(app.awaitMapSaved(), code, 48.131667, 11.549722)

        app.click("LEAVE")
        app.awaitText("JOIN WITH CODE")
        app.click("JOIN WITH CODE")
        // Waits for the start screen to go before typing, so field index 1 belongs to the join
        // form.
        app.left("JOIN WITH CODE")
        app.type(1, code)
        app.click("JOIN LOBBY")
        app.await("the lobby's map") { app.mapView() != null }
        // On rejoining, the area saved under the code lets the lobby skip the offline-map card.
        assertFalse(app.has("OFFLINE MAP"))
    }

    @Test
    fun lookedUpAddressIsSavedAndUnknownOnesAreNotFound() {
        network(true)
        val app = AppDriver()
        val code = app.createLobby("Dana")
        app.click("ENTER ADDRESS, ▸")
        // Neither street with this postal code resolves; ShadowToast.reset clears the previous
        // toast, so each wait sees only its own answer.
        for ((street, postal) in listOf("Strobelallee 50" to "4413", "Strobelallee 51" to "44139")) {
            ShadowToast.reset()
            app.type(1, street)
            app.type(2, postal)
            app.click("DOWNLOAD FOR THIS ADDRESS")
            app.await("not found") { ShadowToast.getTextOfLatestToast() == "ADDRESS NOT FOUND" }
        }
        // Street with city in field 3 resolves, and the toast names the place that was found.
        app.type(1, "Strobelallee 50")
        app.type(3, "Dortmund")
        app.click("DOWNLOAD FOR THIS ADDRESS")
        val progress = app.awaitMapSaved()
        assertTrue(ShadowToast.showedToast("DOWNLOADING MAP FOR SIGNAL IDUNA PARK, 50"))
        assertSaved(progress, code, 51.492569, 7.451842)
    }
}
