/*
 * Exercises the article screen of the app as launched under Robolectric, against the help-desk
 * server shared by the JVM's tests. It covers an article's HTML, its outside and same-docs links,
 * the card stack, the docs session cookies sent back and the not-found path. It also covers two
 * pieces the screen relies on: HTML link formatting and Set-Cookie parsing. The private helpers
 * read the screen's card stack view, whose last child is the top card, so titles come bottom to
 * top and links always come from the top card's body.
 */
package com.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.main.AppDriver.server
import com.main.AppDriver.texts
import com.main.AppDriver.waitFor
import com.main.WidgetSteps.launchOn
import com.main.WidgetSteps.nextStarted
import com.main.WidgetSteps.sees
import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.internal.common.cookies.CookieResponseHandler
import com.melvinia.beacon.internal.common.widget.stack.CardStackView
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.extensions.formatTextAsHtmlWithImages
import com.melvinia.beacon.model.BeaconScreens.ARTICLE_SCREEN
import com.melvinia.beacon.ui.R
import java.time.Duration
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleTest {

    @Test
    fun articleShowsItsHtmlAndFollowsItsLinksWithTheDocsCookies() {
        // The server is shared across tests, so counting the cookies it already received lets the
        // later check look only at requests made from here on.
        val cookiesBefore = server.cookiesReceived().size
        val reader = launchOn(ARTICLE_SCREEN, "6101")
        assertTrue(reader is BeaconArticleActivity)
        sees(reader, "Create an account", "1. Open the app and tap Sign up.", "3. Confirm the email we send you.",
            "Related Articles", "Change your account email")
        println("article shows: " + texts(reader))
        // Only the body's two anchors count; their link texts are the keys.
        assertEquals(setOf("Reset your password", "privacy notice"), links(reader).keys)

        // An outside link goes to a custom tab.
        links(reader).getValue("privacy notice").onClick(body(reader))
        AppDriver.idle()
        // The outside link leaves the app as a view intent carrying the link's address unchanged.
        val tab = nextStarted()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://www.example.org/privacy", tab.dataString)

        // Links to articles of the same docs open them on top of the stack, one over the other.
        links(reader).getValue("Reset your password").onClick(body(reader))
        // Linked articles load on real threads, so the wait lasts until the top card shows the new
        // title; the next link is then read from that new top card.
        waitFor("the linked article") { titles(reader).lastOrNull() == "Reset your password" }
        links(reader).getValue("use the right address").onClick(body(reader))
        waitFor("the second linked article") { titles(reader).lastOrNull() == "Change your account email" }
        assertEquals(listOf("Create an account", "Reset your password", "Change your account email"), titles(reader))

        // The card's back button takes the top article off the stack.
        topCard(reader).findViewById<View>(R.id.article_card_back).performClick()
        // Dismissing takes only the top card off; the one below stays.
        AppDriver.idle()
        assertEquals(listOf("Create an account", "Reset your password"), titles(reader))

        // The docs session the first answer set is sent back, and the server counts the visits on it.
        val cookies = server.cookiesReceived().drop(cookiesBefore).filter { it.contains("beacon_docs_session_id") }
        // Exactly two requests carried the docs session, one for each linked article. The session
        // id read from the first, for example docs-session-3, must reappear in the second, with
        // the visit count going from 1 to 2.
        assertEquals(cookies.toString(), 2, cookies.size)
        val session = Regex("beacon_docs_session_id=(docs-session-\\d+)").find(cookies[0])!!.groupValues[1]
        assertEquals("beacon_docs_session_id=$session;beacon_docs_visit=1", cookies[0])
        assertEquals("beacon_docs_session_id=$session;beacon_docs_visit=2", cookies[1])
    }

    @Test
    fun unknownArticleShowsNotFoundAndCloses() {
        // An id the server does not know ends in the not-found message after the request for that
        // id.
        val reader = launchOn(ARTICLE_SCREEN, "9999")
        sees(reader, "This article could not be found.")
        assertTrue(server.requests().contains("GET /v1/northwind-full/docs/articles/9999"))
        // Idling three seconds of looper time runs what the screen posted with a delay; by then
        // the screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(reader.isFinishing)
    }

    @Test
    fun htmlLinksStayWhenTheTextAlsoHasPlainAddresses() {
        val view = TextView(WidgetSteps.app)
        // The anchor's href must survive next to the mailto span made from the plain address, so
        // two distinct URL spans come out.
        view.text = "<p>See <a href=\"https://help.northwind.example/article/6102\">Reset your password</a> " +
            "or write to help@northwind.example.</p>"
        view.formatTextAsHtmlWithImages()
        val text = view.text as Spanned
        assertEquals(setOf("https://help.northwind.example/article/6102", "mailto:help@northwind.example"),
            text.getSpans(0, text.length, URLSpan::class.java).map { it.url }.toSet())
    }

    @Test
    fun docsCookieValuesKeepTheirEqualsSignsAndCookiesWithoutValueAreSkipped() {
        server // the app's hosts point at the stand-in before the app's Koin graph builds its clients
        // Builds the app's Koin graph, so the cookie store and handler fetched below are the ones
        // the app itself uses.
        KoinBootstrap.start(WidgetSteps.app)
        val koin = GlobalContext.get().koin
        val cookies = koin.get<CookieDatastore>()
        val response = Response.Builder()
            .request(Request.Builder().url(server.apiBaseUrl).build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .addHeader("Set-Cookie", "beacon_docs_session_id=c2Vzc2lvbg==; Path=/; HttpOnly")
            .addHeader("Set-Cookie", "consent; Path=/")
            .addHeader("Set-Cookie", "beacon_docs_visit=4; Path=/")
            .build()
        // Three Set-Cookie headers: a value ending in equals signs that must be kept whole, a
        // cookie with no value that must be skipped without breaking the others, and the visit
        // count.
        koin.get<CookieResponseHandler>().storeSessionCookies(response)
        assertEquals("c2Vzc2lvbg==", cookies.sessionId)
        assertEquals("4", cookies.visit)
    }

    private fun stack(reader: Activity) = reader.findViewById<CardStackView>(R.id.article_card_stack_view)

    /**
     * The last child is the top of the stack, matching the order of ArticlesLoaded.
     */
    private fun topCard(reader: Activity) = stack(reader).let { it.getChildAt(it.childCount - 1) }

    private fun titles(reader: Activity) = stack(reader).let { s ->
        (0 until s.childCount).map { s.getChildAt(it).findViewById<TextView>(R.id.article_card_title).text.toString() }
    }

    private fun body(reader: Activity) = topCard(reader).findViewById<TextView>(R.id.article_card_body)

    /** The clickable links of the top card's text, by their text. */
    private fun links(reader: Activity): Map<String, ClickableSpan> {
        val text = body(reader).text as Spanned
        // When two links share a text, associateBy keeps the later span.
        return text.getSpans(0, text.length, ClickableSpan::class.java)
            .associateBy { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
    }
}
