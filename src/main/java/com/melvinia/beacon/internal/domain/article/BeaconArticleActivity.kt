/*
 * Shows help articles as a stack of cards and drives it from a view model's state stream. onCreate
 * observes the view model's states, builds the adapter, and on a fresh start dispatches a load for
 * the article id carried in the intent. render maps each state to a loading spinner, an external
 * link launch, an error, a stack update or a not-found exit. The adapter's callbacks feed back
 * into the view model: dismissing resets the store and drops a card, links are dispatched with the
 * current card's linked ids, and linked articles reload through the same load action.
 */
package com.melvinia.beacon.internal.domain.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.di.QualifierType
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.CustomTabsLauncher
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.stack.CardStackView
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.extensions.finishWithResult
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.isMoreThanOne
import com.melvinia.beacon.internal.extensions.isZero
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.ArticleViewState
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconArticleActivity :
    BeaconBaseActivity() {

    private val viewModel: BeaconViewModel by viewModel(named(QualifierType.ARTICLE.name))

    private val externalLinkHandler: CustomTabsLauncher by inject()

    private val articleStack: CardStackView by lazy {
        findViewById<CardStackView>(R.id.article_card_stack_view)
    }

    private val loading: BeaconLoadingView by lazy {
        findViewById<BeaconLoadingView>(R.id.article_loading_view)
    }

    /**
     * Assigned in setupAdapter. LiveData delivers states only once the activity is started, which
     * is after onCreate has run setupAdapter.
     */
    private lateinit var articleAdapter: ArticleAdapter

    override fun setupContent() {}

    /**
     * If no card is showing, the activity closes with a failure result. Otherwise the existing
     * cards stay and only a snackbar reports the error.
     */
    private fun showLoadError() {
        loading.hide()
        if (articleAdapter.isEmpty()) {
            finishWithResult(BeaconBaseActivity.failureResult())
        } else {
            Snackbar.make(articleStack, stringResolver.articleErrorText(), Snackbar.LENGTH_LONG).show()
        }
    }

    private fun showNotFoundAndFinish() {
        loading.hide()
        // The snackbar is anchored to the window's content view rather than the card stack.
        val contextView = window.decorView.findViewById<ViewGroup>(android.R.id.content)
        Snackbar.make(contextView, stringResolver.articleNotFoundText(), Snackbar.LENGTH_LONG).show()

        // Finishing is delayed by 2000 ms so the snackbar is visible before the activity closes.
        Handler().postDelayed({
            finishWithResult(BeaconBaseActivity.failureResult())
        }, 2000L)
    }

    private fun showLoading() {
        loading.show()
    }

    private fun setupAdapter() {
        articleAdapter = ArticleAdapter(
            context = this,
            dismissArticle = { article ->
                viewModel.dispatch(BeaconAction.ResetAction)
                articleAdapter.removeArticle(article)
                if (articleAdapter.isEmpty()) finishWithoutAnimation()
            },
            openExternalLink = { url ->
                dispatchLinkClick(url)
            },
            openBeaconArticle = { articleId ->
                loadArticle(articleId)
            },
            stringResolver = stringResolver,
            colours = colours
        )

        articleStack.setAdapter(articleAdapter)
    }

    /**
     * subList's end index is exclusive, so every article except the last is taken, then reversed.
     * For example, [A, B, C] gives [B, A].
     */
    private fun addArticles(articles: List<BeaconArticle>) {
        val list = articles
            .subList(0, articles.lastIndex)
            .reversed()

        articleAdapter.addAll(list)
    }

    private fun dispatchLinkClick(url: String) {
        // The view model gets the URL together with the linked article ids of the card on top.
        val linkedArticleIds = articleAdapter.currentArticle().linkedArticleIds
        viewModel.dispatch(BeaconAction.OpenLinkedArticleAction(url, linkedArticleIds))
    }

    /**
     * The earlier articles are added only when the adapter is empty and more than one article
     * arrived. The last article is then added in every case. Example: an empty adapter and [A, B,
     * C] gives addAll([B, A]) and then addArticle(C). With cards already present, only C is added.
     */
    private fun showArticles(articles: List<BeaconArticle>) {
        if (
            articleAdapter.count.isZero() &&
            articles.size.isMoreThanOne()
        ) {
            addArticles(articles)
        }

        loading.hide()
        articleStack.show()

        articleAdapter.addArticle(articles.last())
    }

    fun render(state: ViewState) {
        when (state) {
            is ViewState.Empty -> showLoading()
            is ArticleViewState.ExternalLinkState -> externalLinkHandler.launchUrl(
                state.url
            )
            is ArticleViewState.ArticleErrorState -> showLoadError()
            is ArticleViewState.ArticlesLoaded -> showArticles(state.articles)
            is ArticleViewState.ArticleNotFoundState -> showNotFoundAndFinish()
        }
    }

    fun loadArticle(articleId: String) {
        viewModel.dispatch(BeaconAction.LoadArticleAction(articleId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)
        // Null states are ignored.
        viewModel.stateLiveData.observe(this, Observer { if (it != null) render(it) })
        setupAdapter()

        // After recreation no new load is dispatched. The re-attached observer receives the latest
        // state instead.
        if (savedInstanceState == null) {
            // Throws if the extra is missing. Both createIntent overloads always set it.
            val articleId = intent.getStringExtra(articleIdExtra)!!
            loadArticle(articleId)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home button uses the shared secondary-screen up handling. The close menu item
            // below finishes with the default result.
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
     * Finishes the activity with no exit animation.
     */
    fun finishWithoutAnimation() {
        finish()
        // Passing zero for both animations, right after finish, suppresses the exit transition.
        overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * The same key is written by both createIntent overloads and read back in onCreate.
         */
        private var articleIdExtra: String = "com.melvinia.beacon.ARTICLE_ID"

        /**
         * The two overloads differ only in the article type and store just its id.
         */
        fun createIntent(context: Context, article: BeaconArticleSearch): Intent {
            val intent = Intent(context, BeaconArticleActivity::class.java)
            intent.putExtra(articleIdExtra, article.id)
            return intent
        }

        fun createIntent(context: Context, article: BeaconSuggestionArticle): Intent {
            val intent = Intent(context, BeaconArticleActivity::class.java)
            intent.putExtra(articleIdExtra, article.id)
            return intent
        }
    }

}
