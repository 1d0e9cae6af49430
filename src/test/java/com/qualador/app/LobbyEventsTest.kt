/*
 * Runs the app as one user while a second user acts directly on the server through OtherUser. The
 * tests then check what the app produces: notice texts, map markers, vibration, scheduled alarms
 * and started activities. The fixed screen qualifiers give every test the same size and density.
 */
package com.qualador.app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.content.Intent
import android.os.VibratorManager
import com.qualador.app.notifications.EmergencyPulseReceiver
import com.qualador.app.notifications.MeetingAlarmReceiver
import java.time.Instant
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs 12-15: what one participant does reaches the others, two users in one lobby. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class LobbyEventsTest {
    @After
    fun close() = AppDriver.closeAll()

    /** Job 12: joins and leaves after the first list are announced; those already there are not. */
    @Test
    fun joinsAndLeavesAfterTheFirstListAreAnnounced() {
        val bea = OtherUser.lobby("BEA")
        val app = joinAs(bea.code, "ANA")
        // Two participants means the first list has arrived: the other user and this one.
        app.await("the first list") { app.viewModel.state.value.participants.size == 2 }
        // Six seconds of pumped time with no notice shows that people already present at join are
        // not announced.
        app.idle(6_000)
        assertEquals(emptyList<String>(), notes())

        OtherUser(bea.code, "CARL").join()
        app.await("the join notice") { "CARL JOINED THE LOBBY" in notes() }
        bea.leave()
        app.await("the leave notice") { "BEA LEFT THE LOBBY" in notes() }
        // Only the leaver drops out of the list.
        assertEquals(listOf("ANA", "CARL"), app.viewModel.state.value.participants.map { it.name })
    }

    /** Job 13: an alert notifies the others and is marked on their map; double-tapping my own row sets and clears mine. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics for the marker labels
    fun alertNotifiesTheOthersAndMarksTheHolder() {
        val bea = OtherUser.lobby("BEA")
        grantLocation()
        val app = joinAs(bea.code, "ANA")
        app.openMap()

        bea.alert(true)
        app.await("the alert notice") { "BEA ACTIVATED ALERT" in notes() }
        // Only the holder's id is marked; the next check looks at the label layout, which needs
        // native graphics.
        app.await("the holder marked") { app.alertMarked() == listOf(bea.id) }
        assertTrue("her ALERT line inside her label", alertLinesInsideLabels(app.mapView()!!))
        app.awaitText("Needs help")
        bea.alert(false)
        app.await("the mark cleared") { app.alertMarked().isEmpty() }

        // Double-tapping one's own row raises this user's alert, and the server copy the other
        // user reads then carries this user's id and name.
        app.doubleTap("ANA")
        app.await("my alert") { app.viewModel.state.value.lobbyState?.alertUserId == app.viewModel.userId }
        assertEquals(app.viewModel.userId to "ANA", bea.seen()!!.run { alertUserId to alertName })
        app.doubleTap("ANA")
        // Clearing the alert leaves no lobby state at all, locally or on the server, and this user
        // gets no notice of their own alert.
        app.await("my alert cleared") { app.viewModel.state.value.lobbyState == null }
        assertEquals(null, bea.seen())
        assertFalse("ANA ACTIVATED ALERT" in notes())
    }

    /** Job 14: SOS -> confirm -> emergency for the lobby; the others are alerted until the holder ends it. */
    @Test
    fun emergencyRunsFromConfirmUntilTheHolderEndsIt() {
        val bea = OtherUser.lobby("BEA")
        val app = joinAs(bea.code, "ANA")
        // Without a position: past the offline-map card with an address, then the dialog refuses.
        app.awaitText("ENTER ADDRESS")
        // The merged row joins its texts with a comma and a space, so the arrow is part of the
        // label to match.
        app.click("ENTER ADDRESS, ▸")
        // Index 0 is skipped; fields 1 and 2 take the two address lines.
        app.type(1, "Platz der Republik 1")
        app.type(2, "11011")
        app.click("DOWNLOAD FOR THIS ADDRESS")
        // Allows up to 60 s for the download to finish and the lobby to return.
        app.await("the lobby", 60_000) { app.has("SOS") && !app.has("OFFLINE MAP") }
        app.click("SOS")
        app.click("ACTIVATE")
        // With no position the emergency is refused on the device, and nothing reaches the server.
        assertEquals("ENABLE LOCATION FIRST", ShadowToast.getTextOfLatestToast())
        assertEquals(null, bea.seen())

        grantLocation()
        // Tells the view model about the grant, as the result of the permission dialog would.
        app.viewModel.onRuntimePermissionsGranted(true)
        fix()
        app.await("position") { app.viewModel.state.value.myPosition != null }
        app.click("SOS")
        assertTrue(app.has("ACTIVATE EMERGENCY MODE?"))
        app.click("ACTIVATE")
        app.await("my emergency") { bea.seen()?.emergencyUserId == app.viewModel.userId }
        app.awaitText("ANA NEEDS HELP")
        fun pulses() = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == EmergencyPulseReceiver.ACTION }
        assertEquals(0, pulses().size) // in the foreground the in-process vibration loop is enough
        app.click("CALL 112")
        val dial = shadowOf(app.activity).nextStartedActivity
        // Calling opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL to "tel:112", dial.action to dial.dataString)
        app.click("END EMERGENCY")
        app.await("emergency ended") { bea.seen()?.emergencyUserId == null && !app.has("ANA NEEDS HELP") }

        // The app in the background when BEA raises one: notice, continuous vibration, pulse alarms.
        shadowOf(app.activity.application.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.activity.packageName, 0, null).apply { importance = IMPORTANCE_CACHED }))
        bea.emergency(true)
        app.await("the emergency notice") { "BEA ACTIVATED EMERGENCY MODE" in notes() }
        app.awaitText("BEA NEEDS HELP")
        assertFalse(app.has("END EMERGENCY"))
        val vibrator = shadowOf(app.activity.application.getSystemService(VibratorManager::class.java).defaultVibrator)
        assertTrue(vibrator.isVibrating)
        // Repeat index 0 loops the whole pattern, so the vibration does not stop.
        assertEquals(0, vibrator.repeat)
        val pulse = pulses().single()
        alarms.fireAlarm(pulse)
        app.pump()
        // After a pulse, the vibrator holds a one-shot pattern (repeat -1), and a new, later pulse
        // alarm replaces the one that fired.
        assertEquals(-1, vibrator.repeat)
        assertTrue(pulses().single().triggerAtTime > pulse.triggerAtTime)
        // There is no SOS button while another user holds the emergency.
        assertFalse(app.has("SOS"))

        app.click("FIND BEA")
        // Find centres the map on the holder's stored position and selects her.
        assertEquals(bea.lat, app.viewModel.state.value.mapFocusLat!!, 1e-9)
        assertEquals(bea.id, app.viewModel.state.value.selectedParticipantId)
        assertTrue(app.has("EMERGENCY · BACK"))
        app.await("the map on BEA") { abs(app.mapView()!!.mapCenter.latitude - bea.lat) < 1e-4 }

        bea.emergency(false)
        app.await("the emergency cleared") { "BEA ACTIVATED EMERGENCY MODE" !in notes() }
        // Ending the emergency stops the vibration and cancels every pending pulse alarm.
        assertFalse(vibrator.isVibrating)
        assertEquals(0, pulses().size)
    }

    /** Job 15: a meeting point set up in the sheet, placed on the map, counted down, alarmed, removed. */
    @Test
    fun meetingPointsArePlacedTimedAlarmedAndRemoved() {
        val bea = OtherUser.lobby("BEA")
        grantLocation()
        val app = joinAs(bea.code, "ANA")
        app.openMap()
        fun place(label: String, count: Int) = app.run {
            clickMeetingButton()
            type(0, label)
            click("✓")
            await("placing") { has("TAP THE MAP TO PLACE") }
            // tapMap returns the tapped point, and the count check is the proof that the meeting
            // was placed.
            tapMap().also { await("placed") { viewModel.state.value.lobbyState?.meetings?.size == count } }
        }
        val gate = place("GATE 4", 1)
        place("BAR", 2)

        val seen = bea.seen()!!.meetings.sortedBy { it.label }
        assertEquals(listOf("BAR", "GATE 4"), seen.map { it.label })
        assertEquals(listOf("#0a84ff", "#ffd60a"), seen.map { it.color })
        assertEquals(listOf(true, true), seen.map { it.alarm })
        // Each meeting gets a 30-minute duration and an alarm.
        assertEquals(listOf(30, 30), seen.map { it.durationMin })
        // After the sort by label, seen[1] is the gate.
        assertEquals(gate.latitude, seen[1].lat, 1e-6)

        val left = app.viewModel.state.value.meetingRemainingMs!!
        assertTrue(left in 29 * 60_000L..30 * 60_000L)
        // A real second has to pass before the countdown drops; the pump then lets the screen show
        // a value such as 29:58.
        Thread.sleep(1_100)
        app.pump(1_000)
        assertTrue(app.viewModel.state.value.meetingRemainingMs!! < left)
        assertTrue(app.texts().any { it.matches(Regex("29:\\d\\d")) })

        fun held() = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == MeetingAlarmReceiver.ACTION }
        // One alarm per meeting, each set for that meeting's ISO time from the server.
        assertEquals(seen.map { Instant.parse(it.at).toEpochMilli() }.toSet(), held().map { it.triggerAtTime }.toSet())
        // Sending the held PendingIntent runs the receiver as the alarm would.
        held().first { shadowOf(it.operation).savedIntent.getStringExtra(MeetingAlarmReceiver.EXTRA_LABEL) == "GATE 4" }.operation!!.send()
        app.pump()
        assertTrue("GATE 4 — TIME'S UP" in notes())

        app.clickMeetingButton()
        // Removes one meeting with the × button on its row; the set of alarms follows the server's
        // list.
        app.clickOnRow("GATE 4", "×")
        app.await("one removed") { held().size == 1 && bea.seen()?.meetings?.map { it.label } == listOf("BAR") }
        assertEquals("BAR", shadowOf(held().single().operation).savedIntent.getStringExtra(MeetingAlarmReceiver.EXTRA_LABEL))
        app.click("CLEAR ALL")
        // Clearing all leaves no alarms and no lobby state on the server.
        app.await("all removed") { held().isEmpty() && bea.seen() == null }
    }
}
