/*
 * Exercises the conversation screen against the help-desk server. The first test sets up a
 * logged-in customer's conversation with an attachment and six agent replies, shown newest first
 * over two pages. It checks the owners, dates and links of the threads, opens the attachment once
 * it has downloaded, and opens the reply sheet. The second test drives the attachment downloader
 * alone and checks the names and the folder of the files it saves.
 */
package com.main

import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.main.AppDriver.follow
import com.main.AppDriver.server
import com.main.AppDriver.texts
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.apiadapter.AttachmentDatastore
import com.melvinia.beacon.apiadapter.AttachmentDownloader
import com.melvinia.beacon.apiadapter.DownloadListener
import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.ui.R
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConversationTest {

    @Test
    fun conversationShowsPagedThreadsOpensADownloadedAttachmentAndTheReplySheet() {
        val email = "t3-threads@example.org"
        Beacon.datastore().login(email, "Dana Reed")
        val pdf = "%PDF-1.4 shoulder care plan".toByteArray()
        // The conversation is created under the same email the datastore was just logged in with.
        val id = Helpdesk.conversation(email, "Shoulder plan", "Here is my plan", "care-plan.pdf" to pdf)
        val guide = "https://help.northwind.example/article/6101-sign-up"
        server.agentReply(id, "Alma Frost", "<p>Thanks! See <a href=\"$guide\">this guide</a>.</p>")
        (1..5).forEach { server.agentReply(id, "Ben Shaw", "Check-in $it") }

        val screen = Helpdesk.openConversation("Shoulder plan")
        val list = Helpdesk.list(screen)
        // Newest first: Check-in 5 down to Check-in 1, then the agent reply with its tags
        // stripped, then the customer's first message.
        val bodies = (5 downTo 1).map { "Check-in $it" } + listOf("Thanks! See this guide.", "Here is my plan")
        Helpdesk.waitShown("seven threads over two pages") {
            Helpdesk.column(list, R.id.conversation_thread_body).map { it.trim() } == bodies
        }
        // The customer's own thread is labelled with the screen's text for the visitor rather than
        // a name.
        assertEquals(List(5) { "Ben Shaw" } + listOf("Alma Frost", Helpdesk.strings.youText()),
            Helpdesk.column(list, R.id.conversation_owner_label))
        val dates = Helpdesk.column(list, R.id.conversation_thread_date)
        println("Thread dates: $dates")
        // Dates are shown formatted: none blank and none with the T of a raw ISO timestamp.
        assertTrue(dates.toString(), dates.size == 7 && dates.none { it.isBlank() || it.contains("T") })
        // The top row's owner image shows text, BS being Ben Shaw's initials.
        assertEquals("BS", Helpdesk.column(list, R.id.conversation_owner_image).first())

        // Off-screen rows have no view holder until the list scrolls to them and a frame lays them
        // out, hence the scroll before the lookup.
        fun row(i: Int): View {
            list.scrollToPosition(i)
            Helpdesk.frame()
            return list.findViewHolderForAdapterPosition(i)!!.itemView
        }
        // Row 5 is Alma Frost's reply; its anchor must stay a single URL span with the guide's
        // address.
        val link = row(5).findViewById<TextView>(R.id.conversation_thread_body).text as Spanned
        assertEquals(guide, link.getSpans(0, link.length, URLSpan::class.java).single().url)
        assertTrue(row(5).findViewById<View>(R.id.conversation_owner_image).isShown)

        // Row 6, the first message, lists its one attachment by file name.
        val attachments = row(6).findViewById<ViewGroup>(R.id.conversation_attachments)
        assertEquals(listOf("care-plan.pdf"), texts(attachments))
        attachments.getChildAt(0).performClick()
        // The view intent only comes once the download, running off the main thread, has finished.
        Helpdesk.waitShown("the downloaded attachment opened") { shadowOf(screen).peekNextStartedActivity() != null }
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The file is handed out through the app's attachments provider with a read grant; the
        // type may fall back to any type.
        assertEquals("com.app.equilibrium.hs.beacon.attachmentsProvider", open.data!!.authority)
        assertTrue(open.type, open.type == "application/pdf" || open.type == "*/*")
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The opened file is the downloaded one in the beacon cache folder, byte for byte, fetched
        // from the conversation's attachment endpoint under the last upload's id.
        val downloaded = File(File(screen.cacheDir, "beacon"), open.data!!.lastPathSegment!!)
        assertArrayEquals(pdf, downloaded.readBytes())
        assertTrue(server.requests().any { it.endsWith("/conversations/$id/attachments/${server.uploads().last().id}") })

        screen.findViewById<View>(R.id.conversation_reply_button).performClick()
        // The reply button starts the compose sheet, which follow builds from the started intent.
        val sheet = follow(screen)
        assertTrue(sheet.javaClass.name, sheet is BeaconComposeReplyActivity)
    }

    @Test
    fun downloadedAttachmentKeepsItsNameAndExtensionInAFreshFolder() {
        val context = RuntimeEnvironment.getApplication()
        server // the app's hosts point at the stand-in before the app's Koin graph builds its clients
        KoinBootstrap.start(context)
        // The cast gives the test the downloader's saveResponseBody.
        val downloader = GlobalContext.get().koin.get<AttachmentDatastore>() as AttachmentDownloader
        val saved = mutableListOf<File>()
        val listener = object : DownloadListener {
            override fun onStart() {}
            override fun onDownloaded(downloadedFile: File) { saved.add(downloadedFile) }
            // Any download error fails the test at once.
            override fun onError(throwable: Throwable) = throw AssertionError(throwable)
        }
        fun save(name: String, text: String) = downloader.saveResponseBody(
            context.cacheDir, name, ResponseBody.create(MediaType.parse("text/plain"), text), listener)

        // Two saves into the same directory: a name with several dots, then a two-letter name with
        // no extension.
        save("lab.results.final.pdf", "results")
        save("ab", "short name")
        val (report, short) = saved
        // Only the last dot splits off the extension, so lab.results.final stays the start and
        // .pdf the end.
        assertTrue(report.name, report.name.startsWith("lab.results.final") && report.name.endsWith(".pdf"))
        // The short name is followed by an underscore and more characters, and no extension is
        // invented.
        assertTrue(short.name, short.name.startsWith("ab_") && !short.name.contains("."))
        assertEquals("short name", short.readText())
        // Files go into a beacon folder under the given directory, not into it directly.
        assertEquals(File(context.cacheDir, "beacon"), short.parentFile)
        // Each download starts from an emptied folder.
        assertEquals(listOf(short.name), short.parentFile!!.list()!!.toList())
    }
}
