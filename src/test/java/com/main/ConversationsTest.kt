/*
 * Exercises the conversation screens and their data layer under Robolectric against the test
 * server that AppDriver exposes. Helpdesk seeds conversations by posting straight to the server's
 * API with OkHttp, naming the customer by email in each request, so the screens find data shaped
 * as the app would have made it. Its other steps open the previous-messages screen, scroll a list
 * row by row, tap a row, and fake a pull-to-refresh. ConversationsTest uses these steps for a
 * visitor who types an email, a logged-in customer who refreshes, pages and retries, and the
 * repository and cache rules called directly. Waits poll until a condition holds instead of
 * blocking the test thread on a result.
 */
package com.main

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.main.AppDriver.follow
import com.main.AppDriver.idle
import com.main.AppDriver.launch
import com.main.AppDriver.launcherIntent
import com.main.AppDriver.server
import com.main.AppDriver.texts
import com.main.AppDriver.waitFor
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.domain.conversations.data.ConversationsCache
import com.melvinia.beacon.internal.domain.conversations.data.ConversationsRepository
import com.melvinia.beacon.internal.domain.conversations.data.EmailCheck
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Conversations made on the stand-in as the app makes them, and the steps of the conversation
 * screens shared by their tests.
 */
internal object Helpdesk {
    /**
     * One client serves every seeding call, since OkHttp clients keep their own connection pool
     * and threads.
     */
    private val http = OkHttpClient()
    /**
     * Posts to a path under the one beacon every seeding call targets. A status other than 201
     * fails the test with the response text as the message. The response is returned so that
     * callers can read its headers.
     */
    private fun call(email: String, path: String, body: RequestBody) = http.newCall(
        Request.Builder().url(server.apiBaseUrl + "northwind-full/" + path)
            .header("Authorization", "Beacon Email=$email,DeviceId=seed").post(body).build()
    ).execute().also { check(it.code() == 201) { it.body()?.string() ?: "" } }

