/*
 * Top-level helpers shared by the Robolectric tests. They set device state through Robolectric
 * shadows: permissions, Wi-Fi, GPS fixes, notifications and alarms. They play other lobby members
 * through the app's own repositories or a separate realtime client. They also add screen steps to
 * AppDriver on top of its click, type, await and pump. Screen helpers read Compose semantics nodes
 * or walk the view tree for the osmdroid MapView. The marker helpers record drawing calls on a
 * canvas instead of reading pixels.
 */
package com.qualador.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.model.UserPosition
import com.qualador.app.sync.LobbyRepository
import com.qualador.app.sync.LobbyStateRepository
import com.qualador.app.ui.components.ParticipantOverlay
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import java.time.Duration
import java.util.Collections
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The device around the app tests (permissions, network, GPS, notices, alarms), other users, and steps on screen. */
val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Fine before coarse; tests compare the requested list against this array in order, so the order
 * matters.
 */
val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * The shadow AlarmManager, through which tests inspect scheduled alarms.
 */
val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

/**
 * Only the GPS provider is enabled, and fix delivers its locations under that provider.
 */
fun gpsOn() = shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

/** Location permission granted and the GPS on. */
fun grantLocation() {
    // Granted in the shadow application, so the app's checks pass without a prompt.
    shadowOf(app).grantPermissions(*LOCATION)
    gpsOn()
}

/** The device's network: Wi-Fi with internet, or none at all. */
fun network(on: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    // Switches the default network on or off; the capabilities below are always Wi-Fi with
    // internet.
    shadowOf(cm).setDefaultNetworkActive(on)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // If activeNetwork is null, no capabilities are set.
    cm.activeNetwork?.let { shadowOf(cm).setNetworkCapabilities(it, caps) }
}

/** A fresh GPS fix delivered by the device's LocationManager, a second after the one before. */
fun fix(lat: Double = 52.5201, lng: Double = 13.405, accuracy: Float = 5f) {
    // Advancing the main looper by one second first runs pending main-thread work and spaces
    // successive fixes one second apart in looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            // time comes from the wall clock and elapsedRealtimeNanos from the system clock, so an
            // age check on either clock sees a fresh fix.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
}

/** The texts of the notifications showing. */
fun notes(): List<String> = shadowOf(app.getSystemService(NotificationManager::class.java))
    .allNotifications.map { it.extras.getCharSequence("android.text").toString() }

/** What another user's own realtime connection hears on [topic] through [flow], from now on. */
fun <T> hear(topic: String, flow: RealtimeChannel.() -> Flow<T>): List<T> {
    // Synchronized because the collector appends from an IO thread while the test reads from its
    // own.
    val heard = Collections.synchronizedList(mutableListOf<T>())
    // A new client on every call, so the listener is a realtime connection apart from the app's.
    val channel = createSupabaseClient(Server.URL, BuildConfig.SUPABASE_KEY) { install(Realtime) }.channel(topic)
    val messages = channel.flow()
    // UNDISPATCHED runs collect on this thread up to its first suspension, so collection is under
    // way before subscribe and messages from then on are recorded.
    CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { messages.collect { heard += it } }
    runBlocking { channel.subscribe(blockUntilSubscribed = true) }
    // The list keeps growing after return; callers poll it inside await.
    return heard
}

/** Another user of a lobby, played by the app's own repositories under its own user id. */
class OtherUser(val code: String, val name: String, val lat: Double = 52.5205, val lng: Double = 13.4055) {
    /**
     * The nanoTime suffix keeps ids apart even for two users with the same name in one run.
     */
    val id = "u-$name-${System.nanoTime()}"
    private val session = "s-$id"
    private val repo = LobbyRepository()
    val state = LobbyStateRepository()

    /**
     * Claims the session first and then upserts the position under that session; check throws
     * IllegalStateException if either call returns false.
     */
    fun join() = runBlocking {
        check(repo.claimSession(code, id, name, session))
        check(repo.upsertLocation(code, id, name, UserPosition(lat, lng, 5, System.currentTimeMillis()), session))
    }

