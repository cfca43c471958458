/*
 * Exercises a conversation's reply sheet end to end, then its draft and form logic directly. The
 * first test logs in, has Helpdesk create a conversation with an agent answer and opens it. It
 * then follows the reply button's label as a draft is kept and restored, a blank reply is refused,
 * and a reply with a file is sent and received by the server. The second test takes
 * BeaconDraftsProvider and the reply reducer from the Koin graph and dispatches actions to check
 * draft storage and each send or close outcome.
 */
package com.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.main.AppDriver.idle
import com.main.AppDriver.server
import com.main.AppDriver.texts
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.di.ReducerKey
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyFormReducer
import com.melvinia.beacon.internal.store.ComposeViewState
import com.melvinia.beacon.internal.store.ReplyInputAction
import com.melvinia.beacon.internal.store.ReplyScreenState
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReplyTest {

    @Test
    fun replySheetKeepsTheDraftThenSendsTextAndFileAndTheConversationShowsIt() {
        val email = "t3-reply@example.org"
        Beacon.datastore().login(email, "Dana Reed")
        val id = Helpdesk.conversation(email, "Sleep tracking", "The tracker stops at night")
        server.agentReply(id, "Cora Irving", "Could you send us the sleep log?")
        val conversation = Helpdesk.openConversation("Sleep tracking")
        val replyButton = conversation.findViewById<Button>(R.id.conversation_reply_button)
        Helpdesk.waitShown("the threads") { replyButton.isShown }
        assertEquals(Helpdesk.strings.addReplyText(), replyButton.text.toString())

        // The click makes the conversation start the sheet; Robolectric records that intent, and
        // AppDriver.start creates the activity from it.
        fun openSheet(): Pair<Intent, Activity> {
            replyButton.performClick()
            val intent = shadowOf(conversation).nextStartedActivity
            return intent to AppDriver.start(intent).get().also { assertTrue(it is BeaconComposeReplyActivity) }
        }
        // Robolectric does not pass a finished activity's result back by itself, so the sheet's
        // result code and intent are handed to the conversation screen here, as onActivityResult
        // would receive them.
        fun close(request: Intent, sheet: Activity) =
            shadowOf(conversation).receiveResult(request, shadowOf(sheet).resultCode, shadowOf(sheet).resultIntent)

        // Closing keeps the draft and tells the conversation screen.
        var (request, sheet) = openSheet()
        // Declared with var because the sheet is opened again below and its views are looked up
        // anew.
        var message = sheet.findViewById<EditText>(R.id.beacon_send_reply_message)
        Helpdesk.waitShown("the reply form") { texts(sheet).contains(Helpdesk.strings.addReplyText()) }
        message.setText("It stops at 2am")
        sheet.onBackPressed()
        Helpdesk.waitShown("the sheet to close") { sheet.isFinishing }
        close(request, sheet)
        // The back press kept the draft, so the button now offers to continue writing.
        assertEquals(Helpdesk.strings.continueWritingText(), replyButton.text.toString())

        // The draft comes back. A blank reply leaves send off; sent anyway (as the error view's retry
        // would), it is refused with its message.
        openSheet().let { request = it.first; sheet = it.second }
        message = sheet.findViewById(R.id.beacon_send_reply_message)
        Helpdesk.waitShown("the restored draft") { message.text.toString() == "It stops at 2am" }
        val send = sheet.findViewById<Button>(R.id.beacon_message_send)
        message.setText("  ")
        idle()
        assertFalse(send.isEnabled)
        // performClick runs the click listener even on a disabled button, so the send path itself
        // must reject the blank text.
        send.performClick()
        idle()
        assertEquals(Helpdesk.strings.fieldRequiredText(), message.error?.toString())

        // Text and a file: the file is uploaded and the reply carries it.
        message.setText("It stops at 2am, log attached")
        sheet.findViewById<View>(R.id.beacon_message_attachment).performClick()
        // Tapping the paperclip starts a document picker; its intent is answered below with a file
        // Uri, as if the user had chosen that file.
        val pick = shadowOf(sheet).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        val log = File(sheet.cacheDir, "sleep-log.txt").apply { writeText("23:10 asleep\n02:00 tracker off\n") }
        shadowOf(sheet).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(log)))
        Helpdesk.waitShown("the attached file") { texts(sheet).contains("sleep-log.txt") }
        Helpdesk.waitShown("send enabled") { send.isEnabled }
        send.performClick()
        Helpdesk.waitShown("the reply sent") { sheet.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).resultCode)
        // The server's last reply must be this one, carrying the text and the file's exact bytes.
        val reply = server.replies().last()
        assertEquals(id, reply.conversationId)
        assertEquals("It stops at 2am, log attached", reply.body)
        assertEquals(listOf("sleep-log.txt"), reply.attachments.map { it.filename })
        assertEquals("23:10 asleep\n02:00 tracker off\n", String(reply.attachments.single().bytes))

        close(request, sheet)
        val list = Helpdesk.list(conversation)
        Helpdesk.waitShown("the reply in the threads") {
            // The new reply is expected as the first row of the thread list.
            Helpdesk.column(list, R.id.conversation_thread_body).firstOrNull()?.trim() == "It stops at 2am, log attached"
        }
        // Sending cleared the draft, so the label is back to adding a reply.
        assertEquals(Helpdesk.strings.addReplyText(), replyButton.text.toString())
    }

    @Test
    fun draftRules() {
        server // the app's hosts point at the stand-in before the app's Koin graph builds its clients
        KoinBootstrap.start(RuntimeEnvironment.getApplication())
        val koin = GlobalContext.get().koin
        val drafts = koin.get<BeaconDraftsProvider>()
        drafts.setConversationDraft("41", "first")
        drafts.setConversationDraft("42", "second")
        // After the reset, 41 reads as "" and has no draft, while 42 keeps its text.
        drafts.resetConversationDraft("41")
        assertEquals("", drafts.conversationDraft("41"))
        assertFalse(drafts.conversationHasDraft("41"))
        assertTrue(drafts.conversationHasDraft("42"))

        // The compose-reply reducer is bound under a named qualifier, so it is fetched by that
        // name.
        val reducer = koin.get<ReplyFormReducer>(named(ReducerKey.COMPOSE_REPLY_REDUCER.name))
        reducer.dispatch(ReplyInputAction.LoadFormAction("42"), ViewState.Empty)
        idle()
        // stateLiveData holds the form's view state; the one-off outcomes below are read from
        // state.
        val form = reducer.stateLiveData.value as ComposeViewState.ComposeState
        assertEquals("second", form.originalDraft)
        assertTrue(form.hasContent)

        // An empty reply is refused before anything is sent.
        reducer.dispatch(ReplyInputAction.SendReplyAction("42", " \n ", emptyList()), form)
        idle()
        // Text of only spaces and newlines counts as empty, so nothing is sent.
        assertEquals(ReplyScreenState.NothingToSend, reducer.state.value)

        // Closing keeps what was typed; a blank text is no draft.
        reducer.dispatch(ReplyInputAction.BodyDraftAction("42", "kept"), form)
        idle()
        // true: the text was stored as 42's draft.
        assertEquals(ReplyScreenState.CloseReplyScreen(true), reducer.state.value)
        assertEquals("kept", drafts.conversationDraft("42"))
        reducer.dispatch(ReplyInputAction.BodyDraftAction("42", "   "), form)
        idle()
        // A blank body counts as no draft: the result is false, and 42's earlier "kept" draft is
        // removed.
        assertEquals(ReplyScreenState.CloseReplyScreen(false), reducer.state.value)
        assertFalse(drafts.conversationHasDraft("42"))
    }
}
