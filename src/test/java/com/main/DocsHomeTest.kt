/*
 * Checks the docs home screen under Robolectric: what it lists, what each tap starts, and how it
 * behaves when the beacon has no docs or its load fails. Taps go through WidgetSteps.click and
 * started intents are read back with nextStarted, so a target screen runs only when a test hands
 * its intent to AppDriver.start.
 */
package com.main

import android.content.Intent
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.browser.customtabs.CustomTabsIntent
import com.main.AppDriver.launch
import com.main.AppDriver.texts
import com.main.AppDriver.waitFor
import com.main.WidgetSteps.app
import com.main.WidgetSteps.click
import com.main.WidgetSteps.nextStarted
import com.main.WidgetSteps.sees
import com.main.WidgetSteps.submitSearch
import com.main.WidgetSteps.useBeacon
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.domain.suggestions.BeaconSuggestionsActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocsHomeTest {

    @Test
    fun docsHomeListsSuggestionsAndOpensEachKind() {
        val home = launch()
        sees(home, "Suggested for you", "Create an account", "Reset your password", "Sync with your watch",
            "Service status", "Get in touch", "Previous messages")
        println("docs home shows: " + texts(home))

        click(home, "Reset your password")
        // The article's intent is started by the test itself, so that the article's own text can
        // be checked.
        val article = nextStarted()
        assertEquals(BeaconArticleActivity::class.java.name, article.component!!.className)
        sees(AppDriver.start(article).get(), "Reset your password", "Choose a new password of at least 8 characters.")

        click(home, "Service status")
        // Service status opens as a Custom Tab: a view intent for the status page, with a session
        // extra and the app named as referrer.
        val tab = nextStarted()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://status.example.org/northwind", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(Uri.parse("android-app://" + app.packageName), tab.getParcelableExtra<Uri>(Intent.EXTRA_REFERRER))

        val box = home.findViewById<EditText>(R.id.search_view)
        // An empty query starts nothing.
        submitSearch(box, "")
        assertNull(shadowOf(app).nextStartedActivity)
        // A keyboard may send an unspecified action with no key event: no search, no crash.
        box.setText("watch")
        box.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED)
        assertNull(shadowOf(app).nextStartedActivity)
        // The search key with a real query starts the search screen, which lists the matching
        // article.
        submitSearch(box, "watch")
        val search = AppDriver.start(nextStarted()).get()
        assertTrue(search is BeaconSearchActivity)
        sees(search, "Sync with your watch")

        // The two contact rows each start their own screen, read back from the recorded intents.
        click(home, "Get in touch")
        assertEquals(BeaconSendMessageActivity::class.java.name, nextStarted().component!!.className)
        click(home, "Previous messages")
        assertEquals(BeaconConversationsActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun docsHomeWithoutSuggestionsOrWithAFailedLoad() {
        // No suggestions: the contact form takes the docs home's place.
        useBeacon("northwind-messages")
        val empty = AppDriver.start(Intent(app, BeaconSuggestionsActivity::class.java)).get()
        // The home ends itself rather than showing an empty list, so finishing is the sign that it
        // has handed over.
        waitFor("docs home to hand over") { empty.isFinishing }
        assertEquals(BeaconSendMessageActivity::class.java.name, nextStarted().component!!.className)

        // This beacon id fails to load, and the screen shows the error with a retry button.
        useBeacon("northwind-nowhere")
        val failing = AppDriver.start(Intent(app, BeaconSuggestionsActivity::class.java)).get()
        sees(failing, "Something went wrong on our side", "Try again")
        // Switching back to a working beacon before the retry makes the same screen load the
        // suggestions in place.
        useBeacon("northwind-full")
        click(failing, "Try again")
        sees(failing, "Create an account", "Service status")
    }
}