    fun leave() = runBlocking { repo.removeParticipant(code, id, session) }
    /**
     * Alert and emergency both send the user's fixed coordinates and throw if the repository
     * returns false.
     */
    fun alert(on: Boolean) = check(runBlocking { state.setAlert(code, id, name, lat, lng, on) })
    fun emergency(on: Boolean) = check(runBlocking { state.setEmergency(code, id, name, lat, lng, on) })
    fun seen() = runBlocking { state.fetch(code) }

    companion object {
        /** A fresh lobby made by another user, who is in it. */
        fun lobby(name: String): OtherUser {
            // A fresh generated code with an owner id derived from it, distinct from the id of the
            // user who then joins.
            val code = LobbyCodes.generate()
            check(runBlocking { LobbyRepository().createLobby(code, "owner-$code") })
            return OtherUser(code, name).also { it.join() }
        }
    }
}

/** Creates a lobby on screen as a user does; returns its code once the lobby shows its offline-map card. */
fun AppDriver.createLobby(name: String = "ANNA"): String {
    // The start screen and the name form both show CREATE LOBBY, so the first click opens the form
    // and the second submits it.
    awaitText("CREATE LOBBY")
    click("CREATE LOBBY")
    awaitText("YOUR NAME")
    type(0, name)
    click("CREATE LOBBY")
    // Also waiting for YOUR NAME to vanish ensures the form has left, not only that a code was
    // set.
    await("the lobby") { viewModel.state.value.lobbyCode.isNotBlank() && has("OFFLINE MAP") && !has("YOUR NAME") }
    return viewModel.state.value.lobbyCode
}

/** Opens the app on a device with Wi-Fi and joins [code] as [name] through the Join screen. */
fun joinAs(code: String, name: String): AppDriver {
    // Only notifications are granted here; location stays as the test left it.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    network(true)
    return AppDriver().apply {
        pump(200)
        click("JOIN WITH CODE")
        awaitText("LOBBY CODE")
        type(0, name)
        type(1, code)
        click("JOIN LOBBY")
        // Both conditions are needed: the code shows and JOIN LOBBY is gone, so the join form is
        // no longer on screen.
        await("the lobby screen alone") { has(code) && !has("JOIN LOBBY") }
    }
}

/** Waits until the screen being left has gone, its [text] with it. */
fun AppDriver.left(text: String) = await("leaving \"$text\"") { !has(text) }

/** Pumps for [ms] of looper time while server answers arrive. */
fun AppDriver.idle(ms: Long) = repeat((ms / 50).toInt()) { pump(); Thread.sleep(10) }

/** Waits for the takeaway's download to end saved; returns the progress labels it showed. */
fun AppDriver.awaitMapSaved(): Set<String> {
    val progress = mutableSetOf<String>()
    await("map saved", 30_000) {
        // Labels are gathered on every poll because each progress label shows only briefly; the
        // set drops repeats.
        progress += texts().filter { it.startsWith("DOWNLOADING… ") }
        // Only the latest toast counts, so a later toast would hide the saved one and the wait
        // would run to its 30 s limit.
        ShadowToast.getTextOfLatestToast() == "MAP SAVED FOR OFFLINE USE"
    }
    return progress
}

/** Gets the app's own position, then past the offline-map card by downloading the map around it. */
fun AppDriver.openMap() {
    // The default fix, then a wait until the view model holds it before the download button is
    // used.
    fix()
    await("position") { viewModel.state.value.myPosition != null }
    awaitText("DOWNLOAD MAP AROUND ME")
    click("DOWNLOAD MAP AROUND ME")
    await("the map", 60_000) { !has("OFFLINE MAP") && mapView() != null }
}

/**
 * Depth-first search from the window's decor view, returning the first MapView in child order, or
 * null if none is attached.
 */
fun AppDriver.mapView(): MapView? {
    fun find(v: View): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(activity.window.decorView)
}

/** The labels ParticipantOverlay draws for its markers. */
fun markerNames(map: MapView): List<String> {
    val names = mutableListOf<String>()
    // A bitmap of the map's size backs the canvas, so the map must be laid out with a nonzero
    // size; drawText only records the label.
    val canvas = object : Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)) {
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            names += text
        }
    }
    // Draws with shadow false, the overlay's normal pass.
    map.overlays.filterIsInstance<ParticipantOverlay>().forEach { it.draw(canvas, map, false) }
    return names
}

