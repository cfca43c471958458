/*
 * Shows the user's earlier conversations as a paged list. User actions go to a view model resolved
 * under a named qualifier, and the screen redraws from each state that view model posts back.
 * onCreate builds the views and the endless scroll pager, then attaches the state observer. It
 * requests the first load only when there is no saved state. A full load clears the adapter and
 * resets the pager before dispatching; a page load appends rows and tells the pager the page has
 * finished or that no more exist. The email prompt and the list share the screen: showing the
 * prompt hides the list, and a loaded list or an error hides the prompt.
 */
package com.melvinia.beacon.internal.domain.conversations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.di.QualifierType
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.pagination.EndlessScrollListener
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.common.widget.BeaconEmailPromptView
import com.melvinia.beacon.internal.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.store.BeaconEmailAction
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationsAction
import com.melvinia.beacon.internal.store.ConversationsViewState
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

internal class BeaconConversationsActivity : BeaconBaseActivity() {

  /**
   * The view model is looked up under the CONVERSATIONS name, so the injection module must
   * register a BeaconViewModel binding with that same qualifier or resolution fails.
   */
  private val qualifier: Qualifier = named(QualifierType.CONVERSATIONS.name)
  private val viewModel: BeaconViewModel by viewModel(qualifier = qualifier)

  private val dataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
  private val emailPrompt by lazy { findViewById<BeaconEmailPromptView>(R.id.beacon_email_prompt) }
  private val refreshLayout by lazy {
    findViewById<DelegatedSwipeRefreshLayout>(R.id.conversation_refresh_layout)
  }
  private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
  private val messageFab by lazy { findViewById<FloatingActionButton>(R.id.get_in_touch) }
  /**
   * Assigned only in setupViews. loadConversations and the show methods call it, so setupViews
   * must run first; onCreate calls it before observeState and loadConversations.
   */
  private lateinit var moreItemsScrollListener: EndlessScrollListener

  /**
   * Tapping a row calls openConversation with that row's preview.
   */
  private val conversationsAdapter: ConversationsAdapter by lazy {
    ConversationsAdapter(
            ::openConversation,
            colours = colours,
            stringResolver = stringResolver)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_conversations)
    setupActionBarWithBack()
    setupViews()
    handleRootIntent()
    observeState()