    /** Creates a conversation for [email] (files uploaded first, as the app does); returns its id. */
    fun conversation(email: String, subject: String, message: String, vararg files: Pair<String, ByteArray>): Long {
        // Each file is uploaded as its own multipart form request before the conversation is
        // created. Each upload's id comes back in a response header, and the ids keep the order of
        // the files. With no files the list is empty and no upload is made.
        val ids = files.map { (name, bytes) ->
            call(email, "attachments", MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/pdf"), bytes)).build())
                .header("Resource-Id")!!
        }
        // The JSON body is built from a plain map and written by Moshi's Map adapter. Every seeded
        // conversation carries the same single custom field entry.
        val json = Moshi.Builder().build().adapter(Map::class.java).toJson(mapOf(
            "email" to email, "subject" to subject, "message" to message, "attachmentIds" to ids,
            "customFields" to listOf(mapOf("id" to 2, "value" to "1"))
        ))
        // OkHttp matches header names without regard to case, so Resource-ID here and Resource-Id
        // above read the same way. A missing header fails on !!, and a value that is not a number
        // fails in toLong.
        return call(email, "conversations", RequestBody.create(MediaType.parse("application/json"), json))
            .header("Resource-ID")!!.toLong()
    }

    /** The app's own strings (labels, resources, defaults). */
    val strings: BeaconStrings get() = GlobalContext.get().koin.get()

    /** Previous messages as the user reaches them: the launcher with the PREVIOUS_MESSAGES screen selector. */
    fun openPreviousMessages(): Activity = launch(
        launcherIntent().putExtra(BeaconActivity.BEACON_SCREEN_KEY, BeaconScreenSelector(BeaconScreens.PREVIOUS_MESSAGES))
    ).also { assertTrue("${it.javaClass.name} ${texts(it)} ${server.requests().takeLast(5)}", it is BeaconConversationsActivity) }

    /** The answer of a suspending call of the app, idling the main looper (Retrofit answers on it) meanwhile. */
    fun <T> await(call: suspend () -> T): T {
        // The call runs on an IO thread, which leaves the test thread free to poll through waitFor
        // until the Deferred completes.
        val answer = GlobalScope.async(Dispatchers.IO) { call() }
        waitFor("the answer") { answer.isCompleted }
        // By this point the Deferred is complete, so runBlocking only hands back its value, or
        // rethrows the exception the call ended with.
        return runBlocking { answer.await() }
    }

    /** Lets a frame pass, so lists lay out their rows. */
    fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    /** [AppDriver.waitFor], letting frames pass. */
    fun waitShown(what: String, condition: () -> Boolean) = waitFor(what) { frame(); condition() }

    fun list(screen: Activity): RecyclerView = screen.findViewById(R.id.beacon_data_recycler_view)

    /** The texts of view [id] in every row, scrolling through the list (which lets it page). */
    fun column(list: RecyclerView, id: Int): List<String> = (0 until list.adapter!!.itemCount).mapNotNull { i ->
        list.scrollToPosition(i)
        // The frame after each scroll lets the recycler bind row i. A row that is still unbound
        // yields null and drops out through mapNotNull, so the result can be shorter than
        // itemCount. itemCount is read once, when the range is built, so rows added by paging
        // during this pass are picked up by the next call.
        frame()
        // A row's texts under [id] are joined with single spaces, so a value split across several
        // text views still compares as one string.
        list.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<View>(id)?.let { texts(it).joinToString(" ") }
    }

    /** Taps the row showing [text] and returns the screen it opens. */
    fun openRow(screen: Activity, id: Int, text: String): Activity {
        val list = list(screen)
        // When no row shows [text], indexOf gives -1 and the steps below fail the test.
        val i = column(list, id).indexOf(text)
        list.scrollToPosition(i)
        // The frame binds the target row after the scroll, so that its view holder exists for the
        // click.
        frame()
        list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        return follow(screen)
    }

    /** Opens the conversation [subject] of the logged-in customer from previous messages. */
    fun openConversation(subject: String): Activity {
        val screen = openPreviousMessages()
        // The whole screen is searched for the subject first, so the row is already on screen when
        // openRow looks for it.
        waitShown("the conversation list") { texts(screen).contains(subject) }
        return openRow(screen, R.id.conversations_item_subject, subject)
            .also { assertTrue(it.javaClass.name, it is BeaconConversationActivity) }
    }

    /**
     * A finger dragged down over the refresh layout [view]. Robolectric draws no frames, so the end of the
     * spinner's animation (which starts the refresh) is told to the spinner as its drawing would tell it.
     */
    fun pull(view: SwipeRefreshLayout) {
        // If a refresh were still running, the check after the drag would pass even though this
        // pull did nothing.
        assertFalse("the spinner still turns from the last refresh", view.isRefreshing)
        // Every synthetic event shares one time for its down time and its event time, and each is
        // dispatched straight to the layout.
        val t = SystemClock.uptimeMillis()
        // The finger stays at the layout's horizontal middle throughout the drag.
        val x = view.width / 2f
        fun touch(action: Int, y: Float) = MotionEvent.obtain(t, t, action, x, y, 0).also { view.dispatchTouchEvent(it) }
        touch(MotionEvent.ACTION_DOWN, 10f)
        // The moves run from y=30 to y=390 in steps of 20, because 30..400 step 20 stops at 390.
        // The finger lifts at 400, which makes a drag of 390 pixels from the down point at 10.
        for (y in 30..400 step 20) touch(MotionEvent.ACTION_MOVE, y.toFloat())
        touch(MotionEvent.ACTION_UP, 400f)
        // If the drag did not trigger the layout, isRefreshing stays false and the pull fails
        // here.
        assertTrue("the drag was no pull", view.isRefreshing)
        // The spinner is found among the layout's children by its simple class name. single()
        // fails unless exactly one child has that name.
        val spinner = (0 until view.childCount).map { view.getChildAt(it) }.single { it.javaClass.simpleName == "CircleImageView" }
        // onAnimationEnd is protected on View, so it is reached by reflection with its access
        // checks turned off. Method.invoke dispatches virtually, so the spinner's own override
        // runs.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }
}

/**
 * Each test seeds conversations under its own email, so the counts and orders it asserts come only
 * from its own seeding.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationsTest {

    @Test
    fun visitorGivesEmailThenSeesOnlyTheirConversationsAndOpensOneOrTheContactForm() {
        val email = "t3-visitor@example.org"
        // Two conversations are seeded for the visitor and one for a different email. The list
        // must show only the visitor's two.
        Helpdesk.conversation(email, "Knee pain after squats", "My knee hurts when I squat")
        Helpdesk.conversation(email, "Charged twice in May", "I see two charges")
        Helpdesk.conversation("t3-other@example.org", "Not the visitor's", "Someone else")

        val screen = Helpdesk.openPreviousMessages()
        // With no email known, the screen asks for one before it lists anything.
        waitFor("the email prompt") {
            texts(screen).contains(Helpdesk.strings.confirmEmailText())
        }
        val input = screen.findViewById<EditText>(R.id.beacon_email_prompt_input)
        val next = screen.findViewById<Button>(R.id.beacon_email_prompt_continue)
        // An empty submit shows the required-field message. idle lets the click's work finish
        // before the texts are read.
        next.performClick()
        idle()
        assertTrue(texts(screen).toString(), texts(screen).contains(Helpdesk.strings.fieldRequiredText()))
        // This input contains an @ but is still refused as invalid.
        input.setText("dana@example")
        next.performClick()
        idle()
        assertTrue(texts(screen).toString(), texts(screen).contains(Helpdesk.strings.emailInvalidText()))
        // The padded address is accepted. The third test shows that the repository trims it before
        // storing it.
        input.setText(" $email ")
        next.performClick()
        val list = Helpdesk.list(screen)
        // Two rows in a visible list show that the email was taken and the list was loaded. The
        // other email's conversation is not among them.
        Helpdesk.waitShown("the visitor's conversations") { list.adapter!!.itemCount == 2 && list.isShown }
        // The newest conversation comes first: the one seeded second heads the list.
        assertEquals(listOf("Charged twice in May", "Knee pain after squats"),
            Helpdesk.column(list, R.id.conversations_item_subject))
        println("Visitor sees: " + texts(screen))

        screen.findViewById<View>(R.id.get_in_touch).performClick()
        // Only the recorded intent is checked here. The contact form is not actually started, so
        // this screen stays in use for the row tap below.
        assertEquals(BeaconSendMessageActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        val conversation = Helpdesk.openRow(screen, R.id.conversations_item_subject, "Knee pain after squats")
        assertTrue(conversation.javaClass.name, conversation is BeaconConversationActivity)
        // The conversation's messages load after the screen opens, so the test waits for the first
        // message to appear.
        Helpdesk.waitShown("the opened conversation") { texts(conversation).contains("My knee hurts when I squat") }
    }

    @Test
    fun knownCustomerSeesEmptyStateRefreshesToPagedListAndRetriesAfterAnError() {
        val email = "t3-known@example.org"
        val datastore = Beacon.datastore()
        // Logging in supplies the email, so the screen lists straight away. Here the list is empty
        // because nothing has been seeded yet.
        datastore.login(email, "Dana Reed")
        val screen = Helpdesk.openPreviousMessages()
        val empty = Helpdesk.strings.noPreviousMessagesText()
        waitFor("the empty state") { texts(screen).contains(empty) }
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.conversation_refresh_layout)
        // Requests made before the pull are skipped, so the checks below see only what the
        // refreshes asked for.
        val asked = server.requests().size
        Helpdesk.pull(refresh)
        waitFor("the empty state again") {
            // The refresh asks for page 1 again, and the empty state remains.
            server.requests().drop(asked).any { it.contains("/conversations?page=1") } && texts(screen).contains(empty)
        }

        (1..7).forEach { Helpdesk.conversation(email, "Question $it", "Body of question $it") }
        // The second pull has to pick up the seven conversations seeded after the first one.
        Helpdesk.pull(refresh)
        val list = Helpdesk.list(screen)
        Helpdesk.waitShown("seven conversations over two pages") {
            // The first page holds five conversations, as the third test shows, so seven need a
            // second page. column scrolls to the last row, which leads the list to ask for page 2,
            // and the wait repeats until all seven show newest first.
            Helpdesk.column(list, R.id.conversations_item_subject) == (7 downTo 1).map { "Question $it" }
        }
        // Only the request log proves that the seventh row arrived through paging rather than
        // through one larger page.
        assertTrue(server.requests().drop(asked).any { it.contains("/conversations?page=2") })

        // The id is kept so that it can be put back before the retry.
        val installId = datastore.installId
        datastore.installId = "" // the stand-in refuses a header naming no device
        list.scrollToPosition(0) // a drag pulls only at the top of the list
        Helpdesk.frame()
        Helpdesk.pull(refresh)
        val retry = screen.findViewById<Button>(R.id.beacon_message_retry_button)
        // The error replaces the list: the retry button shows and the list is hidden.
        Helpdesk.waitShown("the error with retry") { retry.isShown && !list.isShown }
        // The device id is restored first, so the retry's request can succeed.
        datastore.installId = installId
        retry.performClick()
        // Five rows are enough to show that the first page is back. The second page does not need
        // to have loaded yet.
        Helpdesk.waitShown("the list after retry") { list.isShown && list.adapter!!.itemCount >= 5 }
    }

    @Test
    fun emailPromptAndPagingRules() {
        server // the app's hosts point at the stand-in before the app's Koin graph builds its clients
        // The graph is started directly, with no screen involved, so the repository and the cache
        // can be called on their own.
        KoinBootstrap.start(RuntimeEnvironment.getApplication())
        val koin = GlobalContext.get().koin
        val repository = koin.get<ConversationsRepository>()
        val datastore = Beacon.datastore()
        // needsEmail stays true through the refused submits below. Only an accepted submit stores
        // the address.
        assertTrue(repository.needsEmail())
        // Blank input counts as missing rather than invalid, so the spaces are trimmed before the
        // check.
        assertEquals(EmailCheck.MISSING, repository.submitEmail("   "))
        assertEquals(EmailCheck.INVALID, repository.submitEmail("dana.example.org"))
        assertEquals(EmailCheck.INVALID, repository.submitEmail("dana@"))
        assertTrue(repository.needsEmail())
        assertEquals(EmailCheck.ACCEPTED, repository.submitEmail("  t3-rules@example.org "))
        assertEquals("t3-rules@example.org", datastore.email)
        assertFalse(repository.needsEmail())

        // Pages as the stand-in pages them; a conversation that arrives between two pages shifts the
        // second one, and what the first page listed is not listed again.
        (1..6).forEach { Helpdesk.conversation(datastore.email, "Rule $it", "Body $it") }
        // The cache is taken from the same graph that the repository came from.
        val cache = koin.get<ConversationsCache>()
        val first = Helpdesk.await { cache.refresh() }
        // Refresh gives page 1 newest first: Rule 6 down to Rule 2, five rows, with more still to
        // come.
        assertEquals((6 downTo 2).map { "Rule $it" }, first.conversations.map { it.subject })
        assertTrue(first.hasMore)
        Helpdesk.conversation(datastore.email, "Rule 7", "Body 7")
        // After Rule 7 is created, the server's page 2 holds Rule 2 and Rule 1. Rule 2 is dropped
        // because page 1 already listed it, which leaves only Rule 1.
        val second = Helpdesk.await { cache.page(2) }
        assertEquals(listOf("Rule 1"), second.conversations.map { it.subject })
        assertFalse(second.hasMore)
        // Asking for page 2 a second time gives nothing, because every row on it has already been
        // listed.
        assertEquals(emptyList<Any>(), Helpdesk.await { cache.page(2) }.conversations)
        // A new refresh starts again from page 1 and lists Rule 7 first.
        assertEquals("Rule 7", Helpdesk.await { cache.refresh() }.conversations.first().subject)
    }
}
