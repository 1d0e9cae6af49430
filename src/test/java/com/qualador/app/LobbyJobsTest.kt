/*
 * Drives the lobby screens as a user would and checks the results both on screen and in the
 * server's tables through Server.rows, while a repository instance plays the other devices. The
 * helpers build on AppDriver: reach waits out screen transitions, create walks through the Create
 * screen, and otherUsersLobby writes a lobby and a session straight to the server. Preferences are
 * read fresh from the current Application on every use.
 */
package com.qualador.app

import android.content.Intent
import android.net.Uri
import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.local.PreferencesStore
import com.qualador.app.data.remote.SupabaseProvider
import com.qualador.app.sync.LobbyRepository
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 2-5, 7, 8 and 18: the lobby jobs, run through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LobbyJobsTest {
    private val repo = LobbyRepository()
    /**
     * A getter, so every read uses the Application of the running test.
     */
    private val prefs get() = PreferencesStore(RuntimeEnvironment.getApplication())

    @After
    fun close() = AppDriver.closeAll()

    private fun start(intent: Intent? = null) = AppDriver(intent)

    /**
     * The rows of one user's session in one lobby; the tests expect a length of 0 or 1.
     */
    private fun session(code: String, user: String) = Server.rows("lobby_locations", "lobby_code=eq.$code&user_id=eq.$user")

    /** Waits for [text], then lets the screen transition end so the outgoing screen is gone. */
    private fun AppDriver.reach(text: String) {
        awaitText(text)
        pump(1_000)
    }

    /** Creates a lobby on the Create screen and waits for the Lobby screen; returns its code. */
    private fun AppDriver.create(name: String = "Ana"): String {
        reach("CREATE LOBBY")
        click("CREATE LOBBY")
        reach("YOUR NAME")
        type(0, name)
        click("CREATE LOBBY")
        reach("LEAVE")
        return viewModel.state.value.lobbyCode.also { assertTrue(has(it)) }
    }

    /** Another user (another device) makes a lobby on the server and claims a session in it. */
    private fun otherUsersLobby(user: String, name: String) = LobbyCodes.generate().also {
        runBlocking { repo.createLobby(it, user); repo.claimSession(it, user, name, "$user-session") }
    }

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun createShowsTheCodeAndStoresLobbyAndSession() {
        val app = start()
        val code = app.create()
        assertEquals(5, code.length)
        assertEquals(1, Server.rows("lobbies", "lobby_code=eq.$code").length())
        app.await("session row") { session(code, app.viewModel.userId).length() == 1 }
        val row = session(code, app.viewModel.userId).getJSONObject(0)
        assertEquals("ANA", row.getString("name"))
        // The session id in the server row must be the one this device keeps in its preferences.
        assertEquals(prefs.sessionId, row.getString("session_id"))
    }

    @Test
    fun joinByCodeShowsEachToTheOther() {
        val code = otherUsersLobby("bea-id", "BEA")
        val app = start()
        app.reach("JOIN WITH CODE")
        app.click("JOIN WITH CODE")
        app.reach("LOBBY CODE")
        // The button stays disabled until both fields are filled, and a blank name disables it
        // again even when a code is present.
        assertFalse(app.isEnabled("JOIN LOBBY"))
        app.type(0, "Ana")
        assertFalse(app.isEnabled("JOIN LOBBY"))
        app.type(1, LobbyCodes.generate())
        app.type(0, " ")
        assertFalse(app.isEnabled("JOIN LOBBY"))
        app.type(0, "Ana")
        app.click("JOIN LOBBY")
        // A well-formed code with no lobby behind it gives the not-found message.
        app.awaitText("LOBBY NOT FOUND — CHECK THE CODE AND TRY AGAIN.")

        // Typed in lower case, the code still finds the lobby.
        app.type(1, code.lowercase())
        app.click("JOIN LOBBY")
        app.awaitText("BEA")
        assertTrue(app.has(code))
        // Read as the other user sees the lobby, so the new joiner must appear and must not be
        // marked as that user.
        val seenByBea = runBlocking { repo.toParticipants(repo.fetchParticipants(code), "bea-id", null) }
        assertTrue(seenByBea.any { it.name == "ANA" && !it.isYou })
    }

    @Test
    fun lobbyLinksJoinWithASavedNameElseOpenJoinFilledIn() {
        val (a, b, c) = List(3) { otherUsersLobby("owner-$it", "OWNER") }
        // With no saved name, the link opens the Join screen with the code filled in and saves no
        // lobby.
        val noName = start(link("qualador://join/${a.lowercase()}"))
        noName.awaitText("JOIN LOBBY")
        assertTrue(noName.has(a))
        assertTrue(prefs.lobbyCode.isBlank())

        prefs.name = "ANA"
        // With a name saved, both link forms join at once; a new intent to the running activity
        // switches to the third lobby.
        val app = start(link("qualador://join?code=$b"))
        app.awaitText(b)
        assertTrue(app.has("LEAVE"))
        app.controller.newIntent(link("https://lobbylink.example/?lobby=$c"))
        app.awaitText(c)
        assertEquals(c, prefs.lobbyCode)
        app.await("session in $c") { session(c, app.viewModel.userId).length() == 1 }
    }

    @Test
    fun restartResumesASavedLobbyAndAGoneOneGoesHome() {
        val first = start()
        val code = first.create()
        // Destroyed without finish, as when the system ends an app, so the saved lobby is still
        // there for the next start.
        first.controller.pause().stop().destroy()
        val resumed = start()
        resumed.awaitText(code)
        assertTrue(resumed.has("LEAVE"))
        resumed.controller.pause().stop().destroy()

        // A saved code with no lobby on the server: the next start goes Home and marks the lobby
        // as not alive.
        prefs.lobbyCode = LobbyCodes.generate()
        val gone = start()
        gone.awaitText("CREATE LOBBY")
        assertFalse(prefs.isLobbyAlive)
    }

    @Test
    fun shareSendsTheCodeAndALinkThatOpensTheLobby() {
        val app = start()
        val code = app.create()
        app.click("SHARE")
        val started = shadowOf(RuntimeEnvironment.getApplication())
        val chooser = generateSequence { started.nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("CODE: $code"))
        val url = text.lines().last()
        // The link on the last line of the text must lead back to the same code.
        assertEquals(code, DeepLink.lobbyCodeFromIntent(link(url)))
    }

    @Test
    fun leaveBackAndFinishingRemoveTheSession() {
        val app = start()
        val user = app.viewModel.userId
        fun assertLeft(code: String) {
            app.await("session row of $code removed") { session(code, user).length() == 0 }
            assertTrue(prefs.lobbyCode.isBlank() && !prefs.isLobbyAlive)
            // Realtime channel keys end with the lobby code, and none may remain after leaving.
            app.await("realtime channels of $code left") { SupabaseProvider.client.realtime.subscriptions.keys.none { it.endsWith(code) } }
            app.reach("CREATE LOBBY")
            assertFalse(app.has("LEAVE"))
        }
        var code = app.create()
        app.click("LEAVE")
        assertLeft(code)
        code = app.create()
        // System back from the lobby leaves it, just as the LEAVE button does.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertLeft(code)

        code = app.create()
        // Finishing before destroy removes the session by the time destroy returns, so the checks
        // below need no wait.
        app.activity.finish()
        app.controller.pause().stop().destroy()
        assertEquals(0, session(code, user).length())
        assertTrue(prefs.lobbyCode.isBlank())
    }

    @Test
    fun sessionClaimedOnAnotherDeviceSendsThisOneHomeAfterTwoStrikes() {
        val app = start()
        val code = app.create()
        // Claims this user's session under another session id, as a second device would.
        runBlocking { repo.claimSession(code, app.viewModel.userId, "ANA", "other-device") }
        // Twenty rounds give 6 s of pumped looper time and 1 s of real sleep; the app must still
        // be in the lobby, because the claim is younger than 12 s.
        repeat(20) { app.pump(300); Thread.sleep(50) }
        assertTrue("kicked before the claim was 12 s old", app.has(code))
        // Allows up to 25 s for the two strikes that send the app Home.
        app.await("kicked", 25_000) { app.has("CREATE LOBBY") }
        assertTrue(prefs.lobbyCode.isBlank())
        assertTrue(app.viewModel.state.value.kickedAlert)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("back from Home leaves the app", app.activity.isFinishing)
        // The other device's claim stays on the server; being sent Home deletes nothing.
        assertEquals("other-device", session(code, app.viewModel.userId).getJSONObject(0).getString("session_id"))
    }
}

