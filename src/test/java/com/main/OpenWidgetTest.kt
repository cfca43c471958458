package com.main

import com.main.AppDriver.launch
import com.main.AppDriver.texts
import com.main.AppDriver.waitFor
import com.melvinia.beacon.internal.domain.suggestions.BeaconSuggestionsActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenWidgetTest {

    @Test
    fun launcherOpensDocsHomeWithSuggestionsFromTheApi() {
        val screen = launch()
        assertTrue(screen.javaClass.name, screen is BeaconSuggestionsActivity)
        waitFor("suggestions") { texts(screen).any { it.contains("Service status") } }
        println("docs home shows: " + texts(screen))
    }
}
