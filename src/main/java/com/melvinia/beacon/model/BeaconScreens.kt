package com.melvinia.beacon.model

/**
 * The screens Beacon can be opened on.
 */
enum class BeaconScreens {
    SEARCH_SCREEN,
    CONTACT_FORM_SCREEN,
    ARTICLE_SCREEN,
    PREVIOUS_MESSAGES,
    CHAT,
    /**
     * DEFAULT leaves the first screen to the config.
     */
    DEFAULT
}
