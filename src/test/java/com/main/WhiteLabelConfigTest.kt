/*
 * Creates the app's React Native package through the registry, calls each JavaScript-callable
 * method of its single WhiteLabelConfig module, and checks the returned white-label values.
 */
package com.main

import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** React Native creates WhiteLabelConfigPackage's modules and JavaScript calls each method by name. */
@RunWith(RobolectricTestRunner::class)
class WhiteLabelConfigTest {

    @Test
    fun reactNativeReadsTheWhiteLabelValues() {
        val app = RuntimeEnvironment.getApplication()
        val registry = NativeModuleRegistry(ReactApplicationContext(app), listOf(WhiteLabelConfigPackage()))
        assertEquals(listOf("WhiteLabelConfig"), registry.moduleNames)

        val values = registry.getMethodNames("WhiteLabelConfig")
            .associateWith { registry.callSyncMethod("WhiteLabelConfig", it) }
        println("WhiteLabelConfig: $values")
        assertEquals(19, values.size)
        assertEquals("1.2.7", values["getAppVersion"])
        assertEquals(app.getString(R.string.white_label_app_name), values["getAppName"])
        // The gradients come back as arrays and are turned into plain lists so they can be
        // compared as lists.
        assertEquals(listOf("#335daf", "#335daf", "#335daf"), (values["getHeaderGradient"] as WritableArray).toArrayList())
        assertEquals(listOf("#335daf", "#335daf"), (values["getTabsGradient"] as WritableArray).toArrayList())
        val colours = values.filterKeys { it.endsWith("Color") }
        // Fourteen of the 19 method names end in "Color", and each of their values must be a
        // string of "#" followed by six hex digits.
        assertEquals(14, colours.size)
        assertTrue(colours.toString(), colours.values.all { it is String && it.matches(Regex("#[0-9a-fA-F]{6}")) })
    }
}
