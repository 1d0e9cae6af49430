/*
 * Fills the Contact form and first leaves the message empty to see the refusal. It then stops the
 * local services so sending fails and the error shows, and finally restarts them and sends again.
 * The row is looked up on the server by its unique message and the name, and exactly one must
 * exist, so the failed attempt stored nothing extra.
 */
package com.qualador.app

import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: a support message from the Contact screen, sent to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SupportMessageTest {
    @After
    fun close() = AppDriver.closeAll()

    /**
     * Runs the script with the command and requires exit code 0, so a failed stop or start ends
     * the test.
     */
    private fun standIns(command: String) =
        assertEquals(0, ProcessBuilder("stubs/stand-ins.sh", command).inheritIO().start().waitFor())

    @Test
    fun messageIsStoredEmptyFieldsAreRefusedAndAFailureIsShown() {
        val app = AppDriver()
        app.awaitText("SUPPORT")
        app.click("SUPPORT")
        app.awaitText("SEND MESSAGE")
        app.pump(1_000)
        // The random suffix makes the server query match only this run's row.
        val message = "map-stays-grey-${UUID.randomUUID()}"
        app.type(0, "Ana")
        app.type(1, "ana@mail.example")
        app.click("SEND MESSAGE")
        app.awaitText("PLEASE FILL IN ALL FIELDS.")
        app.type(2, message)

        standIns("stop")
        try {
            app.click("SEND MESSAGE")
            // The failure's own message (its first line), as the screen shows it: upper case.
            app.await("the failure") { app.texts().any { it.contains("SUPPORT_MESSAGES") && it.endsWith("CONNECTION REFUSED") } }
        } finally {
            // finally restarts the services even when the wait fails, so later tests find a
            // server.
            standIns("start")
        }
        app.click("SEND MESSAGE")
        app.awaitText("CREATE LOBBY")
        assertEquals(1, Server.rows("support_messages", "message=eq.$message&name=eq.Ana").length())
    }
}
