package com.main.run

import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.ReactApplicationContext
import com.main.WhiteLabelConfigPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Not a test: does React Native's part for the WhiteLabelConfig package (creates its native modules
 * over the app's context, calls each @ReactMethod by name as JavaScript would) and prints the results.
 * Run with the README's React Native command.
 */
@RunWith(RobolectricTestRunner::class)
class ReactNativeExample {

    @Test
    fun run() {
        val registry = NativeModuleRegistry(
            ReactApplicationContext(RuntimeEnvironment.getApplication()),
            listOf(WhiteLabelConfigPackage())
        )
        for (module in registry.moduleNames) {
            println("module $module")
            for (method in registry.getMethodNames(module).sorted()) {
                // Calls with no arguments. A method that needs arguments or is not blocking
                // synchronous throws and ends the run.
                println("  $method() = ${registry.callSyncMethod(module, method)}")
            }
        }
    }
}
