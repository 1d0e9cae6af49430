/*
 * Test harness that drives the real activity through Compose semantics, with extension helpers
 * that read a node's text and a small reader for server rows. Each AppDriver resets process-wide
 * state, builds the activity and joins the companion's open list so that closeAll can end it.
 * Tests act on the text they see through click, type and has, and read the view model for state
 * the screen doesn't show.
 */
package com.qualador.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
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
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.qualador.app.ui.LobbyViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs MainActivity on Robolectric as a user would: it reads the screen's semantics and taps and
 * types through their actions. The main looper and frames advance only in [pump], so the Home
 * radar's endless animation can't keep the looper busy; [await] pumps while real server calls run.
 * Each start first closes the apps still open and gives the host a new process's singletons; a
 * test ends its apps with [closeAll] (in its @After), so none runs on into the next test.
 */
class AppDriver(intent: Intent? = null) {
    /**
     * Order matters: earlier apps are stopped before the singletons are reset, and frames are
     * paused before the new activity is built, so its first frame waits for pump.
     */
    init {
        closeAll()
        freshProcess()
        ShadowChoreographer.setPaused(true)
    }

    /**
     * setup() runs create, start and resume; the driver joins open right here, so closeAll reaches
     * it even if the following init block throws.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { open += this }

    init {
        // The app looks for a saved lobby 200 ms after it starts, on real time (Compose's effect
        // clock), and opens again the one it finds, even one made meanwhile: no user is that quick,
        // so a test starts only then. The first pump starts that effect, the last one runs it.
        pump()
        // A real sleep, because pumped looper time does not move the effect clock; 300 ms leaves a
        // margin over the 200 ms delay.
        Thread.sleep(300)
        pump()
    }

    val activity: MainActivity get() = controller.get()
    /**
     * Looked up on each read through the activity's store with the default Android factory, so it
     * returns the same instance the screen uses.
     */
    val viewModel: LobbyViewModel
        get() = ViewModelProvider(
            activity,
            ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application),
        )[LobbyViewModel::class.java]

    /**
     * Runs every main-looper task that falls due within the next ms of looper time and moves the
     * clock on by that much; the default is 50 ms.
     */
    fun pump(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Pumps until [done] holds, for at most [timeoutMs] of real time. */
    fun await(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The deadline is in nanoseconds: 15_000 ms gives 15_000_000_000 ns from now.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what; screen: ${texts()}" }
            pump()
            // The short real sleep gives background threads, such as server calls, time to finish
            // between pumps.
            Thread.sleep(10)
        }
    }

    fun awaitText(text: String, timeoutMs: Long = 15_000) = await("\"$text\"", timeoutMs) { has(text) }

    /**
     * Uses unmerged nodes, so each text element is its own entry instead of being joined with its
     * siblings'.
     */
    fun texts(): List<String> = nodes(merged = false).map { it.text() }.filter { it.isNotEmpty() }

    fun has(text: String): Boolean = texts().any { it == text }

    fun click(text: String) {
        // Searches the merged tree, where a button's label and its click action share one node;
        // when several nodes match, the last one in walk order wins.
        val node = nodes().lastOrNull { it.text() == text && SemanticsActions.OnClick in it.config }
            ?: error("no button \"$text\" on screen: ${texts()}")
        // Calls the click lambda directly instead of sending touch input, then pumps so the result
        // recomposes.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }

    /**
     * A node without the Disabled property counts as enabled; throws NoSuchElementException when
     * no clickable node has the text.
     */
    fun isEnabled(text: String): Boolean =
        nodes().last { it.text() == text && SemanticsActions.OnClick in it.config }
            .config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the [index]th text field of the screen, replacing its text. */
    fun type(index: Int, value: String) {
        // Fields are in tree-walk order, so index 0 is the first editable field reached in a
        // depth-first walk from the root.
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        pump()
    }

    /** Ends the app as the system does (pause, stop, destroy), so its view model's loops stop. */
    fun close() {
        // Each step runs only from the state it leaves behind, so an app that is already stopped
        // does only what remains and a destroyed one does nothing.
        val lifecycle = activity.lifecycle
        if (lifecycle.currentState == Lifecycle.State.RESUMED) controller.pause()
        if (lifecycle.currentState == Lifecycle.State.STARTED) controller.stop()
        if (lifecycle.currentState == Lifecycle.State.CREATED) controller.destroy()
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The screen's semantics nodes, after a layout pass (pump() runs none, so a lazy list's new rows would be missing). */
    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        // Forces measure and layout first; returns an empty list when the window holds no Compose
        // root.
        val root = composeRoot(activity.window.decorView)?.apply { measureAndLayoutForTest() } ?: return emptyList()
        val owner = root.semanticsOwner
        // Pre-order walk: a parent comes before its children, and this order is the one click,
        // type and isEnabled rely on.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return walk(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
    }

    private fun composeRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    companion object {
        /**
         * Every driver built since the last closeAll; the init block of the next driver closes
         * them as well.
         */
        private val open = mutableListOf<AppDriver>()
        private var attachedTo: Application? = null

        /** Closes every app still open. */
        fun closeAll() {
            open.forEach { it.close() }
            open.clear()
        }

        /**
         * Robolectric gives each test a new Application, Choreographer and main-looper queue, while
         * androidx keeps process-wide singletons from earlier tests: the view model factory (with its
         * Application and prefs), Compose's main dispatcher (its Choreographer, and "already
         * scheduled" flags and a snapshot "sent" flag whose callbacks the looper reset dropped, so
         * nothing would recompose) and ProcessLifecycleOwner (its counters, attached to an old
         * Application). Set them up as a new process has them; a restart in the same test keeps its
         * Application, and ProcessLifecycleOwner stays attached to it. That attach is no reset: it does
         * the host's part for the manifest's InitializationProvider, which Robolectric doesn't start.
         */
        private fun freshProcess() {
            // Writes a private field through reflection on the receiver's own class;
            // getDeclaredField does not see superclass fields.
            fun Any.put(field: String, value: Any?) = javaClass.getDeclaredField(field).apply { isAccessible = true }.set(this, value)
            // Clearing the cached factory makes getInstance build a new one on the current
            // Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            // Both the dispatcher and its frame clock hold a Choreographer, and each gets this
            // test's instance.
            ui.put("choreographer", Choreographer.getInstance())
            ui.frameClock.put("choreographer", Choreographer.getInstance())
            // An async handler on this test's main looper replaces the dispatcher's old handler.
            ui.put("handler", Handler.createAsync(Looper.getMainLooper()))
            ui.put("scheduledTrampolineDispatch", false)
            ui.put("scheduledFrameDispatch", false)
            val snapshots = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
            (snapshots.getDeclaredField("sent").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
            val app = RuntimeEnvironment.getApplication()
            if (app === attachedTo) return
            val owner = ProcessLifecycleOwner.get() as ProcessLifecycleOwner
            // Zero counters with both flags true is the owner's state before any activity has
            // started.
            listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { owner.put(it.first, it.second) }
            // attach is internal, so it is called by its mangled JVM name.
            owner.javaClass.getMethod("attach\$lifecycle_process_release", Context::class.java).invoke(owner, app)
            attachedTo = app
        }
    }
}

fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** A node's texts as one string, with a text field's text. */
fun SemanticsNode.text(): String = texts().joinToString() + config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

/** The rows the stand-in server holds, read over its REST API like any client. */
object Server {
    const val URL = BuildConfig.SUPABASE_URL

    fun rows(table: String, query: String): JSONArray {
        // The PostgREST path is the table name followed by a filter query such as
        // lobby_code=eq.<code>.
        val connection = URL("$URL/rest/v1/$table?$query").openConnection() as HttpURLConnection
        // Sends only the app's key as the apikey header; an HTTP error status makes inputStream
        // throw instead of returning an empty array.
        connection.setRequestProperty("apikey", BuildConfig.SUPABASE_KEY)
        return connection.inputStream.bufferedReader().use { JSONArray(it.readText()) }
    }
}
