package com.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.standin.HelpDeskStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives the app as Android does under Robolectric: one help-desk stand-in per test JVM (the app's
 * API hosts are pointed at it before any app class reads them), the launcher started from its
 * launcher intent, and each screen the app starts built from the intent the app sent.
 */
object AppDriver {

    /**
     * The property is lazy and touched in init and in launch, so the server starts and the host
     * properties are set before any app class reads them. Every later use gets the same instance.
     */
    val server: HelpDeskStandIn by lazy {
        HelpDeskStandIn().apply {
            start()
            setAppHostProperties()
        }
    }

    init {
        server
    }

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.app.equilibrium", BeaconActivity::class.java.name)

    /** Starts the launcher and follows the screens it starts to the first one that stays. */
    fun launch(intent: Intent = launcherIntent()): Activity {
        server
        val launcher = Robolectric.buildActivity(BeaconActivity::class.java, intent).setup().get()
        return follow(launcher)
    }

    /** Builds the activity [from] started last, and the ones that one starts, until none is started. */
    fun follow(from: Activity, timeoutMs: Long = 15000): Activity {
        var current = from
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            // nextStartedActivity removes the intent it returns, so each started screen is built
            // only once.
            val next = shadowOf(current).nextStartedActivity
            if (next != null) {
                current = start(next).get()
                continue
            }
            // A finishing activity, or the config screen while it still loads, keeps the loop
            // waiting for a next screen until the timeout.
            if (!current.isFinishing) {
                // Give a screen that loads before it routes (the config screen) the time to answer.
                if (current.javaClass.simpleName != "BeaconConfigActivity") return current
            }
            Thread.sleep(20)
        }
        // On timeout the last activity is returned as it is, even if it is finishing.
        return current
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): ActivityController<Activity> {
        // The intent must name an explicit component; an implicit one throws here.
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * This runs only what is due on the main looper. Work on other threads is waited for by the
     * callers' polling.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [condition] holds: the app's requests run on real threads. */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The texts of the visible text views (buttons and fields included) of [activity]. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // isShown also checks the ancestors' visibility, so a hidden subtree is skipped whole.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }
}
