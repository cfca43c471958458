/*
 * Declares the contract for a store of Beacon state: app and beacon identifiers, the fetched
 * config and its overrides, the user's identity and push-token status, feature switches, user
 * attributes and saved form data. Most values are read and written as properties, alongside
 * functions to clear, log in, log out and set initial values.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.ChatConfig
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import java.io.IOException

interface BeaconDatastore {
    var appId: String
    var beaconId: String
    var beaconSelectedScreen: BeaconScreenSelector
    var beaconConfigOverrides: BeaconConfigOverrides
    var config: BeaconConfig
    /**
     * BeaconDataRepository writes fetched config into config but reads it back only through this
     * method, both for the config it returns and for its beacon id check.
     */
    fun getConfigWithOverrides(): BeaconConfig
    var installId: String
    var email: String
    var isVisitor: Boolean
    val isLoggedIn: Boolean
    var name: String
    var pushToken: String
    var pushTokenRegistered: Boolean
    var showPrefilledCustomFields: Boolean
    val companyName: String
    val docsEnabled: Boolean
    val chatEnabled: Boolean
    val authType: BeaconAuthType
    val messagingEnabled: Boolean
    val contactFormOptions: BeaconContactForm
    val chatConfig: ChatConfig?
    val displayOptions: Display
    var logsEnabled: Boolean
    var overrideDocsEnabled: Boolean
    var overrideChatEnabled: Boolean
    var overrideMessagingEnabled: Boolean
    val beaconUser: BeaconUser
    var signature: String
    /**
     * Reading these three properties is declared to throw IOException, so Java callers must handle
     * it.
     */
    @get:Throws(IOException::class)
    var suggestionArticles: List<SuggestedArticle>
    @get:Throws(IOException::class)
    var contactFormDraft: PreFilledForm
    @get:Throws(IOException::class)
    var preFilledForm: PreFilledForm
    var shouldIdentifyCustomer: Boolean
    var userAttributes: Map<String, String>

    fun clear()
    fun clearContactFormDraft()
    fun clearPrefilledForm()
    fun login(email: String, name: String)
    fun logout()
    fun setInitialValues()
}
