/*
 * Runs a help-article search screen: a query comes from the launching intent or the keyboard, is
 * sent to a view model, and the view states that come back through LiveData are routed by
 * showState to the list, empty, loading or error views. A first page of results fills a freshly
 * cleared list. Later pages are requested by an endless scroll listener, which is reset for each
 * new query and stopped once a state reports no more results. The query and the shown articles go
 * into the instance bundle and are restored from it, and a non-empty query stops the intent search
 * from running again. The scroll listener is created in onCreate and must exist before any search
 * or paging callback runs.
 */
package com.melvinia.beacon.internal.domain.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.di.QualifierType
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.pagination.EndlessScrollListener
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.common.widget.ClearableEditText
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.setTextAndSelect
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.SearchRequests
import com.melvinia.beacon.internal.store.SearchResults
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconSearchActivity : BeaconBaseActivity() {

  private val dataView by lazy {
    findViewById<BeaconDataView>(R.id.beacon_data_view)
  }

  private val searchView by lazy {
    findViewById<ClearableEditText>(R.id.search_view)
  }

  private val messageFab by lazy {
    findViewById<FloatingActionButton>(R.id.get_in_touch)
  }

  private val recyclerView by lazy {
    findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
  }

  private val viewModel: BeaconViewModel by viewModel(named(QualifierType.SEARCH.name))

  /**
   * Assigned in onCreate. performSearch, showSearchResults, showAppendedResults and
   * showLoadMoreError all call it, so none of them may run earlier.
   */
  private lateinit var moreItemsScrollListener: EndlessScrollListener

  /**
   * The current search term. While it is empty, handleSearchIntent may take the term from the
   * intent. It is also saved with the instance state and sent with every load-more request.
   */
  private var query = ""

  private val searchAdapter by lazy {
    SearchAdapter(
        onItemClick = { startArticleActivity(it) },
        colours = colours
    )
  }

  private fun showMoreLoading() {
    searchAdapter.showLoadingMore()
  }

  /**
   * Handles a ThrowableError as a failed page load. It removes the footer added by showMoreLoading
   * and calls finishLoading, as the success path does, before showing the message.
   */
  private fun showLoadMoreError() {
    searchAdapter.hideLoadingMore()
    moreItemsScrollListener.finishLoading()
    Snackbar.make(recyclerView, stringResolver.loadingMoreErrorText(), Snackbar.LENGTH_LONG).show()
  }

  private fun showResultSnackbar() {
    Snackbar.make(searchView, stringResolver.articleErrorText(), Snackbar.LENGTH_LONG).show()
  }

  /**
   * Does nothing when the query is empty. Paging is reset and the adapter is emptied before
   * dispatching, so the first page's ArticlesLoaded is added to an empty list. This method is also
   * the retry action of the error view.
   */
  private fun performSearch() {
    if (query.isNotEmpty()) {
      searchView.setTextAndSelect(query)
      moreItemsScrollListener.reset()
      searchAdapter.clear()
      viewModel.dispatch(SearchRequests.SearchRequest(query))
    }
  }

  private fun startArticleActivity(search: BeaconArticleSearch) {
    startActivityForResult(
        BeaconArticleActivity.createIntent(baseContext, search), articleRequestCode
    )
  }

  /**
   * Runs on every resume but acts only while query is empty, so returning to the screen after a
   * search or a restore does not search again. For example, with the extra "printer" and an empty
   * query, the field shows "printer", query becomes "printer" and SearchRequest("printer") is
   * dispatched.
   */
  private fun handleSearchIntent(intent: Intent) {
    if (query.isEmpty()) {
      val newQuery = intent.getStringExtra("com.melvinia.beacon.SEARCH_TERM")
      if (newQuery != null && newQuery.isNotEmpty()) {
        searchView.setTextAndSelect(newQuery)
        query = newQuery
        performSearch()
      }
    }
  }

  private fun showErrorState(errorState: ViewState.ErrorState) {
    dataView.showError(errorState) { performSearch() }
    messageFab.hide()
  }

  /**
   * When hasMore is false the listener is stopped before the items are added, so reaching the end
   * of this page requests nothing more.
   */
  private fun showSearchResults(state: SearchResults.ArticlesLoaded) {
    setupContent()
    if (!state.hasMore) {
      moreItemsScrollListener.stop()
    }
    searchAdapter.addItems(state.articles)
    recyclerView.scheduleLayoutAnimation()
    dataView.showList()
    setMessageFabVisible(state.messageFabVisible)
  }

  /**
   * The footer is hidden and loading is finished before the new items are appended, the reverse of
   * showMoreLoading.
   */
  private fun showAppendedResults(state: SearchResults.ArticlesAppended) {
    searchAdapter.hideLoadingMore()
    moreItemsScrollListener.finishLoading()
    if (!state.hasMore) {
      moreItemsScrollListener.stop()
    }
    searchAdapter.addItems(state.articles)
  }

  private fun setMessageFabVisible(visible: Boolean) {
    if (visible) {
      messageFab.show()
    } else {
      messageFab.hide()
    }
  }

  /**
   * The description is the empty text plus a space. When showFab is true, a suffix is added that
   * starts with its own space and joins the broader-term and get-in-touch texts.
   */
  private fun showEmptyState(showFab: Boolean) {
    val description = StringBuilder().apply {
      append(stringResolver.searchEmptyText()).append(' ')
      val extra = if (showFab) {
        " ${stringResolver.tryBroaderTermText()} ${stringResolver.getInTouchText()}"
      } else {
        ""
      }
      append(extra)
    }
    dataView.showEmpty(stringResolver.nothingFoundText(), description.toString())
    setMessageFabVisible(showFab)
  }

  /**
   * Used only on restore. It replaces the adapter contents without changing the paging listener or
   * the data view's state.
   */
  private fun showArticles(articles: List<BeaconArticleSearch>) {
    searchAdapter.clear()
    searchAdapter.addItems(articles)
  }

  private fun setupMessageFab() {
    messageFab.setOnClickListener { BeaconSendMessageActivity.startFromArticles(this) }
    messageFab.applyBeaconColor(colours)
  }

  private fun setupSearchView() {
    searchView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
      override fun onEditorAction(
        view: TextView?,
        actionId: Int,
        event: KeyEvent?
      ): Boolean {
        // The keyboard's search action falls through to run the search. IME_NULL runs it only for
        // the Enter key, and a null event there returns false. Returning false for any other
        // action leaves it to default handling.
        when (actionId) {
          EditorInfo.IME_ACTION_SEARCH -> {
          }
          EditorInfo.IME_NULL -> {
            // Hardware Enter key submits the search as well
            if (event?.keyCode != KeyEvent.KEYCODE_ENTER) {
              return false
            }
          }
          else -> return false
        }
        // The text is read at submit time, and the keyboard is hidden before the search starts.
        query = searchView.text.toString()
        searchView.hideKeyboard()
        performSearch()
        return true
      }
    })
  }

  override fun setupContent() {
    title = stringResolver.searchText()
    searchView.hint = stringResolver.searchText()
  }

  /**
   * Used as a statement, this when ignores any state not listed. Empty shows the loading view, and
   * ThrowableError is treated as a load-more failure.
   */
  fun showState(state: ViewState) {
    when (state) {
      is SearchResults.ArticlesLoaded -> showSearchResults(state)
      is SearchResults.ArticlesAppended -> showAppendedResults(state)
      is SearchResults.EmptyResults -> showEmptyState(state.messageFabVisible)
      is ViewState.LoadingMore -> showMoreLoading()
      is ViewState.ThrowableError -> showLoadMoreError()
      is ViewState.Empty -> dataView.showLoading()
      is ViewState.ErrorState -> showErrorState(state)
    }
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    // Only a failure result from the article screen shows the snackbar; every other result goes to
    // the superclass.
    if (requestCode == articleRequestCode && resultCode == failureResult()) {
      showResultSnackbar()
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_search)
    setupActionBarWithBack()

    viewModel.stateLiveData.observe(this, Observer {
      // Null emissions are skipped.
      it?.let { showState(it) }
    })

    setupSearchView()
    setupMessageFab()
    dataView.bindAdapter(searchAdapter)
    // The recycler's layout manager must be a LinearLayoutManager, or this cast throws. Each
    // load-more sends the current query with the page number the listener supplies.
    moreItemsScrollListener = object : EndlessScrollListener(
        recyclerView.layoutManager as LinearLayoutManager
    ) {
      override fun onLoadMore(
        page: Int,
        totalItemsCount: Int,
        view: RecyclerView
      ) {
        viewModel.dispatch(SearchRequests.LoadMoreRequest(query = query, page = page))
      }
    }
    recyclerView.addOnScrollListener(moreItemsScrollListener)
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onDestroy() {
    // Detaches the listener created in onCreate before the activity is torn down.
    recyclerView.removeOnScrollListener(moreItemsScrollListener)
    super.onDestroy()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean =
    when (item.itemId) {
      android.R.id.home -> {
        handleUpFromSecondary()
        true
      }
      R.id.menu_close -> {
        finishWithResult()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }

  /**
   * Android calls this before onResume, so a restored non-empty query makes handleSearchIntent
   * skip the intent search. A missing query becomes an empty string.
   */
  override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
    super.onRestoreInstanceState(savedInstanceState)
    savedInstanceState?.let { bundle ->
      val savedList = bundle.getParcelableArrayList<BeaconArticleSearch>(
          "com.melvinia.beacon.SAVE_ARTICLES_LIST"
      )
      bundle.getString("com.melvinia.beacon.SAVE_STRING_QUERY").also { query = it ?: "" }
      savedList?.let { showArticles(it) }
    }
  }

  override fun onResume() {
    super.onResume()
    handleSearchIntent(intent)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Saved under the same keys that onRestoreInstanceState reads.
    outState.putParcelableArrayList(
        "com.melvinia.beacon.SAVE_ARTICLES_LIST",
        searchAdapter.getItems() as ArrayList<out Parcelable>
    )
    outState.putString("com.melvinia.beacon.SAVE_STRING_QUERY", query)
    super.onSaveInstanceState(outState)
  }

  companion object {
    /**
     * Puts the query under the extra read by handleSearchIntent. FLAG_ACTIVITY_CLEAR_TOP clears
     * the activities above an existing instance of this screen in the task.
     */
    fun createIntent(
      context: Context,
      query: String
    ): Intent {
      val intent = Intent(context, BeaconSearchActivity::class.java)
      intent.putExtra(
          "com.melvinia.beacon.SEARCH_TERM", query
      )
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

      return intent
    }
  }
}
