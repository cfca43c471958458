/*
 * Base activity for the beacon screens, which applies the injected colours to the toolbar, status
 * bar, back arrow and menu icons. onCreate starts the dependency graph, and only after that can
 * the lazily injected colours and strings be read. Subclasses then call setupActionBar or
 * setupActionBarWithBack once their layout is set, and both end by calling setupContent. When a
 * child activity returns resultCodeClose, each activity in the chain sets the same code and
 * finishes, so the whole stack closes.
 */
package com.melvinia.beacon.internal.common

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.internal.extensions.tint
import com.melvinia.beacon.internal.extensions.tintItems
import com.melvinia.beacon.internal.store.StoreEffect
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject

internal abstract class BeaconBaseActivity : AppCompatActivity(), StoreEffect, KoinAccess {

    /**
     * Request and result codes are private vars read through getters, so outside code can read
     * them but not change them. codeFour and sendMessageRequestCode() return the same value, and
     * resultCodeClose has no public accessor.
     */
    companion object {
        val articleRequestCode get() = articleCode
        val codeFour get() = sendMessageCode
        val codeFive get() = requestCodeThree
        val codeNine get() = requestCodeFour
        val conversationsRequestCode get() = conversationsCode
        val resultCodeOk get() = okResultCode
        const val FILE_SELECT_REQUEST_CODE = 1001
        const val FILE_INTENT_REQUEST_CODE = 1002
        fun sendMessageRequestCode() = sendMessageCode
        fun failureResult() = failureResultCode
        private var articleCode = 1003
        private var sendMessageCode = 1004
        private var requestCodeThree = 1005
        private var requestCodeFour = 1009
        private var conversationsCode = 1010
        private var okResultCode = 2002
        private var failureResultCode = 2003
        private var resultCodeClose = 2001
    }

    /**
     * findViewById runs on first access and its result is cached. Reading this before
     * setContentView, or with a layout that lacks R.id.toolbar, fixes it at null, and every
     * toolbar call below then does nothing.
     */
    val toolbar: Toolbar? by lazy {
        findViewById<Toolbar>(R.id.toolbar)
    }
    val root: View? by lazy {
        findViewById<View>(R.id.beacon_root)
    }
    /**
     * Resolved from Koin on first access, which needs the graph that initDependencies starts in
     * onCreate.
     */
    protected val colours: BeaconColours by inject()
    protected val stringResolver: BeaconStrings by inject()
    /**
     * Computed once and cached for the activity's lifetime.
     */
    internal val primaryTextColor: Int by lazy { colours.toolbarTextColour() }
    internal val primaryColor: Int by lazy { colours.primaryColour() }
    internal val primaryColorDark: Int by lazy { colours.primaryDarkColour() }

    private fun applyToolbarColors() {
        toolbar?.setTitleTextColor(primaryTextColor)
        toolbar?.setBackgroundColor(primaryColor)
        window.statusBarColor = primaryColorDark
    }

    private fun applyNavigationIcon() {
        AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_back)?.let { navigationIcon ->
            navigationIcon.tint (primaryTextColor)
            toolbar?.navigationIcon = navigationIcon
            supportActionBar?.setHomeAsUpIndicator(navigationIcon)
        }
    }

    /**
     * setupContent runs last, after the support action bar and the colours are in place.
     */
    private fun setupToolbar() {
        toolbar?.let { setSupportActionBar(it) }
        applyToolbarColors()
        setupContent()
    }

    abstract fun setupContent()

    fun showBackButton() {
        toolbar?.let {
            setSupportActionBar(it)
            applyNavigationIcon()
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun hideBackButton() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
        }
    }

    fun setupActionBar() {
        setupToolbar()
    }

    /**
     * Unlike showBackButton, this also colours the toolbar, and setupContent runs before the back
     * icon is added.
     */
    fun setupActionBarWithBack() {
        setupToolbar()
        applyNavigationIcon()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    open fun initDependencies() {
        KoinBootstrap.start(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDependencies()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.tintItems(primaryTextColor)
        return super.onCreateOptionsMenu(menu)
    }

    fun finishWithResult() {
        setResult(resultCodeClose)
        finish()
    }

    /**
     * Only the close code is handled: the activity passes it on to its own caller and finishes.
     * Subclasses that override this method must call super to keep that chain working.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == resultCodeClose) {
            setResult(resultCodeClose)
            finish()
        }
    }
}