    // After recreation the view model outlives the activity, and LiveData hands its latest state
    // to the new observer, so reloading here would throw away the list already shown.
    if (savedInstanceState == null)
      loadConversations()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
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
  }

  /**
   * Refresh, error retry and a successful send all start over here. Clearing rows and resetting
   * the pager before dispatching keeps the new first page from being appended to old rows or
   * counted as a later page.
   */
  private fun loadConversations() {
    conversationsAdapter.clear()
    moreItemsScrollListener.reset()
    viewModel.dispatch(ConversationsAction.ConversationsScreen)
  }

  private fun handleRootIntent() {
    val isRoot =
            intent.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false)
    // Only startAsRoot sets this extra. A screen opened that way has no back button.
    if (isRoot) {
      hideBackButton()
    }
  }

  private fun observeState() {
    // Null states are skipped. Every other state goes to renderState.
    viewModel.stateLiveData.observe(this, Observer {
      it?.let { renderState(it) }
    })

    // Email actions from the prompt go straight to the view model. Its MissingEmail and
    // InvalidEmail replies come back through renderState to the same prompt.
    emailPrompt.setListener(object : (BeaconEmailAction) -> Unit {
      override fun invoke(action: BeaconEmailAction) {
        viewModel.dispatch(action)
      }
    })
  }

  private fun setupViews() {
    refreshLayout.setOnRefreshListener {
      loadConversations()
    }
    refreshLayout.setViewDelegate(object : ViewDelegate {
      override fun isReadyForPull(): Boolean {
        // Ready for a pull to refresh only at the top, where the list can no longer scroll up.
        return !dataView.canScroll()
      }
    })
    refreshLayout.setColorSchemeColors(primaryColor)
    dataView.bindAdapter(conversationsAdapter)

    // The cast needs the layout to give this RecyclerView a LinearLayoutManager. Any other manager
    // throws ClassCastException during onCreate.
    val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
    moreItemsScrollListener = object : EndlessScrollListener(linearLayoutManager) {
      // The page number comes from the listener and is passed on unchanged in the action. The
      // reply arrives as LoadingMore, then MoreConversationsLoaded or ThrowableError.
      override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
        viewModel.dispatch(ConversationsAction.MoreConversationsScreen(page))
      }
    }

    recyclerView.addOnScrollListener(moreItemsScrollListener)
    messageFab.setOnClickListener {
      BeaconSendMessageActivity.startFromPreviousMessage(this)
    }
    messageFab.applyBeaconColor(colours)
  }

  override fun setupContent() {
    title = stringResolver.previousMessagesTitle()
  }

  /**
   * Conversation-specific states come first; the generic ViewState branches cover initial loading
   * (Empty), page loading (LoadingMore), a failed page (ThrowableError) and a full-screen error
   * (ErrorState).
   */
  fun renderState(state: ViewState) {
    // The when has no else branch, so a ViewState type not listed here is ignored.
    when (state) {
      is ConversationsViewState.ConversationsLoaded -> showConversationList(state)
      is ConversationsViewState.NoConversations -> showEmptyState(state)
      is ConversationsViewState.MoreConversationsLoaded -> showMoreConversations(state)
      is ConversationsViewState.AskForEmail -> showEmailPrompt()
      is ConversationsViewState.MissingEmail -> showMissingEmail()
      is ConversationsViewState.InvalidEmail -> showInvalidEmail()
      is ViewState.Empty -> showLoadingState()
      is ViewState.LoadingMore -> showMoreLoading()
      is ViewState.ThrowableError -> showLoadMoreError()
      is ViewState.ErrorState -> showError(state)
    }
  }

  /**
   * Shows the email prompt in place of the conversation list when the state asks for an email.
   */
  private fun showEmailPrompt() {
    emailPrompt.show()
    dataView.hide()
  }

  private fun showMissingEmail() {
    emailPrompt.renderMissingEmail()
  }

  private fun showInvalidEmail() {
    emailPrompt.renderInvalidEmail()
  }

  private fun showEmptyState(state: ConversationsViewState.NoConversations) {
    // This stops a pull-to-refresh spinner that led to an empty result.
    refreshLayout.isRefreshing = false
    dataView.showEmpty(stringResolver.nothingFoundText(),
            stringResolver.noPreviousMessagesText()
    )
    setFabHidden(state.hideContactButton)
  }

  private fun showConversationList(state: ConversationsViewState.ConversationsLoaded) {
    setupContent()
    refreshLayout.isRefreshing = false
    emailPrompt.hide()
    val recyclerView = dataView.recyclerView
    recyclerView.show()
    // A loaded state replaces the whole list. Clearing again here means a state delivered twice,
    // for example after recreation, does not add duplicate rows.
    conversationsAdapter.clear()
    // When the server reports no further pages, the pager is stopped so scrolling to the end sends
    // no more page requests.
    if (!state.hasMore) {
      moreItemsScrollListener.stop()
    }

    recyclerView.apply {
      val padding = resources.getDimensionPixelSize(R.dimen.hs_beacon_material_spacing_big)
      setPadding(padding, padding, padding, padding)
    }

    conversationsAdapter.addItems(state.conversations)
    dataView.showList()
    // The "this." is needed because the local recyclerView declared above hides the activity field
    // of the same name.
    this.recyclerView.scheduleLayoutAnimation()
    setFabHidden(state.hideContactButton)
  }

  private fun showError(state: ViewState.ErrorState) {
    refreshLayout.isRefreshing = false
    emailPrompt.hideKeyboard()
    emailPrompt.hide()
    // The retry action reloads from the first page.
    dataView.showError(state) {
      loadConversations()
    }
    // The contact button is hidden on a full-screen error and only comes back with the next loaded
    // or empty state.
    messageFab.hide()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only a message sent from the send-message screen this list opened (RESULT_OK under its
    // request code) triggers a reload; other results leave the list unchanged.
    if (requestCode == BeaconBaseActivity.sendMessageRequestCode() && resultCode == Activity.RESULT_OK) {
      // This reload clears the adapter and resets the pager, so the new conversation appears on a
      // fresh first page.
      loadConversations()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  private fun showMoreLoading() {
    conversationsAdapter.showLoadingMore()
  }

  private fun showMoreConversations(state: ConversationsViewState.MoreConversationsLoaded) {
    // The last item is the loading row added by showLoadingMore; it is dropped before the new
    // page is appended.
    conversationsAdapter.hideLoadingMore()
    // This ends the pending page, so the pager can ask for the next one when the user scrolls
    // again.
    moreItemsScrollListener.finishLoading()
    if (!state.hasMore) {
      moreItemsScrollListener.stop()
    }
    conversationsAdapter.addItems(state.conversations)
  }

  private fun showLoadingState() {
    // If a pull-to-refresh spinner is already showing, the full-screen loader is skipped so only
    // one loading indicator appears.
    if (!refreshLayout.isRefreshing)
      dataView.showLoading()
    emailPrompt.hide()
  }

  private fun setFabHidden(hidden: Boolean) {
    if (hidden) messageFab.hide() else messageFab.show()
  }

  private fun showLoadMoreError() {
    // A failed page keeps the rows already shown. The loading row is removed, the pending page is
    // ended, and a snackbar reports the error.
    conversationsAdapter.hideLoadingMore()
    moreItemsScrollListener.finishLoading()
    Snackbar.make(
            recyclerView,
            getString(R.string.hs_beacon_error_loading_more),
            Snackbar.LENGTH_LONG
    ).show()
  }

  override fun onDestroy() {
    // Removes the scroll listener added in setupViews before the activity goes away.
    recyclerView.removeOnScrollListener(moreItemsScrollListener)
    super.onDestroy()
  }

  private fun openConversation(conversation: BeaconConversationPreview) {
    // Opening a conversation leaves this list unchanged. Only a send-message result triggers a
    // reload.
    BeaconConversationActivity.start(this, conversation)
  }

  companion object {

    /**
     * Starts with BeaconBaseActivity.conversationsRequestCode as the request code so the caller can
     * receive this activity's result.
     */
    fun startForResult(activity: Activity) {
      activity.startActivityForResult(
              Intent(
                      activity,
                      BeaconConversationsActivity::class.java
              ), BeaconBaseActivity.conversationsRequestCode)
    }

    /**
     * This launch requests no result, so this activity's result is not delivered to the caller.
     */
    fun start(context: Context) {
      context.startActivity(Intent(context, BeaconConversationsActivity::class.java))
    }

    /**
     * The extra key must match the string read in handleRootIntent exactly; otherwise the back
     * button stays visible.
     */
    fun startAsRoot(context: Context) {
      val intent = Intent(context, BeaconConversationsActivity::class.java)
      intent.putExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", true)
      context.startActivity(intent)
    }
  }
}
