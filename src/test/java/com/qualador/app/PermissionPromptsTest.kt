/*
 * Checks the order of permission prompts in a lobby: a Bluetooth request that appears by itself,
 * the location request behind ENABLE LOCATION, and a second Bluetooth request right after location
 * is denied. The nested answer plays the system dialog. It takes the next activity started for
 * result, grants its permissions in the shadow app when asked to, and returns a result intent with
 * matching codes. After the denials, an address download moves the lobby past the offline-map step
 * so the denied card shows. Granting then leads to GETTING YOUR LOCATION and, after a fix, a
 * position.
 */
package com.qualador.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 20: location is asked on ENABLE LOCATION, Bluetooth (Android 12+) by the lobby after a short delay. */
@RunWith(RobolectricTestRunner::class)
class PermissionPromptsTest {
    @After
    fun close() = AppDriver.closeAll()

    @Test
    fun deniedLocationIsShownAndGrantedLocationTracksAndBluetoothIsAskedInTheLobby() {
        network(true)
        gpsOn()
        val ui = AppDriver()
        ui.createLobby()
        val asked = shadowOf(ui.activity)
        // The system's permission dialog answers through the activity's result.
        fun answer(granted: Boolean) {
            // Each answer takes one started activity, so answers must match the requests one for
            // one and in order.
            val dialog = asked.nextStartedActivityForResult.intent
            val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            // The result intent only reports the answer; the grant in the shadow app is what later
            // permission checks see.
            if (granted) shadowOf(app).grantPermissions(*names)
            // One code per requested name, all granted or all denied.
            val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            asked.receiveResult(dialog, Activity.RESULT_OK, data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
            ui.pump()
        }
        val bluetooth = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)

        // The lobby asks for Bluetooth by itself after a short wait (real time: Compose's effect clock).
        ui.await("the Bluetooth prompt") { asked.lastRequestedPermission != null }
        assertEquals(bluetooth, asked.lastRequestedPermission.requestedPermissions.toList())
        answer(granted = false)

        ui.click("ENABLE LOCATION")
        assertEquals(LOCATION.toList(), asked.lastRequestedPermission.requestedPermissions.toList())
        answer(granted = false)
        // Denying location makes the lobby ask for Bluetooth again at once.
        assertEquals(bluetooth, asked.lastRequestedPermission.requestedPermissions.toList())
        answer(granted = false)
        // The lobby's location cards show once the offline-map step is done: a map for an address.
        ui.click("ENTER ADDRESS, ▸")
        ui.type(1, "Platz der Republik 1")
        ui.type(2, "11011")
        ui.type(3, "Berlin")
        ui.click("DOWNLOAD FOR THIS ADDRESS")
        // 60 s leaves time for the address lookup and the download before the denied card can
        // show.
        ui.awaitText("LOCATION ACCESS DENIED", 60_000)

        ui.click("ENABLE LOCATION")
        answer(granted = true)
        ui.awaitText("GETTING YOUR LOCATION…")
        fix(52.52)
        ui.await("my position") { ui.viewModel.state.value.myPosition != null && !ui.has("GETTING YOUR LOCATION…") }
    }
}
