/*
 * Shows the send-a-message contact form and switches its screen between loading, form, sent and
 * error panels based on states from a BeaconViewModel. Field edits, attachment picks and the send
 * button become actions dispatched to the view model. The view model sends back ViewState values
 * through stateLiveData, which handleState maps to a panel, and one-shot ReplyScreenState events
 * through state. onCreate inflates the layout and dispatches Created only on a fresh start,
 * onPostCreate subscribes to both streams, and onPause saves a draft. A collapsing app bar shows
 * header content while expanded and a plain title when collapsed, driven by the nested
 * OffsetChangedListener.
 */
package com.melvinia.beacon.internal.domain.message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.di.QualifierType
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.widget.BeaconAgentsView
import com.melvinia.beacon.internal.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.common.widget.BeaconFormView
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconColorWhenOnLightBackground
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.cleanUpBeaconFolder
import com.melvinia.beacon.internal.extensions.collapse
import com.melvinia.beacon.internal.extensions.expand
import com.melvinia.beacon.internal.extensions.getDataUri
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.openFileFromUri
import com.melvinia.beacon.internal.extensions.openFileSelector
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.extensions.validateAndMakeLocalCopyOfAttachment
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.DownloadState
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.FormValidation
import com.melvinia.beacon.internal.store.ReplyScreenState
import com.melvinia.beacon.internal.store.StoreInitializer
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R

import kotlin.math.abs

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

