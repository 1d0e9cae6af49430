package com.qualador.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.qualador.app.ui.LobbyViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs MainActivity on Robolectric as a user would: it reads the screen's semantics and taps and
 * types through their actions. The main looper and frames advance only in [pump], so the Home
 * radar's endless animation can't keep the looper busy; [await] pumps while real server calls run.
 */
class AppDriver(intent: Intent? = null) {
    init {
        ShadowChoreographer.setPaused(true)
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val viewModel: LobbyViewModel
        get() = ViewModelProvider(
            activity,
            ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application),
        )[LobbyViewModel::class.java]

    fun pump(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Pumps until [done] holds, for at most [timeoutMs] of real time. */
    fun await(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what; screen: ${texts()}" }
            pump()
            Thread.sleep(10)
        }
    }

    fun awaitText(text: String, timeoutMs: Long = 15_000) = await("\"$text\"", timeoutMs) { has(text) }

    fun texts(): List<String> = nodes(merged = false).map { it.text() }.filter { it.isNotEmpty() }

    fun has(text: String): Boolean = texts().any { it == text }

    fun click(text: String) {
        val node = nodes().lastOrNull { it.text() == text && SemanticsActions.OnClick in it.config }
            ?: error("no button \"$text\" on screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }

    fun isEnabled(text: String): Boolean =
        nodes().last { it.text() == text && SemanticsActions.OnClick in it.config }
            .config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the [index]th text field of the screen, replacing its text. */
    fun type(index: Int, value: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        pump()
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val owner = composeRoot(activity.window.decorView)?.semanticsOwner ?: return emptyList()
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return walk(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
    }

    private fun composeRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun SemanticsNode.text(): String =
        config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text } +
            config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
}

/** The rows the stand-in server holds, read over its REST API like any client. */
object Server {
    const val URL = BuildConfig.SUPABASE_URL

    fun rows(table: String, query: String): JSONArray {
        val connection = URL("$URL/rest/v1/$table?$query").openConnection() as HttpURLConnection
        connection.setRequestProperty("apikey", BuildConfig.SUPABASE_KEY)
        return connection.inputStream.bufferedReader().use { JSONArray(it.readText()) }
    }
}