/** Whether ParticipantOverlay draws each "ALERT" line (baseline plus descent) inside the label pill drawn before it. */
fun alertLinesInsideLabels(map: MapView): Boolean {
    // pill holds the round rect drawn most recently, and each ALERT line is compared with it;
    // before any pill it is an empty rect with bottom 0.
    var pill = RectF()
    var inside = true
    val canvas = object : Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)) {
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
            pill = RectF(rect)
        }
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            // A baseline at y 100 with descent 4 needs pill.bottom of at least 104; one miss keeps
            // the result false.
            if (text == "ALERT") inside = inside && y + paint.descent() <= pill.bottom
        }
    }
    map.overlays.filterIsInstance<ParticipantOverlay>().forEach { it.draw(canvas, map, false) }
    return inside
}

/** Ids the map's participant overlay draws as alert holders. */
fun AppDriver.alertMarked(): List<String> {
    val overlay = mapView()!!.overlays.first { it is ParticipantOverlay }
    // Reflection reads private fields by name, so renaming drawSnapshot, isAlert or id breaks this
    // helper only at run time.
    fun Any.get(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    return (overlay.get("drawSnapshot") as List<*>).filter { it!!.get("isAlert") == true }.map { it!!.get("id") as String }
}

/** Taps the map as osmdroid hands a confirmed single tap to its overlays; returns the point. */
fun AppDriver.tapMap(): GeoPoint {
    val map = mapView()!!
    // Centered horizontally and a third of the way down.
    val (x, y) = map.width / 2f to map.height / 3f
    // The pixel is converted to a geo point before the tap, so the caller learns where the tap
    // landed.
    val point = map.projection.fromPixels(x.toInt(), y.toInt()) as GeoPoint
    // Handed straight to the overlay manager as an ACTION_UP with zero times, which skips the
    // map's gesture detection.
    map.overlayManager.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), map)
    pump()
    return point
}

/** The screen's clickable nodes, merged as a user sees them. */
fun AppDriver.clickables(): List<SemanticsNode> = nodes().filter { SemanticsActions.OnClick in it.config }

/**
 * Invokes the node's click action directly instead of sending touches, then pumps so the result
 * shows.
 */
fun AppDriver.tap(node: SemanticsNode) {
    node.config[SemanticsActions.OnClick].action!!.invoke()
    pump()
}

/** The map's top-left button (meeting points), which has no text. */
fun AppDriver.clickMeetingButton() {
    val map = mapView()!!
    // The map's window offset plus its size gives its area in window coordinates, matching
    // boundsInWindow.
    val at = IntArray(2).also { map.getLocationInWindow(it) }
    val area = Rect(at[0], at[1], at[0] + map.width, at[1] + map.height)
    // Unmerged nodes keep the text-less button as its own node; among those centered inside the
    // map, the leftmost is tapped.
    tap(nodes(merged = false).filter {
        SemanticsActions.OnClick in it.config && it.text().isEmpty() &&
            area.contains(it.boundsInWindow.center.x.toInt(), it.boundsInWindow.center.y.toInt())
    }.minBy { it.boundsInWindow.left })
}

/** Taps the button [text] on the row that shows [row]. */
fun AppDriver.clickOnRow(row: String, text: String) {
    // The first node showing the row text sets the height, and the button with that text whose
    // center is vertically nearest is tapped.
    val y = nodes(merged = false).first { it.text() == row }.boundsInWindow.center.y
    tap(nodes(merged = false).filter { it.text() == text && SemanticsActions.OnClick in it.config }
        .minBy { abs(it.boundsInWindow.center.y - y) })
}

/** Double-taps the text [text] with touch events to the activity's window, two taps 140 ms apart. */
fun AppDriver.doubleTap(text: String) {
    val at = nodes(merged = false).first { it.text() == text }.boundsInWindow.center
    // Each tap reads its own down time, so its down and up share it; the 20 ms plus 120 ms of
    // pumping after each up makes the 140 ms gap before the next down.
    repeat(2) {
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), it, at.x, at.y, 0))
            pump(20)
        }
        pump(120)
    }
}
