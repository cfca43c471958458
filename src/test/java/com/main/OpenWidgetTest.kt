/*
 * Covers how the launcher picks the first screen and how a beacon's config shapes it. The tests
 * check which screen each beacon opens, its colours and labels, the screen and signature extras,
 * config overrides, and a failed config load followed by a retry. Two tests call the status
 * resolver and the string and colour providers straight from the Koin graph. WidgetSteps holds the
 * shared steps: switching beacon through Beacon.init, launching with a screen selector, waiting
 * until texts show, clicking by text, and running suspending calls on an IO thread while the test
 * thread polls.
 */
package com.main

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.main.AppDriver.launch
import com.main.AppDriver.launcherIntent
import com.main.AppDriver.server
import com.main.AppDriver.texts
import com.main.AppDriver.waitFor
import com.main.WidgetSteps.configScreen
import com.main.WidgetSteps.click
import com.main.WidgetSteps.launchOn
import com.main.WidgetSteps.sees
import com.main.WidgetSteps.useBeacon
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.domain.config.ConfigStatusResolver
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.domain.suggestions.BeaconSuggestionsActivity
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.internal.store.ViewStates
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.BeaconScreens.ARTICLE_SCREEN
import com.melvinia.beacon.model.BeaconScreens.CHAT
import com.melvinia.beacon.model.BeaconScreens.CONTACT_FORM_SCREEN
import com.melvinia.beacon.model.BeaconScreens.DEFAULT
import com.melvinia.beacon.model.BeaconScreens.PREVIOUS_MESSAGES
import com.melvinia.beacon.model.BeaconScreens.SEARCH_SCREEN
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenWidgetTest {

    @Test
    fun launcherOpensDocsHomeWithSuggestionsFromTheApi() {
        val screen = launch()
        assertTrue(screen.javaClass.name, screen is BeaconSuggestionsActivity)
        // The suggestions arrive from the API after launch, so the test waits for one of them to
        // show rather than reading at once.
        waitFor("suggestions") { texts(screen).any { it.contains("Service status") } }
        println("docs home shows: " + texts(screen))
    }

    @Test
    fun eachSeedBeaconOpensTheScreenItsConfigNamesInItsColourAndLabels() {
        val home = launch()
        sees(home, "Create an account", "Get in touch", "Previous messages")
        // The toolbar colour and the search hint both come from the beacon's config.
        assertEquals(Color.parseColor("#3968c3"), toolbarColour(home))
        assertEquals("What can we help you with?", home.findViewById<EditText>(R.id.search_view).hint)

        // Each useBeacon takes effect from the next launch. This messages-only beacon opens the
        // contact form.
        useBeacon("northwind-messages")
        val form = launch()
        assertTrue(form.javaClass.name, form is BeaconSendMessageActivity)
        sees(form, "Write to Northwind")
        assertEquals(Color.parseColor("#2e7d32"), toolbarColour(form))

        useBeacon("northwind-docs")
        val docs = launch()
        assertTrue(docs.javaClass.name, docs is BeaconSuggestionsActivity)
        sees(docs, "Export your data", "Community forum")
        // The docs-only beacon hides both contact entries.
        assertFalse(texts(docs).toString(), texts(docs).any { it == "Get in touch" || it == "Previous messages" })

        useBeacon("northwind-off")
        // Because configScreen stops at the config screen, the unavailable message can be read,
        // and the screen stays open rather than finishing.
        val off = configScreen()
        sees(off, "Help is not available right now")
        assertFalse(off.isFinishing)
        println("northwind-off shows: " + texts(off))
    }

    @Test
    fun screenAndSignatureExtrasAndOverridesPickTheFirstScreen() {
        val article = launchOn(ARTICLE_SCREEN, "6102", signature = "sig-123")
        assertTrue(article.javaClass.name, article is BeaconArticleActivity)
        sees(article, "Reset your password", "Choose a new password")
        // The signature extra ends up in the datastore.
        assertEquals("sig-123", Beacon.datastore().signature)

        val search = launchOn(SEARCH_SCREEN, "watch")
        assertTrue(search.javaClass.name, search is BeaconSearchActivity)
        sees(search, "Sync with your watch")
        // A launch without a signature stores an empty one, so the earlier value does not carry
        // over.
        assertEquals("", Beacon.datastore().signature)

        assertTrue(launchOn(PREVIOUS_MESSAGES) is BeaconConversationsActivity)
        assertTrue(launchOn(CONTACT_FORM_SCREEN) is BeaconSendMessageActivity)
        assertTrue(launchOn(DEFAULT) is BeaconSuggestionsActivity)

        // Overrides set in the datastore apply to the next plain launch. With docs switched off,
        // that launch goes to the contact form.
        Beacon.datastore().beaconConfigOverrides = BeaconConfigOverrides(docsEnabled = false)
        assertTrue(launch() is BeaconSendMessageActivity)
    }

    @Test
    fun failedConfigLoadShowsTheErrorAndRetryLoadsAgain() {
        useBeacon("northwind-nowhere")
        val config = configScreen()
        sees(config, "Something went wrong on our side", "Try again")
        // The request log shows the config fetch made for the failing beacon id.
        assertTrue(server.requests().contains("GET /v1/northwind-nowhere"))

        useBeacon("northwind-full")
        click(config, "Try again")
        val home = AppDriver.follow(config)
        assertTrue(home.javaClass.name, home is BeaconSuggestionsActivity)
        sees(home, "Create an account")
    }

    @Test
    fun configStatusResolverRoutesByConfigSelectedScreenOverridesAndCustomer() {
        KoinBootstrap.start(WidgetSteps.app)
        val store = Beacon.datastore()
        val resolver = GlobalContext.get().koin.get<ConfigStatusResolver>()
        // route writes the beacon id, the screen selector and the overrides into the datastore,
        // then asks the resolver for a status. The overrides reset to their defaults unless off is
        // given.
        fun route(beacon: String, screen: BeaconScreens, vararg args: String, off: BeaconConfigOverrides = BeaconConfigOverrides()): ViewState {
            store.beaconId = beacon
            store.beaconSelectedScreen = BeaconScreenSelector(screen, args.toList())
            store.beaconConfigOverrides = off
            return WidgetSteps.call { resolver.loadStatus() }
        }
        val noDocs = BeaconConfigOverrides(docsEnabled = false)
        // On this beacon, the default screen is docs home. With docs off it becomes messages only,
        // and with messaging off as well it becomes a config error.
        assertEquals(ViewStates.Suggestions, route("northwind-full", DEFAULT))
        assertEquals(ViewStates.MessageOnly, route("northwind-full", DEFAULT, off = noDocs))
        assertEquals(ViewStates.ConfigError, route("northwind-full", DEFAULT, off = noDocs.copy(messagingEnabled = false)))
        // An override only switches a feature off.
        assertEquals(ViewStates.MessageOnly, route("northwind-messages", DEFAULT, off = BeaconConfigOverrides(docsEnabled = true)))
        // The disabled beacon gives a config error for the default screen.
        assertEquals(ViewStates.ConfigError, route("northwind-off", DEFAULT))
        assertEquals(ViewStates.SendMessage, route("northwind-full", CONTACT_FORM_SCREEN))
        assertEquals(ViewStates.MessageFallback, route("northwind-messages", CONTACT_FORM_SCREEN))
        assertEquals(ViewStates.ConfigError, route("northwind-docs", CONTACT_FORM_SCREEN))
        assertEquals(ViewStates.Conversations(false), route("northwind-full", PREVIOUS_MESSAGES))
        assertEquals(ViewStates.Conversations(true), route("northwind-messages", PREVIOUS_MESSAGES))
        // CHAT routes to a config error even on the beacon that has everything enabled.
        assertEquals(ViewStates.ConfigError, route("northwind-full", CHAT))
        assertEquals(ViewStates.Article("6101"), route("northwind-full", ARTICLE_SCREEN, "6101"))
        assertEquals(ViewStates.Search("sync"), route("northwind-full", SEARCH_SCREEN, "sync"))
        // An article selector with no id is an error state. So is a beacon whose config fails to
        // load.
        assertTrue(route("northwind-full", ARTICLE_SCREEN) is ViewState.ErrorState)
        assertTrue(route("northwind-nowhere", DEFAULT) is ViewState.ErrorState)

        // A logged-in customer of a beacon without docs: conversations when there are some.
        val email = "j1-routes@northwind.example"
        // A conversation is created for this email before login, so the customer already has some.
        createConversation("northwind-messages", email, "My sessions vanished")
        store.login(email, "Ida Lind")
        // With that conversation present, the no-docs beacon's default screen becomes the
        // conversations list.
        assertEquals(ViewStates.Conversations(true), route("northwind-messages", DEFAULT))
        // The known customer leaves shouldIdentifyCustomer false. The new customer, who has no
        // conversations, leaves it true.
        assertFalse(store.shouldIdentifyCustomer)
        store.login("j1-new@northwind.example", "Ola Berg")
        assertEquals(ViewStates.MessageOnly, route("northwind-messages", DEFAULT))
        assertTrue(store.shouldIdentifyCustomer)
        // The server records one identification per login: UPDATED for the known customer and
        // NOT_CREATED for the new one. The prefix filter drops records that other tests leave.
        assertEquals(listOf("UPDATED", "NOT_CREATED"), server.identifications()
            .filter { it.customer.startsWith("j1-") }.map { it.status })
    }

    @Test
    fun labelsAndColoursResolveFromTheConfigWithDefaultsBehind() {
        KoinBootstrap.start(WidgetSteps.app)
        val koin = GlobalContext.get().koin
        val strings = koin.get<BeaconStrings>()
        val colours = koin.get<BeaconColours>()
        // Before any config: built-in texts and the default colour.
        assertEquals("Search", strings.searchText())
        // Before any config is fetched, the strings and colours fall back to built-in values.
        assertEquals(WidgetSteps.app.getColor(R.color.hs_beacon_default_color_primary), colours.primaryColour())

        WidgetSteps.call { koin.get<BeaconRepository>().fetchConfig() }
        assertEquals("What can we help you with?", strings.searchText())
        assertEquals("Get in touch", strings.getInTouchText())
        // The dark shade 1b4aa5 is 0x1e (30) below 3968c3 in each channel.
        assertEquals(Color.parseColor("#3968c3"), colours.primaryColour())
        assertEquals(Color.parseColor("#1b4aa5"), colours.primaryDarkColour())
        assertEquals(WidgetSteps.app.getColor(R.color.hs_beacon_toolbar_text_light), colours.toolbarTextColour())

        colours.setPrimaryColour(Color.parseColor("#f0f010"))
        // Here too the expected dark shade is 30 below each channel of the primary. Blue goes to
        // 00, since 0x10 is below 30. The light yellow takes the dark toolbar text.
        assertEquals(Color.parseColor("#d2d200"), colours.primaryDarkColour())
        assertEquals(WidgetSteps.app.getColor(R.color.hs_beacon_toolbar_text_dark), colours.toolbarTextColour())
        // A mid-light grey is light enough for the dark text as well.
        colours.setPrimaryColour(Color.parseColor("#a0a0a0"))
        assertEquals(WidgetSteps.app.getColor(R.color.hs_beacon_toolbar_text_dark), colours.toolbarTextColour())
    }

    /** The colour of the bar the toolbar sits on (the toolbar's own, or the app bar's around it). */
    private fun toolbarColour(activity: Activity): Int {
        // Starts at the toolbar itself and climbs through parents until it reaches a background
        // that is a plain ColorDrawable.
        var bar: View = activity.findViewById<Toolbar>(R.id.toolbar)
        while (bar.background !is ColorDrawable) bar = bar.parent as View
        return (bar.background as ColorDrawable).color
    }

    private fun createConversation(beacon: String, email: String, message: String) {
        // Posts under any beacon id given, whereas Helpdesk's seeding posts under one fixed
        // beacon.
        val connection = URL(server.apiBaseUrl + "$beacon/conversations").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Beacon Email=$email,DeviceId=test-device")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use {
            it.write("""{"email":"$email","message":"$message","customFields":[{"id":2,"value":"5"}]}""".toByteArray())
        }
        // Reading responseCode sends the request, and 201 confirms the conversation was created.
        assertEquals(201, connection.responseCode)
    }
}