internal class BeaconSendMessageActivity :
    BeaconBaseActivity() {
    private val viewModel by lazy {
        // Koin resolves the view model under the SEND_MESSAGE qualifier name. The lookup is lazy,
        // so it first happens on the first dispatch in onCreate or when the observers attach in
        // onPostCreate.
        getViewModel<BeaconViewModel>(qualifier = named(QualifierType.SEND_MESSAGE.name))
    }

    /**
     * These view lookups are lazy and cache the first result. None may be read before
     * setContentView in onCreate, or the cached lookup finds no view.
     */
    private val beaconBottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_message_bottom_bar)
    }

    private val beaconAgents by lazy { findViewById<BeaconAgentsView>(R.id.beacon_messages_agents) }
    /**
     * Makes the bar auto-expand only on the first FormLoaded render. Later renders leave the
     * user's scroll position alone.
     */
    private var hasExpandedToolbar = false
    /**
     * Mirrors the last state the offset listener reported as a transition. renderContent reads it
     * to choose between the collapsed title and the header content.
     */
    private var isToolbarCollapsed = false

    private val beaconForm by lazy { findViewById<BeaconFormView>(R.id.beacon_message_form) }
    private val beaconSent by lazy { findViewById<View>(R.id.beacon_message_sent_container) }
    private val beaconSentTitle by lazy { findViewById<TextView>(R.id.beacon_message_sent_title) }
    private val beaconSentDescription by lazy {
        findViewById<TextView>(R.id.beacon_message_sent_description)
    }
    private val beaconSentIcon by lazy {
        findViewById<ImageView>(R.id.beacon_message_sent_icon)
    }
    private val goToPreviousMessagesButton by lazy {
        findViewById<Button>(R.id.message_action_sent_previous_messages)
    }

    private val beaconLoading by lazy { findViewById<BeaconLoadingView>(R.id.beacon_message_loading) }
    private val beaconMessage by lazy { findViewById<BeaconMessageView>(R.id.beacon_message_error_view) }

    private val appBarLayout by lazy { findViewById<AppBarLayout>(R.id.appbar_layout) }
    private val collapsingToolbar by lazy { findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar) }
    private val toolbarExpandedContent by lazy { findViewById<View>(R.id.toolbar_expanded_content) }
    private val expandedTitle by lazy { findViewById<TextView>(R.id.toolbar_expanded_title) }
    private val toolbarHeader by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle1) }
    private val toolbarSubtitle by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle2) }

    /**
     * Nothing in the shown code reassigns this, so setupToolbar() writes 0, which clears every
     * scroll flag on the collapsing toolbar after a send.
     */
    private var scrollFlags = 0

    init {
        // Runs when the activity object is constructed, before any lifecycle callback and before
        // the lazy viewModel is first resolved.
        StoreInitializer.initialize()
    }

    private fun showToolbarContent() {
        // The collapsing title is replaced by a blank space so only the header, subtitle and
        // agents are visible while the bar is expanded or mid-scroll.
        collapsingToolbar.title = " "
        toolbarHeader.visibility = View.VISIBLE
        toolbarSubtitle.visibility = View.VISIBLE
        beaconAgents.visibility = View.VISIBLE
    }

    /**
     * Each getter reads the launching intent on every access and returns false when the extra is
     * absent. Only the Launcher starters set these extras.
     */
    private val isOpenedFromPreviousMessage
        get() = intent.getBooleanExtra("com.melvinia.beacon.uiOPENED_FROM_PREVIOUS_MESSAGE", false)

    private val isOpenedFromArticlesScreen
        get() = intent.getBooleanExtra("com.melvinia.beacon.uiOPENED_FROM_ARTICLES_SCREEN", false)

    /**
     * The bottom bar is hidden along with the form, so nothing can be sent or attached while
     * loading.
     */
    private fun showLoading() {
        beaconLoading.hideKeyboard()
        beaconSent.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconLoading.show()
        beaconBottomBar.hide()
    }

    /**
     * Collapses the bar and pins the collapsing toolbar to the toolbar height without scroll
     * flags. It then shows only the sent panel, clears the beacon folder under filesDir, and
     * reports RESULT_OK to callers that started this screen for a result.
     */
    private fun resetAfterSend() {
        appBarLayout.collapse()
        setupToolbar()
        beaconSent.hideKeyboard()
        beaconSent.show()
        beaconLoading.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconBottomBar.hide()
        filesDir.cleanUpBeaconFolder()
        setResult(Activity.RESULT_OK)
    }

    private fun showSnackbar() {
        // Anchored to the form view; shown when the view model reports the attachment limit.
        Snackbar.make(beaconForm, stringResolver.tooManyFilesText(), Snackbar.LENGTH_LONG).show()
    }

    /**
     * Sends a snapshot of every form value. The send button uses it, and so does the retry after a
     * FormState.Failure, which resubmits whatever the fields hold at that moment.
     */
    private fun dispatchFormValues() = viewModel.dispatch(
        Action.ConversationStateSnapshot(beaconForm.formFieldValues())
    )

    /**
     * Hides the back button when the activity was started as the root of the flow.
     */
    private fun handleRootIntent() {
        // This extra is set only by startAsRoot.
        if (intent.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false)) {
            hideBackButton()
        }
    }

    private fun showForm() {
        beaconSent.hide()
        beaconLoading.hide()
        beaconMessage.hide()
        beaconForm.show()
        beaconBottomBar.show()
    }

    /**
     * Each change helper re-reads all form values but dispatches only its own field, so the view
     * model receives one action per edited field.
     */
    private fun dispatchNameChanged() =
        viewModel.dispatch(Action.NameChanged(beaconForm.formFieldValues().name))
    private fun dispatchEmailChanged() =
        viewModel.dispatch(Action.EmailChanged(beaconForm.formFieldValues().email))
    private fun dispatchMessageChanged() =
        viewModel.dispatch(Action.MessageChanged(beaconForm.formFieldValues().message))
    private fun dispatchSubjectChanged() =
        viewModel.dispatch(Action.SubjectChanged(beaconForm.formFieldValues().subject))
    private fun dispatchCustomField(customField: BeaconCustomField, value: BeaconCustomFieldValue) =
        viewModel.dispatch(Action.CustomField(customField, value))

    /**
     * Sets the static texts. The sent description joins three resolved strings, separated by
     * single spaces.
     */
    override fun setupContent() {
        title = stringResolver.sendAMessageTitle()
        toolbarHeader.text = stringResolver.howCanWeHelpText()
        toolbarSubtitle.text = stringResolver.responseTimeText()

        // Expanded toolbar title
        expandedTitle.text = stringResolver.sendAMessageTitle()

        goToPreviousMessagesButton.text = stringResolver.previousMessagesTitle()
        beaconSentTitle.text = stringResolver.weAreOnItText()

        beaconSentDescription.text =
            "${stringResolver.responseEstimateText()} ${stringResolver.viewAndUpdateText()} ${stringResolver.previousMessagesTitle()}"
    }

    private fun setupToolbar() {
        // The cast assumes the collapsing toolbar is a direct child of an AppBarLayout; any other
        // parent makes it throw.
        val params = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = scrollFlags
        // Uses the toolbar's current height when the base class provides a toolbar, and the
        // toolbar-height dimension otherwise.
        params.height = toolbar?.height ?: resources.getDimensionPixelSize(R.dimen.hs_beacon_toolbar_height)
        collapsingToolbar.layoutParams = params
    }

    private fun setupToolbar(screenTitle: String) {
        // Registered once from onCreate and never removed. The screen title is captured for use
        // whenever the bar reaches COLLAPSED.
        appBarLayout.addOnOffsetChangedListener(object : OffsetChangedListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: OffsetChangedListener.OffsetState) {
                when (state) {
                    OffsetChangedListener.OffsetState.EXPANDED,
                    OffsetChangedListener.OffsetState.IDLE -> showToolbarContent()
                    OffsetChangedListener.OffsetState.COLLAPSED -> setCollapsedTitle(screenTitle)
                }
                // Updated only when the listener reports a transition, because onStateChanged is
                // called only on state changes.
                isToolbarCollapsed = state == OffsetChangedListener.OffsetState.COLLAPSED
            }
        })

        collapsingToolbar.title = screenTitle
        setSupportActionBar(toolbar)
    }

    /**
     * Renders a loaded form. The toolbar is forced open the first time, and the form is given
     * callbacks that turn each edit, attachment tap or delete into a view-model action.
     */
    private fun renderContent(displayState: FormState.FormLoaded) {
        showForm()
        if (!hasExpandedToolbar) {
            hasExpandedToolbar = true
            setToolbarExpanded(true)
        }

        beaconAgents.renderAgentsOrPlaceholder(displayState.agents)

        beaconForm.render(
            displayState,
            itemClick = {
                val uri = Uri.parse(it.originalUri)
                openFileFromUri(uri)
            },
            deleteClick = { viewModel.dispatch(AttachmentAction.DeleteAttachment(it)) },
            messageDataChanged = { dispatchMessageChanged() },
            subjectDataChanged = { dispatchSubjectChanged() },
            emailDataChanged = { dispatchEmailChanged() },
            nameDataChanged = { dispatchNameChanged() },
            customFieldsDataChanged = this::dispatchCustomField,
            showEmail = Beacon.datastore().isVisitor || !Beacon.isLoggedIn(),
            isVisitor = Beacon.datastore().isVisitor
        )

        with(beaconBottomBar) {
            // The attachment limit is reached only when the count equals exactly 3. validForm is
            // computed from the fields at render time, so every FormLoaded render refreshes the
            // send button's state.
            render(
                allowAttachments = displayState.contactForm.allowAttachments,
                attachmentsReachedMax = displayState.attachmentCount == 3,
                validForm = beaconForm.areFieldsValid(),
                attachmentClick = { viewModel.dispatch(Action.AttachmentClicked) },
                sendClick = { dispatchFormValues() }
            )
        }
        // The collapsed title is set after the form renders only while the bar is collapsed; the
        // offset listener reports only changes, so an expanded bar keeps its header content shown.
        val title = stringResolver.sendAMessageTitle()
        if (isToolbarCollapsed) setCollapsedTitle(title) else showToolbarContent()
    }

    private fun setCollapsedTitle(title: String) {
        collapsingToolbar.title = title
        toolbarHeader.visibility = View.INVISIBLE
        toolbarSubtitle.visibility = View.INVISIBLE
        beaconAgents.visibility = View.INVISIBLE
    }

    /**
     * Expanding also makes the expanded content and title visible. Collapsing only moves the bar
     * and leaves those views as they are.
     */
    private fun setToolbarExpanded(expanded: Boolean) {
        if (expanded) {
            toolbarExpandedContent.show()
            expandedTitle.show()
            appBarLayout.expand()
        } else {
            appBarLayout.collapse()
        }
    }

    /**
     * Hides every other panel and hands the retry callback to the error view. The catch-all error
     * branch passes null.
     */
    private fun showError(errorState: ViewState.ErrorState, retry: (() -> Unit)?) {
        beaconForm.hideKeyboard()
        beaconSent.hide()
        beaconLoading.hide()
        beaconForm.hide()
        beaconBottomBar.hide()
        beaconMessage.setError(errorState, retry)
    }

    private fun renderMissingFields(formValidation: FormValidation) {
        beaconForm.renderMissingFields(formValidation)
    }

    /**
     * Kotlin takes the first matching branch, so the ViewState.ErrorState branch receives only
     * error states not matched by the more specific branches above it. Failure retries by
     * resending the form snapshot, while Error retries by dispatching Retry.
     */
    fun handleState(viewState: ViewState) {
        when (viewState) {
            is ViewState.Empty -> showLoading()
            is FormState.FormLoaded -> renderContent(viewState)
            is FormState.Success -> resetAfterSend()
            is FormState.Failure -> showError(viewState) { dispatchFormValues() }
            is FormState.Error -> showError(viewState) { viewModel.dispatch(Action.Retry) }
            is DownloadState.AttachmentLimitReached -> showSnackbar()
            is FormState.ApiError -> showErrorSnackbar(viewState.message)
            is ViewState.ErrorState -> showError(viewState, null)
        }
    }

    /**
     * Returns to the form so the user's entries stay visible, then shows the message on root, or
     * on the form when root is null.
     */
    private fun showErrorSnackbar(message: String) {
        showForm()
        Snackbar.make(root ?: beaconForm, stringResolver.uploadErrorText(message), Snackbar.LENGTH_LONG).show()
    }

    /**
     * An OpenFileSelector event here opens the file selector. The chosen file comes back through
     * onActivityResult.
     */
    fun handleEvent(event: ReplyScreenState) {
        // OpenFileSelector is the only event handled here.
        when (event) {
            is ReplyScreenState.OpenFileSelector -> openFileSelector()
        }
    }

    /**
     * Colours are applied before content is set. The keyboard listener collapses the bar whenever
     * the keyboard opens and does nothing when it closes.
     */
    private fun setupViews() {
        applyToolbarColors()

        setupContent()

        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) setToolbarExpanded(false)
            }
        })

        beaconAgents.setGravity(Gravity.CENTER)

        // Opens the conversations list and finishes this screen, so back does not return to the
        // sent panel.
        goToPreviousMessagesButton.setOnClickListener {
            BeaconConversationsActivity.start(this)
            finish()
        }
    }

    /**
     * Every toolbar surface and the sent panel's button and icon take the Beacon colours from the
     * base activity.
     */
    private fun applyToolbarColors() {
        expandedTitle.applyBeaconTextColour(colours)
        toolbarHeader.applyBeaconTextColour(colours)
        toolbarSubtitle.applyBeaconTextColour(colours)

        collapsingToolbar.setCollapsedTitleTextColor(primaryTextColor)
        collapsingToolbar.setBackgroundColor(primaryColor)
        appBarLayout.setBackgroundColor(primaryColor)
        collapsingToolbar.setContentScrimColor(primaryColor)

        goToPreviousMessagesButton.applyBeaconColor(colours)
        goToPreviousMessagesButton.applyBeaconTextColour(colours)
        beaconSentIcon.applyBeaconColorWhenOnLightBackground(colours)

        // The status bar takes the dark variant of the primary colour.
        window.statusBarColor = primaryColorDark
    }

    /**
     * setContentView must run before anything that touches the lazy view properties. Created is
     * dispatched only when savedInstanceState is null, so a recreated activity does not restart
     * the flow in its retained view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_send_message)
        setupToolbar(stringResolver.sendAMessageTitle())
        showBackButton()
        setupViews()

        handleRootIntent()

        if (savedInstanceState == null) {
            viewModel.dispatch(Action.Created)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates the close menu before deferring to the base implementation.
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // When opened from the previous-messages or articles screen, up simply finishes so the
            // user lands back on that screen. Otherwise handleUpFromSecondary decides where up
            // goes.
            if (isOpenedFromPreviousMessage || isOpenedFromArticlesScreen) {
                finish()
            } else {
                handleUpFromSecondary()
            }
            true
        }
        R.id.menu_close -> {
            // The close item ends the activity through finishWithResult from the base class.
            finishWithResult()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Runs on every pause, before super.onPause, with the fields' current values.
        viewModel.dispatch(Action.SaveDraft(beaconForm.formFieldValues()))
        super.onPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Observing starts after onCreate finishes, so the layout and toolbar exist before the
        // first state arrives. Null emissions are skipped.
        viewModel.stateLiveData.observe(this, Observer {
            it?.let { handleState(it) }
        })

        viewModel.state.observe(this, Observer {
            it?.let { handleEvent(it) }
        })
    }

    /**
     * The request code is not checked. Only RESULT_OK with a data Uri leads to validating and
     * copying the file, after which AttachmentAdded carries the current attachment count. Copy
     * errors are shown in a snackbar.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            data.getDataUri()?.let { uri ->
                validateAndMakeLocalCopyOfAttachment(
                    originalUri = uri,
                    onHandled = {
                        viewModel.dispatch(
                            AttachmentAction.AttachmentAdded(
                                beaconForm.totalAttachments(),
                                Attachment.create(it)
                            )
                        )
                    },
                    onError = { Snackbar.make(beaconForm, it, Snackbar.LENGTH_LONG).show() },
                    stringResolver = stringResolver
                )
            }
        }
        // Dispatched for every result, including cancelled ones, so the view model always learns
        // that the picker returned.
        viewModel.dispatch(Action.ActivityResultHandled)
    }

    /**
     * The starters differ only in the intent extra they set and in whether a result is requested.
     */
    companion object Launcher {
        /**
         * Requests a result under the base class's send-message request code, so the caller
         * receives the RESULT_OK set in resetAfterSend.
         */
        fun startForResult(activity: Activity) = activity.startActivityForResult(
            Intent(activity, BeaconSendMessageActivity::class.java),
            BeaconBaseActivity.sendMessageRequestCode()
        )
        /**
         * Plain start with no extras, so back navigation uses handleUpFromSecondary.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, BeaconSendMessageActivity::class.java))
        }

        fun startAsRoot(context: Context) {
            val intent = Intent(context, BeaconSendMessageActivity::class.java)
            intent.putExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", true)
            context.startActivity(intent)
        }

        fun startFromArticles(context: Context) {
            val intent = Intent(context, BeaconSendMessageActivity::class.java)
            intent.putExtra("com.melvinia.beacon.uiOPENED_FROM_ARTICLES_SCREEN", true)
            context.startActivity(intent)
        }

        /**
         * Started for a result, so the previous-messages screen can reload its list once a message
         * is sent.
         */
        fun startFromPreviousMessage(activity: Activity) {
            val intent = Intent(activity, BeaconSendMessageActivity::class.java)
            intent.putExtra("com.melvinia.beacon.uiOPENED_FROM_PREVIOUS_MESSAGE", true)
            activity.startActivityForResult(intent, BeaconBaseActivity.sendMessageRequestCode())
        }
    }

    /**
     * Turns raw offsets into three states and calls onStateChanged only when the state changes.
     * For example, with totalScrollRange 300, an offset of 0 gives EXPANDED, -150 gives IDLE, and
     * -300 gives COLLAPSED.
     */
    abstract class OffsetChangedListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * Starts at IDLE, so an initial mid-scroll offset fires no callback, while a first offset
         * of 0 fires EXPANDED.
         */
        private var currentState = OffsetState.IDLE

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            currentState = when {
                verticalOffset == 0 -> {
                    if (currentState != OffsetState.EXPANDED) {
                        onStateChanged(appBarLayout, OffsetState.EXPANDED)
                    }
                    OffsetState.EXPANDED
                }
                // The offset-0 check runs first, so a bar with no scroll range reports EXPANDED
                // rather than COLLAPSED.
                abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                    if (currentState != OffsetState.COLLAPSED) {
                        onStateChanged(appBarLayout, OffsetState.COLLAPSED)
                    }
                    OffsetState.COLLAPSED
                }
                else -> {
                    if (currentState != OffsetState.IDLE) {
                        onStateChanged(appBarLayout, OffsetState.IDLE)
                    }
                    OffsetState.IDLE
                }
            }
        }

        /**
         * Called once for each transition, with the new state.
         */
        abstract fun onStateChanged(appBarLayout: AppBarLayout, state: OffsetState)

        enum class OffsetState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }
    }
}
