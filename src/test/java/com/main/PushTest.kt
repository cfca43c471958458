/*
 * Drives the library's push handling through Robolectric. Firebase intents are built by hand and
 * fed to BeaconFirebaseMessagingService. The notifications it posts are read back from the shadow
 * NotificationManager, and their content and reply PendingIntents are fired as a user would fire
 * them. Helpers log a customer in and create conversations over HTTP against AppDriver's server,
 * so the service has real conversations to show and reply to. The token tests check that a new
 * Firebase token is stored at once but registered only when a conversation is created, and use a
 * reflective proxy of BeaconRemoteDataSource to check how refused registrations are retried.
 */
package com.main

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.main.AppDriver.server
import com.main.AppDriver.texts
import com.main.AppDriver.waitFor
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.domain.message.CreateConversationUseCase
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.push.BeaconFirebaseMessagingService
import com.melvinia.beacon.internal.push.ConversationPushSubscriber
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ConversationDraft
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import com.squareup.moshi.Moshi
import java.lang.reflect.Proxy
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

/** The push service as Firebase starts it, the reply broadcast, the push token. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Field id 2 matches the id in the customFields JSON that conversation() posts, and both
     * places use the value "5" for it.
     */
    private val topic = BeaconCustomField(2, "Topic", BeaconCustomFieldType.dropdown, true)

    /**
     * Reads every notification posted so far from Robolectric's shadow NotificationManager, so the
     * counts include all earlier deliveries in the same test.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Starts the push service with the intent Firebase delivers. */
    private fun deliver(intent: Intent) {
        // Naming the service class makes the intent explicit. Robolectric builds the service with
        // this intent, and startCommand hands it to FirebaseMessagingService, which dispatches on
        // the intent's action.
        intent.setClassName(app, BeaconFirebaseMessagingService::class.java.name)
        Robolectric.buildService(BeaconFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        // Lets the work the service posted run before the caller inspects notifications.
        AppDriver.idle()
    }

    /**
     * Wraps the pairs as extras of a Firebase messaging intent. The "from" and "google.message_id"
     * extras give it the shape of a received message, and the pairs become its data.
     */
    private fun message(vararg data: Pair<String, String>) =
        Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).apply {
            putExtra("from", "1234567890")
            putExtra("google.message_id", "0:1")
            data.forEach { (k, v) -> putExtra(k, v) }
        }

    /**
     * Carries all six keys that isBeaconNotification requires, as beaconPayloadNeedsEverySixKeys
     * checks; without any one of them the message is not treated as the library's.
     */
    private fun beaconMessage(conversationId: Long, title: String, body: String) = message(
        "twi_action" to "reply", "conversationId" to "$conversationId", "twi_title" to title,
        "mailboxId" to "77", "twi_message_id" to "m-$conversationId", "twi_body" to body
    )

    /**
     * Calls the API as the logged-in widget would. The URL is the API base, then the stored beacon
     * id, then path, and the Authorization header carries the stored email and install id. With
     * json the request is a POST; otherwise it stays OkHttp's default GET.
     */
    private fun call(path: String, json: String? = null): okhttp3.Response {
        val store = Beacon.datastore()
        val request = Request.Builder().url(server.apiBaseUrl + store.beaconId + path)
            .header("Authorization", "Beacon Email=${store.email},DeviceId=${store.installId}")
        json?.let { request.post(RequestBody.create(MediaType.parse("application/json"), it)) }
        return OkHttpClient().newCall(request.build()).execute()
    }

    /** A logged-in customer who used the widget before (its config is stored). */
    private fun customer(email: String) {
        // Login must come first, because call() reads the stored email for its Authorization
        // header.
        Beacon.datastore().login(email, "Pat Push")
        // A GET on the beacon's root returns its config JSON, which Moshi parses; storing it marks
        // the widget as used before.
        Beacon.datastore().config = call("").use {
            Moshi.Builder().build().adapter(BeaconConfig::class.java).fromJson(it.body()!!.string())!!
        }
    }

    /**
     * The server returns the new conversation's id in the Resource-ID header; if the header is
     * missing, !! fails the test.
     */
    private fun conversation(message: String): Long =
        call("/conversations", """{"message":"$message","customFields":[{"id":2,"value":"5"}]}""")
            .use { it.header("Resource-ID")!!.toLong() }

    @Test
    fun beaconPushShowsNotificationThatOpensTheConversation() {
        customer("push-open@example.com")
        val first = conversation("My sync stopped on Monday")
        val second = conversation("Heart rate shows zero")
        val answer = "<p>We <b>fixed</b> the sensor &amp; restored your data.</p>"
        // The agent's HTML answer is reused as the push body, so the notification text can be
        // checked for stripped tags and a decoded &amp;.
        server.agentReply(second, "Alma Frost", answer)

        // A message without the Beacon keys is not handled by the library, so no notification is
        // posted.
        deliver(message("title" to "Sale!", "body" to "Half price today"))
        assertEquals(0, notifications().size)

        deliver(beaconMessage(first, "Ben Shaw replied", "Did you restart the watch?"))
        deliver(beaconMessage(second, "Alma Frost replied", answer))
        // Two conversations give two notifications: the second delivery does not replace the
        // first.
        assertEquals(2, notifications().size)
        val shown = notifications().single { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == "Alma Frost replied" }
        assertEquals("We fixed the sensor & restored your data.",
            shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim())
        assertEquals(Color.parseColor("#3968c3"), shown.color)
        assertEquals("Reply", shown.actions.single().title.toString())

        // Firing the content intent makes Robolectric record the started activity, which
        // AppDriver.start then creates.
        shown.contentIntent.send()
        val screen = AppDriver.start(shadowOf(app).nextStartedActivity).get()
        assertTrue(screen is BeaconConversationActivity)
        // Both the agent's answer and the customer's opening message must show, which proves the
        // second conversation, not the first, was opened.
        waitFor("both threads of the second conversation") {
            texts(screen).let { t -> t.any { "fixed the sensor" in it } && t.any { "Heart rate shows zero" in it } }
        }
        println("conversation $second opened from its notification shows: " + texts(screen))
    }

    @Test
    fun replyTypedIntoNotificationIsSentAndNotificationUpdated() {
        customer("push-reply@example.com")
        val id = conversation("Heart rate shows zero")
        deliver(beaconMessage(id, "Ben Shaw replied", "Could you send a screenshot?"))
        val action = notifications().single().actions.single()

        // Simulates typing into the notification's inline reply. The text is stored under the
        // RemoteInput's result key in a fresh intent, which is passed as the fill-in when the
        // action's PendingIntent is sent.
        fun type(text: String) {
            val results = Intent()
            val typed = Bundle().apply { putCharSequence(action.remoteInputs.single().resultKey, text) }
            RemoteInput.addResultsToIntent(action.remoteInputs, results, typed)
            action.actionIntent.send(app, 0, results)
            AppDriver.idle()
        }

        // Blank text must be dropped before it reaches the server.
        type("   ")
        assertTrue(server.replies().none { it.conversationId == id })

        type("Screenshot attached to my mail")
        waitFor("reply on the server") {
            server.replies().any { it.conversationId == id && it.body == "Screenshot attached to my mail" }
        }
        // After sending, the same notification, still the only one, is reposted with a
        // confirmation text.
        waitFor("notification updated") {
            notifications().single().extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Your reply was sent."
        }
        println("replies to $id: " + server.replies().filter { it.conversationId == id }.map { it.body })
    }

    @Test
    fun newTokenIsStoredAndRegisteredWhenTheCustomerCreatesAConversation() {
        val email = "push-token@example.com"
        Beacon.datastore().login(email, "Tia Token")
        KoinBootstrap.start(app)
        // The use case comes from the Koin graph just started, so it uses the app's own API client
        // and the logged-in customer.
        val useCase = KoinBootstrap.application!!.koin.get<CreateConversationUseCase>()
        fun create(message: String): Long {
            val draft = ConversationDraft(email = email, message = message,
                customFieldValues = mapOf(topic to BeaconCustomFieldValue(2, "5")))
            // Retrofit answers on the main looper: submit off it, as the app does, and idle it meanwhile.
            var state: Any? = null
            thread { state = runBlocking { useCase.submitConversation(Action.ConversationStateSnapshot(draft)) } }
            waitFor("conversation submitted") { state != null }
            // Any other form state means no conversation was created. On success, the id returned
            // is the last one the server holds for this email.
            assertEquals(FormState.Success, state)
            return server.conversations(email).last().id
        }

        // The token is stored on arrival but not yet sent to the server.
        deliver(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "fcm-1"))
        assertEquals("fcm-1", Beacon.datastore().pushToken)
        val first = create("My watch won't pair")
        // Registration happens once, as part of creating the conversation, using the stored token.
        assertEquals(listOf("fcm-1"), server.pushTokens().filter { it.customer == email }.map { it.token })

        deliver(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "fcm-2"))
        val second = create("The app logs me out")
        val device = Beacon.datastore().installId
        // After the second registration only fcm-2 is listed, together with the app id and this
        // install's device id.
        assertEquals(listOf("com.app.equilibrium/$device/fcm-2"),
            server.pushTokens().filter { it.customer == email }.map { "${it.appId}/${it.deviceId}/${it.token}" })
        // Each created conversation is subscribed, in creation order.
        assertEquals(listOf(first, second), server.subscriptions().filter { it.customer == email }.map { it.conversationId })
    }

    @Test
    fun beaconPayloadNeedsEverySixKeys() {
        val full = mapOf("twi_action" to "reply", "conversationId" to "1", "twi_title" to "t",
            "mailboxId" to "2", "twi_message_id" to "3", "twi_body" to "b")
        assertTrue(BeaconPushNotificationsProcessor.isBeaconNotification(full))
        // Removing any single key, one at a time, must make the map stop counting as a Beacon
        // payload.
        full.keys.forEach { assertFalse(it, BeaconPushNotificationsProcessor.isBeaconNotification(full - it)) }
        // process returns false for a foreign payload and posts nothing.
        assertFalse(BeaconPushNotificationsProcessor().process(app, mapOf("title" to "Sale!")))
        assertEquals(0, notifications().size)
    }

    /** Registered once per token; a 404 (false) or 401 (thrown) leaves it for the next conversation. */
    @Test
    fun tokenRegistrationOncePerTokenAndRetriedAfterRefusal() {
        val store = Beacon.datastore()
        store.login("push-rules@example.com", "Rui Rules")
        val calls = mutableListOf<String>()
        // Answers for successive registerPushToken calls: false, then an HTTP 401 thrown as
        // HttpException, then success twice.
        val answers = ArrayDeque(listOf<Any>(false, 401, true, true))
        // Each call to the proxy is logged as its method name plus first argument; every method
        // other than registerPushToken answers true.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BeaconRemoteDataSource::class.java)) { _, method, args ->
            calls.add("${method.name} ${args[0]}")
            when (method.name) {
                "registerPushToken" -> when (val answer = answers.removeFirst()) {
                    is Int -> throw HttpException(Response.error<Any>(answer, ResponseBody.create(null, "")))
                    else -> answer
                }
                else -> true
            }
        } as BeaconRemoteDataSource
        val subscriber = ConversationPushSubscriber(api, store)
        val register = { conversationId: String -> runBlocking { subscriber.registerPushToken(conversationId) } }

        // There is no token yet, so nothing is called at all.
        register("10")
        assertEquals(emptyList<String>(), calls)
        Beacon.setFirebaseCloudMessagingToken("tok-A")
        // Trace: 11 gets false and 12 gets the thrown 401, so neither subscribes and the token
        // stays unregistered. 13 gets true and subscribes. 14 subscribes without registering
        // again.
        register("11")
        register("12")
        assertFalse(store.pushTokenRegistered)
        register("13")
        register("14")
        // Setting the same token again keeps it registered, so 15 only subscribes. The new token
        // tok-B is registered once before 16 subscribes.
        Beacon.setFirebaseCloudMessagingToken("tok-A")
        register("15")
        Beacon.setFirebaseCloudMessagingToken("tok-B")
        register("16")
        assertEquals(listOf("registerPushToken tok-A", "registerPushToken tok-A", "registerPushToken tok-A",
            "subscribeToConversation 13", "subscribeToConversation 14", "subscribeToConversation 15",
            "registerPushToken tok-B", "subscribeToConversation 16"), calls)

        // The app's API answers a stand-in 404 (unknown beacon) with false, not a throw.
        KoinBootstrap.start(app)
        store.beaconId = "retired-beacon"
        assertFalse(runBlocking { KoinBootstrap.application!!.koin.get<BeaconRemoteDataSource>().registerPushToken("tok-B") })
    }
}
