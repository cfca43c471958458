package com.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.main.AppDriver.launch
import com.main.AppDriver.server
import com.main.AppDriver.texts
import com.main.AppDriver.waitFor
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.ui.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The contact form, from the docs home's "Get in touch" or straight from the launcher. */
@RunWith(RobolectricTestRunner::class)
class SendMessageTest {

    @Test
    fun visitorSendsAMessageWithCustomFieldsAndFilesFromTheDocsHome() {
        Beacon.setFirebaseCloudMessagingToken("token-visitor-j5")
        val form = openFromDocsHome()
        assertTrue(shown(form, R.id.message_name_input_layout) && shown(form, R.id.message_subject_input_layout))
        assertTrue(shown(form, R.id.message_email_input_layout))
        assertEquals(listOf("Topic (required)", "Order number", "Sessions per week"), customFieldHints(form))
        // Alma and Cora have pictures, Ben has none: two avatars, no placeholder.
        val avatars = listOf(R.id.beaconAvatarThree, R.id.beaconAvatarTwo, R.id.beaconAvatarFour)
        // The visibility list follows the order of `avatars`, so the middle `false` is the
        // `beaconAvatarTwo` slot.
        assertEquals(listOf(true, false, true), avatars.map { form.findViewById<View>(it).visibility == View.VISIBLE })
        assertFalse(form.findViewById<View>(R.id.beaconHeaderPlaceholder).visibility == View.VISIBLE)
        val header = listOf("How can we help?", "We usually respond in a few hours")
        assertTrue(texts(form).toString(), texts(form).containsAll(header))

        type(form, R.id.message_name, "Ann Visitor")
        type(form, R.id.message_email, "ann.j5@example.org")
        type(form, R.id.message_subject, "Sync stopped")
        type(form, R.id.message_message, "My watch no longer syncs.\nSince Monday.")
        // The bar stays expanded while the form is edited, and so does its header.
        assertTrue(texts(form).toString(), texts(form).containsAll(header))
        // Row 0 is the topic dropdown, so text goes only into rows 1 and 2, the "Order number" and
        // "Sessions per week" rows whose hints are checked above.
        customFieldText(form, 1).setText("A-1001")
        customFieldText(form, 2).setText("4")
        chooseTopic(form, "Technical problem")
        pick(form, file("notes.txt", 200))
        pick(form, file("plan.pdf", 3000))
        // Attachments are only checked by the filenames the screen shows, so the wait ends as soon
        // as both names appear.
        waitFor("two attachments") { texts(form).containsAll(listOf("notes.txt", "plan.pdf")) }

        send(form)
        waitFor("sent confirmation") { texts(form).contains("We're on it!") }
        // `single()` fails if the form sent zero or several conversations for this email.
        val sent = server.conversations("ann.j5@example.org").single()
        val body = sent.request
        println("sent screen: " + texts(form) + "\nconversation body received: " + body)
        assertEquals("My watch no longer syncs.\nSince Monday.", body["message"])
        assertEquals("Sync stopped", sent.subject)
        assertEquals("Ann Visitor", body["name"])
        assertEquals("ann.j5@example.org", body["email"])
        // Field ids become strings as `customFields` maps them. No expected value is the label
        // "Technical problem", so the chosen topic is sent as something other than its label.
        assertEquals(mapOf("2" to "5", "5" to "A-1001", "9" to "4"), customFields(body))
        val uploads = server.uploads().filter { it.customer == "ann.j5@example.org" }
        assertEquals(listOf("notes.txt", "plan.pdf"), uploads.map { it.filename }.sorted())
        // Both sides are turned into strings and sorted, so the check holds whatever number type
        // the body's ids have and whatever order the uploads finished in.
        assertEquals(uploads.map { it.id.toString() }.sorted(), (body["attachmentIds"] as List<*>).map { it.toString() }.sorted())
        assertTrue(uploads.all { it.conversationId == sent.id })
        // This is a wait, not an assertion, because nothing here requires the subscription to be
        // in place when the confirmation appears.
        waitFor("identified, token registered, subscribed") {
            server.subscriptions().any { it.conversationId == sent.id }
        }
        assertTrue(server.identifications().any { it.customer == "ann.j5@example.org" })
        assertEquals("ann.j5@example.org", server.pushTokens().single { it.token == "token-visitor-j5" }.customer)

        click(form.findViewById(R.id.message_action_sent_previous_messages))
        // `substringAfterLast('.')` gives the bare class name whether `shortClassName` is relative
        // (".X") or fully qualified.
        assertEquals("BeaconConversationsActivity", shadowOf(form).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
    }

    @Test
    fun loggedInCustomerFromTheLauncherUsesTheirEmailAndRetriesAFailedSend() {
        val app = RuntimeEnvironment.getApplication()
        Beacon.init(app, "northwind-messages")
        Beacon.datastore().login("cora.j5@example.org", "Cora Customer")
        val form = launch()
        waitFor("form") { shown(form, R.id.message_message) }
        // For a logged-in customer the name, subject and email rows are hidden, and only the topic
        // field is left among the custom fields.
        assertFalse(shown(form, R.id.message_name_input_layout) || shown(form, R.id.message_subject_input_layout))
        assertFalse(shown(form, R.id.message_email_input_layout))
        assertEquals(listOf("Topic (required)"), customFieldHints(form))
        assertTrue(form.findViewById<View>(R.id.beaconHeaderPlaceholder).visibility == View.VISIBLE)

        type(form, R.id.message_message, "Please close my account.")
        // A message alone does not enable sending while the required topic is empty.
        assertFalse("required topic missing", sendButton(form).isEnabled)
        chooseTopic(form, "Something else")

        Beacon.init(app, "northwind-off") // the help desk refuses messages for this beacon
        // The send goes out while the beacon id is "northwind-off", so the screen is expected to
        // switch to its retry view.
        send(form)
        waitFor("error with retry") { shown(form, R.id.beacon_message_retry_button) }
        assertFalse(shown(form, R.id.beacon_message_form))
        assertTrue(server.conversations("cora.j5@example.org").isEmpty())

        // Switching back before tapping retry makes the second attempt reach the beacon that
        // accepts messages.
        Beacon.init(app, "northwind-messages")
        click(form.findViewById(R.id.beacon_message_retry_button))
        waitFor("sent confirmation") { texts(form).contains("We're on it!") }
        val sent = server.conversations("cora.j5@example.org").single()
        // Name and message come from the login and the typed text, not from any name or email
        // field, since those rows were hidden.
        assertEquals("Please close my account.", sent.request["message"])
        assertEquals("Cora Customer", sent.request["name"])
        assertEquals(mapOf("2" to "7"), customFields(sent.request))
    }

    @Test
    fun prefilledFormAndSavedDraftFillTheFormAndASentMessageClearsTheDraft() {
        Beacon.datastore().preFilledForm = PreFilledForm(subject = "About my plan", customFieldValues = mapOf(5 to "A-77"))
        Beacon.datastore().showPrefilledCustomFields = false // the app's value answers "Order number"
        val home = launch()
        // `form` is a `var` holding the controller, so the same variable can later hold a second,
        // fresh form screen.
        var form = getInTouch(home)
        assertEquals("About my plan", text(form.get(), R.id.message_subject))
        // "Order number" is missing because the prefilled form supplies it and
        // `showPrefilledCustomFields` is false.
        assertEquals(listOf("Topic (required)", "Sessions per week"), customFieldHints(form.get()))

        type(form.get(), R.id.message_name, "Dora Draft")
        type(form.get(), R.id.message_email, "dora.j5@example.org")
        type(form.get(), R.id.message_message, "Half written")
        chooseTopic(form.get(), "Billing")
        pick(form.get(), file("diary.txt", 50))
        // The form is torn down with unsent input, so the next `getInTouch` opens a new screen,
        // whose fields are expected to be restored from a saved draft.
        form.pause().stop().destroy()

        form = getInTouch(home)
        val again = form.get()
        assertEquals(
            listOf("Dora Draft", "dora.j5@example.org", "About my plan", "Half written"),
            listOf(R.id.message_name, R.id.message_email, R.id.message_subject, R.id.message_message).map { text(again, it) }
        )
        assertEquals("Billing", again.findViewById<TextView>(R.id.custom_field_popup_text).text.toString())
        assertEquals(listOf("Topic (required)", "Sessions per week"), customFieldHints(again))
        waitFor("restored attachment") { texts(again).contains("diary.txt") }

        send(again)
        waitFor("sent") { texts(again).contains("We're on it!") }
        val sent = server.conversations("dora.j5@example.org").single()
        // "A-77" reaches the server although its row was never shown, because it comes from the
        // prefilled form and not from the screen.
        assertEquals(mapOf("2" to "1", "5" to "A-77"), customFields(sent.request))
        assertEquals(listOf("diary.txt"), server.uploads().filter { it.conversationId == sent.id }.map { it.filename })
        // The draft is checked only after destroy, so it must be empty once a send has succeeded,
        // even though the screen was torn down again.
        form.pause().stop().destroy()
        assertEquals(PreFilledForm(), Beacon.datastore().contactFormDraft)
    }

    @Test
    fun formWithoutAgentsShowsThePlaceholderAndAMultilineFieldTakesSeveralLines() {
        server // the app's hosts point at the stand-in before the app's Koin graph builds its clients
        WidgetSteps.useBeacon("northwind-docs")
        KoinBootstrap.start(WidgetSteps.app)
        WidgetSteps.call { GlobalContext.get().koin.get<BeaconRepository>().fetchConfig() }
        val form = AppDriver.start(Intent(WidgetSteps.app, BeaconSendMessageActivity::class.java)).get()
        waitFor("form") { shown(form, R.id.message_message) }
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.beaconHeaderPlaceholder).visibility)
        assertEquals(listOf("What happened"), customFieldHints(form))
        val details = customFieldText(form, 0)
        // Masking with `TYPE_MASK_CLASS` keeps only the class bits, so flags such as multi-line do
        // not affect this comparison.
        assertEquals(InputType.TYPE_CLASS_TEXT, details.inputType and InputType.TYPE_MASK_CLASS)
        assertFalse(details.isSingleLine)
    }

    companion object {
        fun openFromDocsHome(): Activity = getInTouch(launch()).get()

        /**
         * The returned controller lets a test pause, stop and destroy the form, not only read the
         * activity.
         */
        fun getInTouch(home: Activity): org.robolectric.android.controller.ActivityController<Activity> {
            waitFor("get in touch") { texts(home).contains("Get in touch") }
            // The first view in tree order whose text is exactly "Get in touch" is tapped; `!!`
            // fails the test if there is none.
            click(find(home.window.decorView) { it is TextView && it.text.toString() == "Get in touch" }!!)
            val form = AppDriver.start(shadowOf(home).nextStartedActivity)
            waitFor("form") { shown(form.get(), R.id.message_message) }
            return form
        }

        /**
         * Searches depth-first in pre-order, so a matching parent wins over its children and
         * earlier children win over later ones; returns null when nothing matches.
         */
        fun find(view: View, test: (View) -> Boolean): View? {
            if (test(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
            return null
        }

        /**
         * A missing view gives null, which compares unequal to true, so it counts as not shown
         * instead of throwing.
         */
        fun shown(a: Activity, id: Int) = a.findViewById<View>(id)?.isShown == true

        fun click(v: View) {
            // The assertion keeps a test from tapping a hidden or disabled view, which
            // `performClick` would otherwise still handle.
            assertTrue("clickable $v", v.isShown && v.isEnabled)
            v.performClick()
            AppDriver.idle()
        }

        fun type(a: Activity, id: Int, value: String) {
            a.findViewById<EditText>(id).setText(value)
            AppDriver.idle()
        }

        fun text(a: Activity, id: Int) = a.findViewById<EditText>(id).text.toString()

        fun error(a: Activity, id: Int) = a.findViewById<TextInputLayout>(id).error?.toString()

        fun sendButton(a: Activity): View = a.findViewById(R.id.beacon_message_send)

        fun send(a: Activity) = click(sendButton(a))

        fun customFieldRows(a: Activity): List<View> =
            a.findViewById<ViewGroup>(R.id.message_custom_fields).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

        fun customFieldHints(a: Activity) = customFieldRows(a)
            .map { it.findViewById<TextInputLayout>(R.id.custom_field_input_layout).hint.toString() }

        fun customFieldText(a: Activity, row: Int): EditText =
            customFieldRows(a)[row].findViewById(R.id.custom_field_text)

        fun chooseTopic(a: Activity, label: String) {
            click(a.findViewById(R.id.custom_field_popup_text))
            // Takes the most recently shown dialog, so the popup must open a new `AlertDialog` on
            // each tap.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val list = dialog.listView
            // `first` throws if no option's text equals the label, so an unknown topic fails at
            // this line.
            val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
            list.performItemClick(null, index, index.toLong())
            AppDriver.idle()
            assertEquals(label, a.findViewById<TextView>(R.id.custom_field_popup_text).text.toString())
        }

        fun file(name: String, size: Long): File = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
            // `setLength` pads the short text with zero bytes up to `size`, or cuts it off. For
            // example, "content of diary.txt" is 20 bytes and becomes 50.
            java.io.RandomAccessFile(this, "rw").use { it.write("content of $name".toByteArray()); it.setLength(size) }
        }

        /** Taps the paperclip and answers the file picker the screen starts with [file]. */
        fun pick(a: Activity, file: File, uri: Uri = Uri.fromFile(file)) {
            click(a.findViewById(R.id.beacon_message_attachment))
            val picker = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // Feeds back the same picker intent with `RESULT_OK` and the file's URI, as a document
            // picker returning one file would.
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            AppDriver.idle()
        }

        fun customFields(body: Map<String, Any?>): Map<String, String> =
            (body["customFields"] as List<*>).associate { (it as Map<*, *>)["id"].toString() to it["value"].toString() }
    }
}
