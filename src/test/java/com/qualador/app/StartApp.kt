/*
 * Opens the app once under Robolectric with native graphics, lets 1.5 s of looper time pass, then
 * prints every screen text and saves a screenshot. The path comes from the qualador.screenshot
 * system property, or else target/screenshot.png, resolved against the working directory.
 */
package com.qualador.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on its host, Robolectric: `./build.sh start` runs this alone. It opens
 * MainActivity, prints the texts of the first screen and writes a PNG screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = AppDriver()
        app.pump(1_500)
        println("Screen texts:")
        app.texts().forEach { println("  $it") }
        val file = File(System.getProperty("qualador.screenshot", "target/screenshot.png")).absoluteFile
        app.screenshot(file)
        println("Screenshot: $file")
    }
}
