package com.qualador.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The device around the lobby tests: permissions, network, location fixes; and a second user. */
val app: Application get() = RuntimeEnvironment.getApplication()

val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Robolectric gives each test a new Application and main looper but keeps androidx's process-wide
 * singletons from the first test of the JVM: the AndroidViewModelFactory (holding that test's
 * application), ProcessLifecycleOwner (attached to that application) and Compose's main dispatcher
 * (whose posted frame and trampoline callbacks the looper reset dropped, so it waits for them
 * forever). Set them up as a new process has them.
 */
private fun freshProcess() {
    fun <T : Any> T.put(field: String, value: Any?) =
        javaClass.getDeclaredField(field).apply { isAccessible = true }.set(this, value)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val owner = ProcessLifecycleOwner.get() as ProcessLifecycleOwner
    listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { owner.put(it.first, it.second) }
    owner.javaClass.getMethod("attach\$lifecycle_process_release", Context::class.java).invoke(owner, app)
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { ui.put(it, false) }
    ui.put("choreographer", Choreographer.getInstance())
    ui.put("handler", Handler(Looper.getMainLooper()))
    (Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager").getDeclaredField("sent").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
}

private val opened = mutableListOf<AppDriver>()

/** Starts the app as in a new process. */
fun open(): AppDriver {
    freshProcess()
    return AppDriver().also { opened += it }
}

/** Ends the apps a test opened, as the system does, so none of them runs on into the next test. */
fun closeAll() {
    opened.forEach { runCatching { it.controller.pause().stop().destroy() } }
    opened.clear()
    freshProcess()
}

/** Creates a lobby on screen as a user does; returns its code. */
fun AppDriver.createLobby(name: String = "ANNA"): String {
    awaitText("CREATE LOBBY")
    click("CREATE LOBBY")
    awaitText("YOUR NAME")
    type(0, name)
    click("CREATE LOBBY")
    await("the lobby") { viewModel.state.value.lobbyCode.isNotBlank() && has("LOBBY") && !has("YOUR NAME") }
    return viewModel.state.value.lobbyCode
}

fun gpsOn() = shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

/** Location permission granted and the GPS on. */
fun grantLocation() {
    shadowOf(app).grantPermissions(*LOCATION)
    gpsOn()
}

/** The device's network, with internet (Wi-Fi) or none at all. */
fun network(on: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setDefaultNetworkActive(on)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    cm.activeNetwork?.let { shadowOf(cm).setNetworkCapabilities(it, caps) }
}

/** A fresh GPS fix delivered by the device's LocationManager, a second after the one before. */
fun fix(lat: Double, lng: Double = 13.405, accuracy: Float = 5f) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
}

/** What another user's own realtime connection hears on [topic] through [flow], from now on. */
fun <T> hear(topic: String, flow: RealtimeChannel.() -> Flow<T>): List<T> {
    val heard = Collections.synchronizedList(mutableListOf<T>())
    val channel = createSupabaseClient(Server.URL, BuildConfig.SUPABASE_KEY) { install(Realtime) }.channel(topic)
    val messages = channel.flow()
    CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { messages.collect { heard += it } }
    runBlocking { channel.subscribe(blockUntilSubscribed = true) }
    return heard
}
