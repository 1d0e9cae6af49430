package com.qualador.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.model.UserPosition
import com.qualador.app.sync.LobbyRepository
import com.qualador.app.sync.LobbyStateRepository
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Another user of a lobby, played by the app's own repositories under its own user id. */
class OtherUser(val code: String, val name: String, val lat: Double = 52.5205, val lng: Double = 13.4055) {
    val id = "u-$name-${System.nanoTime()}"
    private val session = "s-$id"
    private val repo = LobbyRepository()
    val state = LobbyStateRepository()

    fun join() = runBlocking {
        check(repo.claimSession(code, id, name, session))
        check(repo.upsertLocation(code, id, name, UserPosition(lat, lng, 5, System.currentTimeMillis()), session))
    }

    fun leave() = runBlocking { repo.removeParticipant(code, id, session) }
    fun alert(on: Boolean) = check(runBlocking { state.setAlert(code, id, name, lat, lng, on) })
    fun emergency(on: Boolean) = check(runBlocking { state.setEmergency(code, id, name, lat, lng, on) })
    fun seen() = runBlocking { state.fetch(code) }

    companion object {
        /** A fresh lobby made by another user, who is in it. */
        fun lobby(name: String): OtherUser {
            val code = LobbyCodes.generate()
            check(runBlocking { LobbyRepository().createLobby(code, "owner-$code") })
            return OtherUser(code, name).also { it.join() }
        }
    }
}

val app get() = RuntimeEnvironment.getApplication()

val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

private var opened: AppDriver? = null

/**
 * Before each test: forgets the process-wide AndroidViewModelFactory, which keeps the Application
 * of the test that made it (later tests' view models would get that old Application), and frees
 * Compose's process-wide main dispatcher: a dispatch or frame it had scheduled when Robolectric
 * reset the looper is never delivered, and it would wait for it, so nothing would recompose.
 */
fun freshApp() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .run { isAccessible = true; set(null, null) }
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun Any.clear(name: String) = javaClass.getDeclaredField(name).run { isAccessible = true; setBoolean(this@clear, false) }
    ui.clear("scheduledTrampolineDispatch")
    ui.clear("scheduledFrameDispatch")
    ui.choreographer.clear("mFrameScheduled")
    ui.dispatch(EmptyCoroutineContext, Runnable {})
}

/** After each test: destroys the activity, so its view model stops its lobby work. */
fun closeApp() {
    opened?.run { controller.pause().stop().destroy(); pump(200) }
    opened = null
}

fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** A GPS fix as the device reports it. */
fun fix(lat: Double = 52.5201, lng: Double = 13.4051) =
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 4f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

/** The texts of the notifications showing. */
fun notes(): List<String> = shadowOf(app.getSystemService(NotificationManager::class.java))
    .allNotifications.map { it.extras.getCharSequence("android.text").toString() }

/** Opens the app on a device with Wi-Fi and joins [code] as [name] through the Join screen. */
fun joinAs(code: String, name: String): AppDriver {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val cm = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    })
    return AppDriver().apply {
        opened = this
        pump(200)
        click("JOIN WITH CODE")
        awaitText("LOBBY CODE")
        type(0, name)
        type(1, code)
        click("JOIN LOBBY")
        await("the lobby screen alone") { has(code) && !has("JOIN LOBBY") }
    }
}

/** Gets the app's own position, then past the offline-map card by downloading the map around it. */
fun AppDriver.openMap() {
    fix()
    await("position") { viewModel.state.value.myPosition != null }
    awaitText("DOWNLOAD MAP AROUND ME")
    click("DOWNLOAD MAP AROUND ME")
    await("the map", 60_000) { !has("OFFLINE MAP") && runCatching { mapView() }.isSuccess }
}

/** Pumps for [ms] of looper time while server answers arrive. */
fun AppDriver.idle(ms: Long) = repeat((ms / 50).toInt()) { pump(); Thread.sleep(10) }

fun AppDriver.mapView(): MapView = views(activity.window.decorView).filterIsInstance<MapView>().first()

private fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Ids the map's participant overlay draws as alert holders. */
fun AppDriver.alertMarked(): List<String> {
    val overlay = mapView().overlays.first { it.javaClass.simpleName == "ParticipantOverlay" }
    fun Any.get(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    return (overlay.get("drawSnapshot") as List<*>).filter { it!!.get("isAlert") == true }.map { it!!.get("id") as String }
}

/** Taps the map as osmdroid hands a confirmed single tap to its overlays; returns the point. */
fun AppDriver.tapMap(): GeoPoint {
    val map = mapView()
    val (x, y) = map.width / 2f to map.height / 3f
    val point = map.projection.fromPixels(x.toInt(), y.toInt()) as GeoPoint
    map.overlayManager.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), map)
    pump()
    return point
}

private fun AppDriver.unmerged(): List<SemanticsNode> {
    val root = views(activity.window.decorView).firstNotNullOf { it as? RootForTest }
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    return walk(root.semanticsOwner.unmergedRootSemanticsNode)
}

private fun SemanticsNode.label() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

private fun AppDriver.tap(node: SemanticsNode) {
    node.config[SemanticsActions.OnClick].action!!.invoke()
    pump()
}

/** The map's top-left button (meeting points), which has no text. */
fun AppDriver.clickMeetingButton() {
    val at = IntArray(2).also { mapView().getLocationInWindow(it) }
    val area = Rect(at[0], at[1], at[0] + mapView().width, at[1] + mapView().height)
    tap(unmerged().filter {
        SemanticsActions.OnClick in it.config && it.label().isEmpty() &&
            area.contains(it.boundsInWindow.center.x.toInt(), it.boundsInWindow.center.y.toInt())
    }.minBy { it.boundsInWindow.left })
}

/** Taps the button [text] on the row that shows [row]. */
fun AppDriver.clickOnRow(row: String, text: String) {
    val y = unmerged().first { it.label() == row }.boundsInWindow.center.y
    tap(unmerged().filter { it.label() == text && SemanticsActions.OnClick in it.config }
        .minBy { abs(it.boundsInWindow.center.y - y) })
}
