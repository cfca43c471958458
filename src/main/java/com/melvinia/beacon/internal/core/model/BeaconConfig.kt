package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides

/**
 * The beacon's configuration as the API sends it. Every property has a default, so Moshi's
 * reflective parsing keeps the default for any field the JSON leaves out.
 */
data class BeaconConfig(
    val id: String = "",
    val name: String = "",
    val companyName: String = "",
    val display: Display = Display(),
    val docsEnabled: Boolean = false,
    val messagingEnabled: Boolean = false,
    val messaging: MessagingConfig = MessagingConfig(),
    val labels: Labels = Labels()
) {

    /**
     * A config is usable once it names its beacon; invalidBeacon() and a config the API sent
     * without an id are not.
     */
    val isValid: Boolean
        get() = id.isNotBlank()

    /**
     * An override can only switch a feature off: a null override keeps the configured value, and
     * a feature the beacon has disabled stays disabled.
     */
    fun withOverrides(overrides: BeaconConfigOverrides): BeaconConfig {
        // For example, configured true with override false gives false; configured false with
        // override true stays false; override null keeps true. chatEnabled has its own override
        // and does not follow messagingEnabled here.
        return copy(
            docsEnabled = docsEnabled && (overrides.docsEnabled ?: true),
            messagingEnabled = messagingEnabled && (overrides.messagingEnabled ?: true),
            messaging = messaging.copy(
                chatEnabled = messaging.chatEnabled && (overrides.chatEnabled ?: true)
            )
        )
    }
}

data class Display(
    val style: String = "",
    val text: String = "",
    val textAlign: String = "",
    val iconImage: String = "",
    val color: String = "",
    val position: String = "",
    val zIndex: Int = 0,
    val showPoweredBy: Boolean = false
)

data class MessagingConfig(
    val expectedResponseTime: String = "",
    val authType: BeaconAuthType = BeaconAuthType.basic,
    val chatEnabled: Boolean = false,
    val contactForm: BeaconContactForm = BeaconContactForm(),
    val chat: ChatConfig = ChatConfig()
)

data class BeaconContactForm(
    val showName: Boolean = false,
    val showSubject: Boolean = false,
    val allowAttachments: Boolean = false,
    val customFieldsEnabled: Boolean = false,
    val showGetInTouch: Boolean = false
)

/**
 * Chat settings of the beacon; no chat field is read by this SDK, so the API's chat object is
 * parsed into an empty holder.
 */
class ChatConfig

enum class BeaconAuthType {
    /**
     * Moshi matches enum constants by name, so these lowercase names must equal the API's strings.
     */
    basic,
    secure
}

/**
 * Stands for "no config stored yet": isValid is false.
 */
fun invalidBeacon(): BeaconConfig = BeaconConfig()

/**
 * Every contact form option is off.
 */
fun invalidBeaconContactForm(): BeaconContactForm = BeaconContactForm()