/** The user's steps on the docs screens, shared by the docs tests. */
object WidgetSteps {

    /**
     * The getter reads the application anew on each access instead of keeping one instance.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Switches the app's beacon the way the app sets it. */
    fun useBeacon(id: String) = Beacon.init(app, id)

    /**
     * The selector carries the vararg arguments as a list. The signature extra is added only when
     * one is given.
     */
    fun launchOn(screen: BeaconScreens, vararg args: String, signature: String? = null): Activity {
        val intent = launcherIntent()
            .putExtra(BeaconActivity.BEACON_SCREEN_KEY, BeaconScreenSelector(screen, args.toList()))
        signature?.let { intent.putExtra(BeaconActivity.KEY_SIGNATURE, it) }
        return launch(intent)
    }

    /** The config screen the launcher starts, built without waiting for it to route (its error views stay). */
    fun configScreen(): Activity {
        // The launcher is set up, and the intent it records is started by hand. Nothing started
        // after that is followed.
        val launcher = Robolectric.buildActivity(BeaconActivity::class.java, launcherIntent()).setup().get()
        return AppDriver.start(shadowOf(launcher).nextStartedActivity).get()
    }

    /** Idles the main looper through a frame, so lists lay out their rows. */
    fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    /**
     * Polls until each wanted string appears inside some shown text. Matching uses contains, so
     * part of a longer text is enough. The wait's description joins the wanted strings with
     * slashes.
     */
    fun sees(activity: Activity, vararg wanted: String) = waitFor(wanted.joinToString(" / ")) {
        frame()
        val shown = texts(activity)
        wanted.all { w -> shown.any { it.contains(w) } }
    }

