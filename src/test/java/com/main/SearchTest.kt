/*
 * Checks the docs search screen against the server's search API. A search submitted from the
 * widget home opens the search screen. That screen loads further pages as the list is scrolled,
 * keeps its results when recreated, and opens an article when one is tapped. A second test covers
 * a query with no match, and a failing request whose retry succeeds once the beacon is switched
 * back.
 */
package com.main

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.main.AppDriver.launch
import com.main.AppDriver.server
import com.main.AppDriver.texts
import com.main.AppDriver.waitFor
import com.main.WidgetSteps.click
import com.main.WidgetSteps.frame
import com.main.WidgetSteps.launchOn
import com.main.WidgetSteps.nextStarted
import com.main.WidgetSteps.sees
import com.main.WidgetSteps.submitSearch
import com.main.WidgetSteps.useBeacon
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.domain.search.SearchAdapter
import com.melvinia.beacon.model.BeaconScreens.SEARCH_SCREEN
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * The seven matches for "account", in the order the screen lists them, spread over two pages.
     */
    private val accountArticles = listOf(
        "Create an account", "Reset your password", "Delete your account", "Change your account email",
        "Sync with your watch", "Export your data", "Billing and subscriptions"
    )

    @Test
    fun searchShowsTheApisResultsPageByPageAndKeepsThemOnRecreation() {
        val home = launch()
        sees(home, "Create an account")
        submitSearch(home.findViewById<EditText>(R.id.search_view), "account")
        val screen = AppDriver.start(nextStarted())
        sees(screen.get(), "Create an account")

        // Scrolling to the end asks for the second page (the stand-in pages by 5).
        waitFor("the second page") {
            // Each attempt scrolls to the current last row and draws a frame, which lets the list
            // ask for the next page; seven results mean both pages arrived.
            val list = screen.get().findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            frame()
            results(screen.get()).size >= 7
        }
        assertEquals(accountArticles, results(screen.get()))
        // The request log serves as the failure message; the check proves that page 2 of the same
        // query was fetched.
        assertTrue(server.requests().toString(), server.requests().any {
            it.startsWith("GET /v1/northwind-full/docs/search") && it.contains("query=account") && it.contains("page=2")
        })

        // Recreation must not lose the loaded pages: the same seven results come back, in order.
        screen.recreate()
        frame()
        assertEquals(accountArticles, results(screen.get()))

        // The last result is scrolled into view before it is tapped, as a user would.
        screen.get().findViewById<RecyclerView>(R.id.beacon_data_recycler_view).scrollToPosition(accountArticles.size - 1)
        frame()
        click(screen.get(), "Billing and subscriptions")
        val reader = AppDriver.start(nextStarted()).get()
        assertTrue(reader is BeaconArticleActivity)
        sees(reader, "Billing and subscriptions", "2. Pick Northwind.")
    }

    @Test
    fun searchWithoutMatchOrWithAFailingRequest() {
        // launchOn opens the search screen directly with the given query.
        val nothing = launchOn(SEARCH_SCREEN, "zebra")
        assertTrue(nothing is BeaconSearchActivity)
        sees(nothing, "Hmm", "Nothing in our guides matches that")
        println("empty search shows: " + texts(nothing))

        // A beacon without docs answers the search with 404: the error, and retry searches again.
        useBeacon("northwind-messages")
        // The search now goes to a beacon without docs, so the request fails and the error view
        // shows.
        val failing = launchOn(SEARCH_SCREEN, "export data")
        sees(failing, "Something went wrong on our side", "Try again")
        // Switching back before the retry makes the repeated search succeed; only two guides match
        // "export data".
        useBeacon("northwind-full")
        click(failing, "Try again")
        sees(failing, "Export your data")
        assertEquals(listOf("Delete your account", "Export your data"), results(failing))
    }

    /**
     * Reads names from the adapter's items rather than from views, so rows outside the visible
     * area count too.
     */
    private fun results(screen: Activity) =
        (screen.findViewById<RecyclerView>(R.id.beacon_data_recycler_view).adapter as SearchAdapter).getItems().map { it.name }
}
