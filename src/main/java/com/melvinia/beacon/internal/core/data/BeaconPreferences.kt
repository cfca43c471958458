/*
 * Persists the SDK's settings and user state in one private SharedPreferences file. Strings and
 * booleans are stored under fixed keys, while maps, lists, forms, config, overrides and screen
 * selection are stored as Moshi JSON strings. Every getter reads the file again on each access and
 * falls back to a default when the key holds an empty string. Flags derived from config go through
 * getConfigWithOverrides, which combines the stored config with the stored overrides on every
 * call. Construction guarantees an install id exists, and logout and clear reset state before
 * generating a fresh one.
 */
package com.melvinia.beacon.internal.core.data

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.getStringOrEmpty
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.ChatConfig
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import com.melvinia.beacon.model.emptyPreFilledForm
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Holds no cached values apart from the prefs handle and the Moshi instance, so two instances over
 * the same context see each other's writes.
 */
internal class BeaconPreferences(
    context: Context
) : BeaconDatastore {

    /**
     * Every key shares one prefix inside one file; renaming a key string makes previously stored
     * values unreachable.
     */
    private val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
    private val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
    private val EMAIL = "com.melvinia.beacon.EMAIL"
    private val NAME = "com.melvinia.beacon.NAME"
    private val IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
    private val SHOW_PREFILLED_CUSTOM_FIELDS = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
    private val PREFS_FILENAME = "com.melvinia.beacon.prefs"
    private val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
    private val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
    private val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
    private val SHOULD_IDENTIFY_CUSTOMER = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
    private val APP_ID = "com.melvinia.beacon.APP_ID"
    private val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
    private val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"

    private val PREFILL_FORM = "com.melvinia.beacon.PREFILL_FORM"
    private val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
    private val CONFIG = "com.melvinia.beacon.CONFIG"
    private val BEACON_SCREEN_SELECTOR = "com.melvinia.beacon.BEACON_SCREEN_SELECTOR"
    /**
     * The stored key text differs from the constant's name, so the constant can be renamed freely
     * but the string must stay as it is to keep saved suggestions readable.
     */
    private val ARTICLE_SUGGESTION_OVERRIDES =
        "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
    private val SAVED_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * SuggestedArticleAdapter is registered here so the List<SuggestedArticle> adapter in
     * suggestionArticles can use it; the other adapters are looked up from this instance on each
     * get or set.
     */
    private val moshi = Moshi.Builder()
        .add(SuggestedArticleAdapter())
        .build()

    /**
     * Kotlin runs initializers in declaration order, so prefs is already assigned when this block
     * calls setInitialValues; moving the block above prefs would make the installId read fail.
     */
    init {
        setInitialValues()
    }

    override var beaconId: String
        get() = prefs.getStringOrEmpty(BEACON_ID)
        set(value) {
            prefs.edit().putString(BEACON_ID, value).apply()
        }

    override var email: String
        get() = prefs.getStringOrEmpty(EMAIL)
        set(value) {
            prefs.edit().putString(EMAIL, value).apply()
        }

    override var name: String
        get() = prefs.getStringOrEmpty(NAME)
        set(value) {
            prefs.edit().putString(NAME, value).apply()
        }

    /**
     * A user counts as a visitor until something stores false, as login does.
     */
    override var isVisitor: Boolean
        get() = prefs.getBoolean(IS_VISITOR, true)
        set(value) {
            prefs.edit().putBoolean(IS_VISITOR, value).apply()
        }

    override var showPrefilledCustomFields: Boolean
        get() {
            return prefs.getBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, true)
        }
        set(value) {
            prefs.edit().putBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, value).apply()
        }

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(LOGS_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(LOGS_ENABLED, value).apply()
        }

    /**
     * Each read parses both the config JSON and the overrides JSON again, so the result always
     * reflects the latest writes.
     */
    override val docsEnabled: Boolean
        get() = getConfigWithOverrides().docsEnabled

    override val messagingEnabled: Boolean
        get() = getConfigWithOverrides().messagingEnabled

    override val chatEnabled: Boolean
        get() = getConfigWithOverrides().messaging.chatEnabled

    /**
     * A missing (null) override reads as true; the setter copies the whole overrides record and
     * rewrites it, so each change costs one full read and write of CONFIG_OVERRIDES.
     */
    override var overrideMessagingEnabled: Boolean
        get() {
            return beaconConfigOverrides.messagingEnabled ?: true
        }
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(messagingEnabled = value)
        }

    override var overrideChatEnabled: Boolean
        get() {
            return beaconConfigOverrides.chatEnabled ?: true
        }
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(chatEnabled = value)
        }

    override var overrideDocsEnabled: Boolean
        get() {
            return beaconConfigOverrides.docsEnabled ?: true
        }
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(docsEnabled = value)
        }

    override var signature: String
        get() = prefs.getStringOrEmpty(SIGNATURE)
        set(value) {
            prefs.edit().putString(SIGNATURE, value).apply()
        }

    override var installId: String
        get() = prefs.getStringOrEmpty(INSTALL_ID)
        set(value) {
            prefs.edit().putString(INSTALL_ID, value).apply()
        }

    override val authType: BeaconAuthType
        get() = getConfigWithOverrides().messaging.authType

    override var shouldIdentifyCustomer: Boolean
        get() {
            return prefs.getBoolean(SHOULD_IDENTIFY_CUSTOMER, false)
        }
        set(value) {
            prefs.edit().putBoolean(SHOULD_IDENTIFY_CUSTOMER, value).apply()
        }

    override var userAttributes: Map<String, String>
        get() {
            val value = prefs.getStringOrEmpty(USER_ATTRIBUTES)
            // An absent or empty value yields a new mutable empty map instead of parsing.
            if (value.isEmpty()) return LinkedHashMap()

            val parameterizedType = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                String::class.java
            )
            val adapter = moshi.adapter<Map<String, String>>(parameterizedType)
            // If the stored text is the JSON literal null, fromJson returns null and the !!
            // throws.
            return adapter.fromJson(value)!!
        }
        set(value) {
            // The setter must build the same Map<String, String> type as the getter so that
            // written JSON round-trips.
            val parameterizedType = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                String::class.java
            )
            val adapter = moshi.adapter<Map<String, String>>(parameterizedType)
            val json = adapter.toJson(value)

            prefs.edit().putString(USER_ATTRIBUTES, json).apply()
        }

    override var preFilledForm: PreFilledForm
        get() {
            val string = prefs.getStringOrEmpty(PREFILL_FORM)
            if (string.isEmpty()) return emptyPreFilledForm()
            return moshi.adapter(PreFilledForm::class.java).fromJson(string)!!
        }
        set(value) {
            val toJson = moshi.adapter(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(PREFILL_FORM, toJson).apply()
        }

    override var beaconConfigOverrides: BeaconConfigOverrides
        get() {
            val string = prefs.getStringOrEmpty(CONFIG_OVERRIDES)
            if (string.isEmpty()) return emptyBeaconConfigOverrides()
            return moshi.adapter(BeaconConfigOverrides::class.java).fromJson(string)!!
        }
        set(value) {
            val toJson = moshi.adapter(BeaconConfigOverrides::class.java).toJson(value)
            prefs.edit().putString(CONFIG_OVERRIDES, toJson).apply()
        }

    override val contactFormOptions: BeaconContactForm
        get() = getConfigWithOverrides().messaging.contactForm

    override val chatConfig: ChatConfig
        get() = getConfigWithOverrides().messaging.chat

    override val displayOptions: Display
        get() = getConfigWithOverrides().display

    override var appId: String
        get() = prefs.getStringOrEmpty(APP_ID)
        set(value) {
            prefs.edit().putString(APP_ID, value).apply()
        }

    /**
     * Unlike the other config-derived properties, this reads the raw config and ignores stored
     * overrides.
     */
    override val companyName: String
        get() = config.companyName

    override var pushToken: String
        get() = prefs.getStringOrEmpty(PUSH_TOKEN)
        set(value) {
            prefs.edit().putString(PUSH_TOKEN, value).apply()
        }

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(PUSH_TOKEN_REGISTERED, false)
        set(value) {
            prefs.edit().putBoolean(PUSH_TOKEN_REGISTERED, value).apply()
        }

    // Generates a fresh install id whenever none is stored.
    override fun setInitialValues() {
        // The id is written only when empty, so repeated calls keep the same id; logout and clear
        // blank it first to force a new UUID.
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString()
        }
    }

    override var suggestionArticles: List<SuggestedArticle>
        get() {
            val value = prefs.getStringOrEmpty(ARTICLE_SUGGESTION_OVERRIDES)
            // An unset key yields an empty list rather than parsing, so callers never see null.
            if (value.isEmpty()) return emptyList()

            val parameterizedType = Types.newParameterizedType(
                List::class.java,
                SuggestedArticle::class.java
            )
            val adapter = moshi.adapter<List<SuggestedArticle>>(parameterizedType)
            return adapter.fromJson(value)!!
        }
        set(value) {
            val parameterizedType = Types.newParameterizedType(
                List::class.java,
                SuggestedArticle::class.java
            )
            val adapter = moshi.adapter<List<SuggestedArticle>>(parameterizedType)
            val json = adapter.toJson(value)
            prefs.edit().putString(ARTICLE_SUGGESTION_OVERRIDES, json).apply()
        }

    override var beaconSelectedScreen: BeaconScreenSelector
        get() {
            val value = prefs.getStringOrEmpty(BEACON_SCREEN_SELECTOR)
            // An unset key falls back to BeaconScreenSelector.default() instead of parsing.
            if (value.isEmpty()) return BeaconScreenSelector.default()
            return moshi.adapter(BeaconScreenSelector::class.java).fromJson(value)!!
        }
        set(value) {
            val adapter = moshi.adapter(BeaconScreenSelector::class.java)
            val json = adapter.toJson(value)
            prefs.edit().putString(BEACON_SCREEN_SELECTOR, json).apply()
        }

    /**
     * Only email decides login state: after login(email = "", name = "Ann"), isVisitor is false
     * yet isLoggedIn is still false.
     */
    override val isLoggedIn: Boolean
        get() = email.isNotEmpty()

    /**
     * Three separate asynchronous edits, so a concurrent reader may briefly see isVisitor false
     * before name and email change.
     */
    override fun login(email: String, name: String) {
        isVisitor = false
        this.name = name
        this.email = email
    }

    override var config: BeaconConfig
        get() {
            val value = prefs.getStringOrEmpty(CONFIG)
            // With no stored config, invalidBeacon() is returned, and every derived flag and
            // option comes from that value.
            if (value.isEmpty()) return invalidBeacon()
            return moshi.adapter(BeaconConfig::class.java).fromJson(value)!!
        }
        set(value) {
            val adapter = moshi.adapter(BeaconConfig::class.java)
            val newConfig = adapter.toJson(value)
            // Uses commit rather than apply, so the config is written to disk before the setter
            // returns, unlike the other setters.
            prefs.edit().putString(CONFIG, newConfig).commit()
        }

    /**
     * Reads config and beaconConfigOverrides from storage on each call; nothing is cached between
     * calls.
     */
    override fun getConfigWithOverrides(): BeaconConfig {
        return config.withOverrides(beaconConfigOverrides)
    }

    /**
     * Assembled from four separate reads on each access, including a JSON parse of userAttributes.
     */
    override val beaconUser: BeaconUser
        get() = BeaconUser(
            name = name,
            email = email,
            signature = signature,
            customAttributes = userAttributes
        )

    override var contactFormDraft: PreFilledForm
        get() {
            val value = prefs.getStringOrEmpty(SAVED_CONTACT_FORM_DRAFT)
            if (value.isEmpty()) return emptyPreFilledForm()
            return moshi.adapter(PreFilledForm::class.java).fromJson(value)!!
        }
        set(value) {
            val json = moshi.adapter(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(SAVED_CONTACT_FORM_DRAFT, json).apply()
        }

    override fun clear() {
        // Synchronously wipes every key, including beaconId, config and installId, before
        // setInitialValues stores a new install id.
        prefs.edit().clear().commit()
        setInitialValues()
    }

    /**
     * Resets only the user-related keys; beaconId, appId, config, overrides, logsEnabled, screen
     * selection and suggestions survive a logout.
     */
    override fun logout() {
        email = ""
        signature = ""
        name = ""
        userAttributes = HashMap()
        pushToken = ""
        pushTokenRegistered = false
        preFilledForm = emptyPreFilledForm()
        contactFormDraft = emptyPreFilledForm()
        isVisitor = true
        // Blanking is required because setInitialValues only writes when installId is empty; the
        // next line then stores a new UUID, so every logout changes the install id.
        installId = ""
        setInitialValues()
    }

    override fun clearContactFormDraft() {
        // Replaces the draft with an empty form instead of removing the key, so the getter then
        // parses that empty form's JSON rather than taking the empty-string shortcut.
        contactFormDraft = emptyPreFilledForm()
    }

    override fun clearPrefilledForm() {
        preFilledForm = emptyPreFilledForm()
    }
}