    /** Clicks the visible view whose text is [text] (or the clickable row holding it). */
    fun click(activity: Activity, text: String) {
        // The search looks for an exact text match, depth-first from the window's decor view,
        // among shown views only.
        var view: View = find(activity.window.decorView, text)
            ?: throw AssertionError("'$text' not shown in ${texts(activity)}")
        // Climbs to the nearest ancestor that has a click listener, so naming a label inside a row
        // clicks the row.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        AppDriver.idle()
    }

    /** Runs an app call off the main thread (Retrofit answers through the main looper) and returns its result. */
    fun <T> call(block: suspend () -> T): T {
        // The call runs on an IO thread while the test thread polls for completion. The Deferred
        // is complete before runBlocking reads it, and a thrown exception is rethrown there.
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        waitFor("the call") { result.isCompleted }
        return runBlocking { result.await() }
    }

    /**
     * Each call takes the next recorded start from the application's shadow, so the same intent is
     * not returned twice.
     */
    fun nextStarted(): Intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("no screen was started")

    /** Submits [query] from a search box as the keyboard's search key does. */
    fun submitSearch(box: EditText, query: String) {
        box.setText(query)
        // The editor action reaches the box's listener with no key event attached, and idle lets
        // any started screen be recorded.
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        AppDriver.idle()
    }

    private fun find(view: View, text: String): View? {
        // A view that is not shown is skipped together with all its children, so hidden screens
        // and rows never match.
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
