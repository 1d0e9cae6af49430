/*
 * Starts the app and checks that the three entry actions are among the visible texts, in any
 * order.
 */
package com.qualador.app

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app opens on Home. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @After
    fun close() = AppDriver.closeAll()

    @Test
    fun opensOnHomeWithItsThreeActions() {
        val app = AppDriver()
        // An extra 100 ms of looper time before reading the screen.
        app.pump(100)
        assertTrue(app.texts().containsAll(listOf("CREATE LOBBY", "JOIN WITH CODE", "SUPPORT")))
    }
}
