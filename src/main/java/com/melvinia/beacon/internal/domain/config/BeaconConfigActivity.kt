/*
 * Routes a launch to the right Beacon screen. The companion start methods put an optional
 * signature and an optional screen selector into the intent. On first creation, handleIntent shows
 * a loading view and dispatches a ConfigActions built from those extras to the view model. Each
 * state the view model posts goes to render, which either opens a destination activity with no
 * transition and finishes this one, or shows an error view. Retrying from the error view runs
 * handleIntent again.
 */
package com.melvinia.beacon.internal.domain.config

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import com.melvinia.beacon.di.QualifierType
import com.melvinia.beacon.internal.domain.navigation.NavHelper
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.domain.suggestions.BeaconSuggestionsActivity
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConfigActions
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.internal.store.ViewStates
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconConfigActivity : BeaconBaseActivity() {

    /**
     * Resolved lazily from Koin under the CONFIG qualifier name, so it is first created when
     * onCreate registers the observer.
     */
    private val viewModel: BeaconViewModel by lazy {
        getViewModel<BeaconViewModel>(named(QualifierType.CONFIG.name))
    }
    private val navHelper: NavHelper by lazy { getKoin().get<NavHelper>() }

    /**
     * Both views are looked up lazily, so they can only be used after setContentView has run in
     * onCreate.
     */
    private val errorView by lazy { findViewById<BeaconMessageView>(R.id.beacon_config_error_view) }
    private val loadingView by lazy { findViewById<BeaconLoadingView>(R.id.beacon_config_loading_view) }

    /**
     * The four entry points differ only in which extras they set; a missing extra makes
     * handleIntent fall back to the default action or selector.
     */
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BeaconConfigActivity::class.java))
        }

        /**
         * With only a signature, handleIntent builds ShowSignature without a screen argument.
         */
        fun startWithSignature(context: Context, signature: String) {
            val intent = Intent(context, BeaconConfigActivity::class.java).apply {
                putExtra(BeaconActivity.KEY_SIGNATURE, signature)
            }
            context.startActivity(intent)
        }

        fun startWithScreen(context: Context, screen: BeaconScreenSelector) {
            val intent = Intent(context, BeaconConfigActivity::class.java).apply {
                putExtra(BeaconActivity.BEACON_SCREEN_KEY, screen)
            }
            context.startActivity(intent)
        }

        /**
         * With both extras, handleIntent builds ShowSignature(signature, selector) from this
         * intent.
         */
        fun startWithSignatureAndScreen(context: Context, signature: String, screen: BeaconScreenSelector) {
            val intent = Intent(context, BeaconConfigActivity::class.java).apply {
                putExtra(BeaconActivity.KEY_SIGNATURE, signature)
                putExtra(BeaconActivity.BEACON_SCREEN_KEY, screen)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Every navigation branch ends by finishing this activity, so it never stays under the
     * destination. MessageOnly and MessageFallback both open send-message as root, and the two
     * error kinds only change the views shown here.
     */
    fun render(state: ViewState) {
        when (state) {
            is ViewStates.Conversations -> openConversations(state.asRoot)
            is ViewStates.Home -> openHome()
            is ViewStates.MessageOnly -> openSendMessageAsRoot()
            is ViewStates.MessageFallback -> openSendMessageAsRoot()
            is ViewStates.SendMessage -> openSendMessage()
            is ViewStates.ConfigError -> showErrorScreen()
            is ViewStates.Article -> openArticle(state.slug)
            is ViewStates.Search -> openSearch(state.query)
            is ViewStates.Suggestions -> openSuggestions()
            is ViewState.ErrorState -> showStateError(state)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_config)
        setupActionBar()

        // The observer is registered before handleIntent dispatches, so the first state produced
        // by the dispatch reaches render; null values are skipped.
        viewModel.stateLiveData.observe(this, Observer {
            it?.also(::render)
        })

        // On recreation the action is not dispatched again; the activity-scoped view model keeps
        // its LiveData, and LiveData hands its latest value to the new observer.
        if (savedInstanceState == null) {
            handleIntent()
        }
    }

    override fun setupContent() {
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The close item finishes the activity, and the item is still passed on to the base class.
        if (item.itemId == R.id.menu_close) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The toolbar is hidden while loading and comes back only in showErrorScreen. For example, an
     * intent with a signature and a screen gives ShowSignature(signature, selector), and an intent
     * with neither gives ShowScreen().
     */
    private fun handleIntent() {
        loadingView.show()
        toolbar?.hide()

        if (intent.hasExtra(BeaconActivity.KEY_SIGNATURE)) {
            val signature = intent.getStringExtra(BeaconActivity.KEY_SIGNATURE);
            // The extra is checked here and again inside screenSelector(), which falls back to
            // BeaconScreenSelector.default() when it is missing.
            val action = if(intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)) {
                ConfigActions.ShowSignature(signature, screenSelector())
            } else {
                ConfigActions.ShowSignature(signature)
            }
            viewModel.dispatch(action)
        } else {
            val action = if(intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)) {
                ConfigActions.ShowScreen(screenSelector())
            } else {
                ConfigActions.ShowScreen()
            }
            viewModel.dispatch(action)
        }
    }

    private fun showErrorScreen() {
        loadingView.hide()
        // The home title and the toolbar are restored so the quit menu is reachable from the
        // config error.
        errorView.setCustom("", stringResolver.configErrorText(), R.drawable.hs_beacon_ic_config_error)
        title = stringResolver.homeTitle()
        toolbar?.show()
    }

    private fun showStateError(state: ViewState.ErrorState) {
        // Only the loading view is hidden here; the toolbar stays hidden, as handleIntent left it.
        loadingView.hide()
        // Retrying re-sends the action built from the launch intent
        errorView.setError(state) {
            handleIntent()
        }
    }

    private fun openSendMessage() {
        BeaconSendMessageActivity.start(this)
        // Zero enter and exit animations make the hand-off look like one screen, and finish
        // removes this routing activity from the back stack.
        overridePendingTransition(0, 0)
        finish()
    }

    private fun openSendMessageAsRoot() {
        BeaconSendMessageActivity.startAsRoot(this)
        overridePendingTransition(0, 0)
        finish()
    }

    private fun openHome() {
        navHelper.showHome(this)
        overridePendingTransition(0, 0)
        finish()
    }

    private fun openSuggestions() {
        BeaconSuggestionsActivity.start(this)
        overridePendingTransition(0, 0)
        finish()
    }

    private fun openArticle(slug: String) {
        // The article is built from the slug alone, and the other three fields are left blank.
        startActivity(BeaconArticleActivity.createIntent(this, BeaconSuggestionArticle(slug, "", "", "")))
        overridePendingTransition(0, 0)
        finish()
    }

    private fun openSearch(query: String) {
        startActivity(BeaconSearchActivity.createIntent(this, query))
        overridePendingTransition(0, 0)
        finish()
    }

    /**
     * When asRoot is true the conversations screen starts as root; otherwise it uses the
     * normal start.
     */
    private fun openConversations(asRoot: Boolean) {
        if (asRoot) {
            BeaconConversationsActivity.startAsRoot(this)
        } else {
            BeaconConversationsActivity.start(this)
        }

        overridePendingTransition(0, 0)
        finish()
    }

    private fun screenSelector(): BeaconScreenSelector {
        return if (intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)) {
            // The cast throws if the extra holds some other Serializable type.
            intent.getSerializableExtra(BeaconActivity.BEACON_SCREEN_KEY) as BeaconScreenSelector
        } else {
            BeaconScreenSelector.default()
        }
    }
}
