/*
 * Opens links in a Custom Tab whose toolbar takes the beacon's primary colour, read once at
 * construction. Each launchUrl call builds a fresh intent from the shared builder and marks it to
 * start a new task.
 */
package com.melvinia.beacon.internal.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsIntent

class CustomTabsLauncher(
    private val context: Context,
    beaconColours: BeaconColours
) {

    private val builder: CustomTabsIntent.Builder =
        CustomTabsIntent.Builder().apply {
            setToolbarColor(beaconColours.primaryColour())
        }

    fun launchUrl(linkUri: String) {
        val customTabsIntent = builder.build()

        customTabsIntent.intent.apply {
            // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // On Android 5.1 and later, the app's own package is sent as the referrer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            customTabsIntent.intent.putExtra(
                Intent.EXTRA_REFERRER,
                Uri.parse("android-app://${context.packageName}")
            )
        }

        customTabsIntent.launchUrl(context, Uri.parse(linkUri))
    }
}
