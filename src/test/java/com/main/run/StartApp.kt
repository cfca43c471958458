package com.main.run

import com.main.AppDriver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: starts the app as Android starts a launcher, with the help-desk stand-in up, and
 * prints what the first screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val screen = AppDriver.launch()
        var shown = AppDriver.texts(screen)
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 15000
        // Idles every 50 ms until the screen's texts stay unchanged for 1 s, giving up after 15 s
        // in all.
        while (System.currentTimeMillis() - stableSince < 1000 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            AppDriver.idle()
            val now = AppDriver.texts(screen)
            if (now != shown) {
                shown = now
                stableSince = System.currentTimeMillis()
            }
        }
        println("Stand-in help-desk API: ${AppDriver.server.baseUrl}")
        println("First screen: ${screen.javaClass.simpleName}")
        shown.forEach { println("  $it") }
    }
}
