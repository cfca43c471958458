/*
 * Runs the help widget's home screen: a search field, a list of suggested articles or links, and a
 * footer with shortcuts to previous messages and getting in touch. onCreate inflates the layout,
 * wires the listeners and observes the view model's state. Each onStart either finishes the
 * screen, when the navigation helper asks for a close, or dispatches a suggestions load. Every
 * emitted state then goes through render, which picks loading, content, error, an external link or
 * a hand-off to the send-message screen. Article suggestions open for a result, and a failure
 * result comes back as a snackbar.
 */
package com.melvinia.beacon.internal.domain.suggestions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer

import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.di.QualifierType
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.CustomTabsLauncher
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.domain.navigation.NavHelper
import com.melvinia.beacon.internal.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.ArticleAction
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.SuggestionsState
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconSuggestionsActivity : BeaconBaseActivity() {

    /**
     * Koin resolves the view model definition registered under the SUGGESTIONS qualifier name, so
     * this screen gets that definition rather than an unqualified one.
     */
    private val viewModel: BeaconViewModel by viewModel(named(QualifierType.SUGGESTIONS.name))

    private val navHelper: NavHelper by inject()
    private val externalLinkHandler: CustomTabsLauncher by inject()

    /**
     * Each view below is looked up lazily on first access, so none may be touched before
     * setContentView in onCreate; bindListeners and the observer are set up after it for that
     * reason.
     */
    private val searchView: EditText by lazy {
        findViewById<EditText>(R.id.search_view)
    }
    private val suggestionHeaderLabel: TextView by lazy {
        findViewById<TextView>(R.id.suggestion_header_label)
    }

    private val getInTouch: TextView by lazy {
        findViewById<TextView>(R.id.suggestion_get_in_touch)
    }
    private val previousMessages: TextView by lazy {
        findViewById<TextView>(R.id.suggestion_previous_messages)
    }

    private val messageView: BeaconMessageView by lazy {
        findViewById<BeaconMessageView>(R.id.beacon_suggestions_message_view)
    }
    private val loadingView: BeaconLoadingView by lazy {
        findViewById<BeaconLoadingView>(R.id.beacon_suggestions_loading_view)
    }
    private val content: ScrollView by lazy {
        findViewById<ScrollView>(R.id.beacon_suggestions_content_container)
    }

    /**
     * This looks up the same id as suggestionHeaderLabel, so setupContent's text and
     * renderSuggestions' show/hide act on one view.
     */
    private val suggestionsListHeader: TextView by lazy {
        findViewById<TextView>(R.id.suggestion_header_label)
    }
    private val suggestionsListContainer: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.beacon_suggestions_container)
    }
    private val footerContainerView: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.suggestion_footer_container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_suggestions)
        setupActionBar()
        bindListeners()
        // Observing with the activity as owner delivers states only while the screen is started
        // and drops the observer on destroy; null values are skipped.
        viewModel.stateLiveData.observe(this, Observer<ViewState> {
            if (it != null) {
                render(it)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, including a return from search, an article or conversations,
        // so the list is reloaded each time the screen comes back into view unless a close was
        // requested.
        if (navHelper.shouldClose()) {
            finishWithResult()
        } else {
            requestSuggestions()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_close -> {
                finishWithResult()
                true
            }
            android.R.id.home -> {
                // The toolbar's up arrow acts like the back key.
                super.onBackPressed()
                true
            }
            else ->super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The article screen is opened for a result with articleRequestCode. When it finishes with
        // failureResult(), this screen stays open and shows the article error message in a
        // snackbar.
        if (requestCode == articleRequestCode && resultCode == failureResult()) {
            showSnackbar()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun setupContent() {
        title = stringResolver.homeTitle()
        searchView.hint = stringResolver.searchText()
        suggestionHeaderLabel.text = stringResolver.suggestedForYouTitle()
        getInTouch.text = stringResolver.getInTouchText()
        previousMessages.text = stringResolver.previousMessagesTitle()
    }

    /**
     * Must run after setContentView, since it touches the lazily found views.
     */
    private fun bindListeners() {
        // Search on the keyboard's search action or on a hardware enter key
        searchView.setOnEditorActionListener { _, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_UNSPECIFIED -> {
                    // IME_ACTION_UNSPECIFIED also reaches here for a hardware enter key, so only
                    // the enter key code counts; a keyboard may send the action with no key event.
                    if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED &&
                            event?.keyCode == KeyEvent.KEYCODE_ENTER) ||
                        actionId == EditorInfo.IME_ACTION_SEARCH
                    ) {
                        // The keyboard is hidden after the search screen is started, and returning
                        // true consumes the action so the field does not handle it again.
                        performSearch()
                        searchView.hideKeyboard()
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        previousMessages.setOnClickListener { openConversations() }
        getInTouch.setOnClickListener { showGetInTouch() }
    }

    private fun requestSuggestions() {
        // LoadSuggestions is the dispatch that asks the view model to load suggestions. It is used
        // both at start and on error retry.
        viewModel.dispatch(ArticleAction.LoadSuggestions)
    }

    private fun performSearch() {
        val query = searchView.text.toString()
        // An empty field starts nothing, but a query of only spaces is not empty and is still sent
        // to search.
        if (query.isNotEmpty()) {
            startActivity(BeaconSearchActivity.createIntent(this, query))
        }
    }

    /**
     * Started for a result, so closing the widget from the conversations screen also closes this
     * one (the base class passes the close result down).
     */
    private fun openConversations() {
        BeaconConversationsActivity.startForResult(this)
    }

    private fun showGetInTouch() {
        navHelper.showGetInTouch(this)
    }

    /**
     * Finishing here takes this screen off the back stack, so going back from the send-message
     * screen does not land on a suggestions screen that had nothing to show.
     */
    private fun openSendMessage() {
        BeaconSendMessageActivity.start(this)
        finish()
    }

    private fun showLoading() {
        loadingView.show()
        messageView.hide()
        content.hide()
    }

    private fun showSnackbar() {
        // The snackbar is anchored to the search field, which Snackbar uses to find a parent view
        // to attach to.
        Snackbar
            .make(searchView, stringResolver.articleErrorText(), Snackbar.LENGTH_LONG)
            .show()
    }

    /**
     * Link suggestions go through the view model as an OpenArticleLink action with the link's url,
     * and the resulting state reaches render; document suggestions open the article screen
     * directly.
     */
    private fun openSuggestion(suggestion: BeaconArticleSuggestion) {
        if (suggestion.isLink) {
            viewModel.dispatch(ArticleAction.OpenArticleLink(suggestion.suggestion.url))
        } else {
            startActivityForResult(
                BeaconArticleActivity.createIntent(baseContext, suggestion.suggestion), articleRequestCode
            )
            // Passing 0 for both animations disables the transition between this screen and the
            // article screen.
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Inflating with attachToRoot false takes layout params from the parent without adding the
     * row, and addView below attaches it once its label, icon and click listener are set.
     */
    private fun addSuggestionView(data: BeaconArticleSuggestion, parentView: ViewGroup) {
        val view = LayoutInflater.from(parentView.context)
            .inflate(
                R.layout.hs_beacon_view_suggestion_item,
                parentView,
                false
            )

        val label = view.findViewById<TextView>(R.id.suggestion_item_label)
        val icon = view.findViewById<AppCompatImageView>(R.id.suggestion_item_icon)

        // A link row shows the suggestion's text with the link icon; a document row shows its name
        // with the document icon.
        val iconRes = if (data.isLink) {
            label.text = data.suggestion.text
            R.drawable.hs_beacon_ic_suggestion_link
        } else {
            label.text = data.suggestion.name
            R.drawable.hs_beacon_ic_suggestion_doc
        }

        icon.setImageResource(iconRes)
        view.setOnClickListener { openSuggestion(data) }
        parentView.addView(view)
    }

    /**
     * Public so the state observer in onCreate can call it; each ViewState branch selects exactly
     * one screen mode, and ExternalLink and NoSuggestions lead away from the list without changing
     * the visible views.
     */
    fun render(state: ViewState) {
        when (state) {
            is SuggestionsState.Suggestions -> renderContent(state)
            is SuggestionsState.ExternalLink -> externalLinkHandler.launchUrl(state.url)
            is SuggestionsState.NoSuggestions -> openSendMessage()
            is ViewState.Empty -> showLoading()
            is ViewState.ErrorState -> renderError(state)
        }
    }

    private fun renderContent(state: SuggestionsState.Suggestions) {
        // Texts are set again on every content render, before the list and footer are filled and
        // the content is shown.
        setupContent()
        renderSuggestions(state.suggestions)
        updateFooter(state)
        content.show()
        messageView.hide()
        loadingView.hide()
    }

    private fun renderError(state: ViewState.ErrorState) {
        // The retry button dispatches the same load action as onStart, so a retry goes through the
        // Empty, Suggestions or Error states again.
        messageView.setError(state) { requestSuggestions() }
        content.hide()
        loadingView.hide()
    }

    private fun renderSuggestions(suggestions: List<BeaconArticleSuggestion>) {
        // removeAllViews comes first so that repeated renders, one per onStart, replace the rows
        // instead of appending duplicates. An empty list hides only the header and list; the
        // footer is still handled by updateFooter.
        if (suggestions.isNotEmpty()) {
            suggestionsListHeader.show()
            suggestionsListContainer.removeAllViews()
            suggestions.forEach {
                addSuggestionView(it, suggestionsListContainer)
            }
            suggestionsListContainer.show()
        } else {
            suggestionsListHeader.hide()
            suggestionsListContainer.hide()
        }
    }

    private fun updateFooter(state: SuggestionsState.Suggestions) {
        // The footer is hidden only when both flags are false. For example, showPreviousMessages
        // true and showGetInTouch false shows the footer with only the previous messages entry
        // visible.
        if (!state.showPreviousMessages && !state.showGetInTouch) {
            footerContainerView.hide()
        } else {
            footerContainerView.show()

            if (state.showPreviousMessages) {
                previousMessages.show()
            } else {
                previousMessages.hide()
            }

            if (state.showGetInTouch) {
                getInTouch.show()
            } else {
                getInTouch.hide()
            }
        }
    }

    companion object {
        /**
         * Starts the screen with a plain intent and no extras, so it needs nothing from the caller
         * but a context.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, BeaconSuggestionsActivity::class.java))
        }
    }
}
