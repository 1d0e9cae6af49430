package com.qualador.app

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.qualador.app.ui.components.ParticipantOverlay
import kotlin.coroutines.ContinuationInterceptor
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The device around the map tests: location, network, the lobby, the map view and its markers. */
object MapTestKit {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** A GPS fix through LocationManager, which the fused location stand-in listens to. */
    fun fix(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat
            it.longitude = lng
            it.accuracy = 5f
            it.time = System.currentTimeMillis()
        },
    )

    /** Robolectric's network has no internet capability until this gives it one. */
    fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * A fresh AppDriver. The view model factory is a process-wide singleton that would keep the
     * previous test's Application, so it is dropped first, and so are the prefs left on disk.
     */
    fun driver(): AppDriver {
        fun set(o: Any?, field: String, value: Any?) =
            (o?.javaClass ?: ViewModelProvider.AndroidViewModelFactory::class.java).getDeclaredField(field)
                .apply { isAccessible = true }.set(o, value)
        set(null, "_instance", null)
        // Compose's AndroidUiDispatcher.Main is one per JVM too: it keeps the first test's
        // Choreographer, which Robolectric replaces for each test, and flags for callbacks whose
        // queue Robolectric dropped, so later tests would never recompose.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        set(ui, "choreographer", Choreographer.getInstance())
        set(ui.frameClock, "choreographer", Choreographer.getInstance())
        set(ui, "scheduledTrampolineDispatch", false)
        set(ui, "scheduledFrameDispatch", false)
        app.getSharedPreferences("qualador", 0).edit().clear().commit()
        return AppDriver().also { last = it }
    }

    private var last: AppDriver? = null

    /** Stops the test's view model, whose loops would otherwise run on into the next test. */
    fun end() {
        last?.activity?.viewModelStore?.clear()
    }

    /** Waits until the screen being left has gone, its [text] with it. */
    fun AppDriver.left(text: String) = await("leaving \"$text\"") { !has(text) }

    /** Creates a lobby from Home; returns its code once the takeaway shows. */
    fun AppDriver.createLobby(name: String): String {
        pump(100)
        click("CREATE LOBBY")
        left("JOIN WITH CODE")
        type(0, name)
        click("CREATE LOBBY")
        awaitText("OFFLINE MAP")
        left("YOUR NAME")
        return viewModel.state.value.lobbyCode
    }

    /** Waits for the takeaway's download to end saved; returns the progress labels it showed. */
    fun AppDriver.awaitMapSaved(): Set<String> {
        val progress = mutableSetOf<String>()
        await("map saved", 30_000) {
            progress += texts().filter { it.startsWith("DOWNLOADING… ") }
            ShadowToast.getTextOfLatestToast() == "MAP SAVED FOR OFFLINE USE"
        }
        return progress
    }

    /**
     * Clickable semantics nodes of the screen, merged as a user sees them, after a layout pass (a
     * frame's draw would run it: pump() doesn't, so a lazy list's new rows would not be composed).
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun AppDriver.clickables(): List<SemanticsNode> {
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        val root = root(activity.window.decorView)!!.apply { measureAndLayoutForTest() }
        return walk(root.semanticsOwner.rootSemanticsNode).filter { SemanticsActions.OnClick in it.config }
    }

    fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun AppDriver.tap(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }

    fun AppDriver.mapView(): MapView? {
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    /** The labels ParticipantOverlay draws for its markers. */
    fun markerNames(map: MapView): List<String> {
        val names = mutableListOf<String>()
        val canvas = object : Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                names += text
            }
        }
        map.overlays.filterIsInstance<ParticipantOverlay>().forEach { it.draw(canvas, map, false) }
        return names
    }
}
