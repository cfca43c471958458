/*
 * Supplies the user-facing texts of the beacon UI, read through the given Context. On construction
 * it takes the labels from the datastore's config with overrides if that config is valid, and
 * setLabels can replace them later. Most getters pass a configured label, a string resource and a
 * hard-coded fallback to resolveLabel, which picks one text. The others return a string resource
 * directly, some formatted with a filename, count or field name. errorText picks a message
 * resource from the type of a thrown exception.
 */
package com.melvinia.beacon.internal.common

import android.content.Context
import androidx.annotation.StringRes
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.ui.R
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * Stores no resolved text: each getter resolves again on every call, so its result reflects the
 * labels current at that moment.
 */
@Suppress("TooManyFunctions")
class BeaconStrings(private val context: Context, datastore: BeaconDatastore) {

    /**
     * Replaced as a whole by setLabels. Until then it is the default-constructed Labels(), which
     * is what every getter sees when the config is not valid.
     */
    private var labels: Labels = Labels()

    /**
     * Runs once at construction, so the config is read only here; later label changes reach this
     * class only through setLabels.
     */
    init {
        datastore.getConfigWithOverrides().let { configWithOverrides ->
            if (configWithOverrides.isValid) {
                setLabels(configWithOverrides.labels)
            }
        }
    }

    // A non-blank string resource wins over the configured label; the default is used only when both are blank.
    private fun resolveLabel(
        customLabel: String?,
        @StringRes resId: Int,
        @Suppress("SameParameterValue")
        defaultLabel: String
    ): String {
        // Example: a resource of "Send" returns "Send" whatever customLabel holds. A blank
        // resource with customLabel "Submit" returns "Submit". A blank resource with customLabel
        // null or "  " returns defaultLabel.
        val fromResource = context.getString(resId)
        // isNullOrBlank also accepts the platform-typed String from getString and treats
        // whitespace-only text as missing.
        return if (fromResource.isNullOrBlank()) {
            if (customLabel.isNullOrBlank()) {
                defaultLabel
            } else {
                customLabel
            }
        } else {
            fromResource
        }
    }

    /**
     * Uses the same fallback text as howCanWeHelpText but a different resource and config label,
     * so the two can differ.
     */
    fun messageHint(): String = resolveLabel(
        labels.messageLabel,
        R.string.hs_beacon_message,
        "How can we help?"
    )

    fun sendButtonText(): String = resolveLabel(
        labels.messageSubmitLabel,
        R.string.hs_beacon_send,
        "Send"
    )

    fun nameHint(): String = resolveLabel(
        labels.nameLabel,
        R.string.hs_beacon_name,
        "Name"
    )

    /**
     * Like the other plain getString getters here, this has no config label or hard-coded
     * fallback, so only the resource decides the text.
     */
    fun openActivityNotFoundError(): String {
        return context.getString(R.string.hs_beacon_error_open_activity_not_found)
    }

    fun nothingFoundText(): String = resolveLabel(
        labels.nothingFound,
        R.string.hs_beacon_nothing_found,
        "Hmm…"
    )

    fun openUnknownError(): String {
        return context.getString(R.string.hs_beacon_error_open_unknown)
    }

    fun previousMessagesTitle(): String = resolveLabel(
        labels.previousMessages,
        R.string.hs_beacon_previous_messages,
        "Previous messages"
    )

    /**
     * The fallback ends with a space and is returned untrimmed, as is any label chosen by
     * resolveLabel.
     */
    fun receivedText(): String = resolveLabel(
        labels.received,
        R.string.hs_beacon_received,
        "Received. "
    )

    fun relatedArticlesTitle(): String = resolveLabel(
        labels.relatedArticles,
        R.string.hs_beacon_related_articles,
        "Related Articles"
    )

    fun replySentText(): String {
        return context.getString(R.string.hs_beacon_reply_sent)
    }

    fun responseTimeText(): String = resolveLabel(
        labels.responseTime,
        R.string.hs_beacon_respond_within_hours,
        "We usually respond in a few hours"
    )

    fun searchText(): String = resolveLabel(
        labels.searchLabel,
        R.string.hs_beacon_search,
        "Search"
    )

    fun selectOptionText(): String {
        return context.getString(R.string.hs_beacon_select_option)
    }

    fun sendAMessageTitle(): String = resolveLabel(
        labels.sendAMessage,
        R.string.hs_beacon_send_a_message_title,
        "Send a message"
    )

    fun sendMessageText(): String = resolveLabel(
        labels.sendMessage,
        R.string.hs_beacon_send_message,
        "Send message"
    )

    fun subjectHint(): String = resolveLabel(
        labels.subjectLabel,
        R.string.hs_beacon_subject,
        "Subject"
    )

    fun suggestedForYouTitle(): String = resolveLabel(
        labels.suggestedForYou,
        R.string.hs_beacon_suggested_for_you,
        "Suggested for you"
    )

    fun tryAgainText(): String = resolveLabel(
        labels.tryAgain,
        R.string.hs_beacon_try_again,
        "Try again"
    )

    fun tryBroaderTermText(): String = resolveLabel(
        labels.tryBroaderTerm,
        R.string.hs_beacon_article_search_empty_try_broader_term,
        "Try searching a broader term, or"
    )

    fun viewAndUpdateText(): String = resolveLabel(
        labels.viewAndUpdateMessage,
        R.string.hs_beacon_view_and_update,
        "You can view and update your message in"
    )

    fun waitingForAnswerText(): String = resolveLabel(
        labels.waitingForAnAnswer,
        R.string.hs_beacon_waiting_answer,
        "Waiting for an answer"
    )

    fun weAreOnItText(): String = resolveLabel(
        labels.weAreOnIt,
        R.string.hs_beacon_we_are_on_it,
        "We're on it!"
    )

    fun youText(): String = resolveLabel(
        labels.you,
        R.string.hs_beacon_you,
        "You"
    )

    fun addReplyText(): String = resolveLabel(
        labels.addReply,
        R.string.hs_beacon_reply,
        "Add a reply"
    )

    /**
     * count fills the resource's format string: with a pattern such as "%d attachments", count 3
     * gives "3 attachments".
     */
    fun attachmentsCountText(count: Int): String {
        return context.getString(R.string.hs_beacon_message_attachments, count)
    }

    /**
     * filename is inserted as a format argument of the resource's text.
     */
    fun attachmentDownloadingText(filename: String): String {
        return context.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename)
    }

    /**
     * SocketTimeoutException is itself an IOException, so it must be tested first; below the
     * IOException branch it would show the network message. Retrofit's HttpException is not an
     * IOException and gets the server message, and anything else falls through to the
     * unknown-error text.
     */
    fun errorText(exception: Throwable): String {
        return context.getString(
            when (exception) {
                is SocketTimeoutException -> R.string.hs_beacon_error_timeout
                is IOException -> R.string.hs_beacon_error_network
                is HttpException -> R.string.hs_beacon_error_server
                else -> R.string.hs_beacon_error_unknown
            }
        )
    }

    /**
     * Takes effect from the next getter call; strings already returned keep their old text.
     */
    fun setLabels(labels: Labels) {
        this.labels = labels
    }

    fun messagePlaceholder(): String = resolveLabel(
        labels.addYourMessageHere,
        R.string.hs_beacon_add_your_message_here,
        "Add your message here..."
    )

    fun uploadErrorText(filename: String): String {
        return context.getString(R.string.hs_beacon_message_error_uploading_attachment, filename)
    }

    fun answersText(): String = resolveLabel(
        labels.answer,
        R.string.hs_beacon_answers,
        "Answers"
    )

    /**
     * fieldName becomes the format argument of the required-field resource, unlike
     * fieldRequiredText, which takes no name.
     */
    fun customFieldRequiredText(fieldName: String): String {
        return context.getString(R.string.hs_beacon_custom_fields_required, fieldName)
    }

    fun attachmentErrorText(): String = resolveLabel(
        labels.attachmentErrorText,
        R.string.hs_beacon_sorry_attachment_failed,
        "There was a problem uploading your attachment. Please try again in a moment."
    )

    fun invalidExtensionText(ext: String): String {
        return context.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext)
    }

    /**
     * The size in the fallback is only text; this class checks no attachment size.
     */
    fun attachmentTooLargeText(): String = resolveLabel(
        labels.attachmentSizeErrorText,
        R.string.hs_beacon_message_error_attachment_too_large,
        "Attachments may be no larger than 10MB"
    )

    /**
     * No count or limit is passed, so any number in this message has to come from the resource
     * itself.
     */
    fun tooManyFilesText(): String {
        return context.getString(R.string.hs_beacon_message_error_too_many_files)
    }

    fun configErrorText(): String {
        return context.getString(R.string.hs_beacon_error_config)
    }

    fun confirmEmailText(): String {
        return context.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations)
    }

    fun continueWritingText(): String = resolveLabel(
        labels.continueEditing,
        R.string.hs_beacon_continue_writing,
        "Continue writing…"
    )

    fun continueToText(): String {
        return context.getString(R.string.hs_beacon_continue_to)
    }

    fun discardText(): String {
        return context.getString(R.string.hs_beacon_discard)
    }

    fun articleErrorText(): String = resolveLabel(
        labels.docsArticleErrorText,
        R.string.hs_beacon_error_article,
        "There was a problem retrieving this article. Please double-check your internet connection and try again."
    )

    fun articleNotFoundText(): String {
        return context.getString(R.string.hs_beacon_error_article_not_found)
    }

    /**
     * The ?: operator switches to noResultsLabel only when docsSearchEmptyText is null. A blank
     * docsSearchEmptyText is still passed on and then loses to the resource or the default in
     * resolveLabel.
     */
    fun searchEmptyText(): String = resolveLabel(
        // The config's noResultsLabel is the same text under the name the beacon config uses.
        labels.docsSearchEmptyText ?: labels.noResultsLabel,
        R.string.hs_beacon_article_search_empty,
        "We couldn't find any articles that match your search."
    )

    fun emailLabelText(): String = resolveLabel(
        labels.emailLabel,
        R.string.hs_beacon_email_address,
        "Email address"
    )

    fun emailInvalidText(): String = resolveLabel(
        labels.emailValidationLabel,
        R.string.hs_beacon_email_not_valid,
        "Please use a valid email address"
    )

    fun fieldRequiredText(): String {
        return context.getString(R.string.hs_beacon_error_field_required)
    }

    fun noPreviousMessagesText(): String {
        return context.getString(R.string.hs_beacon_message_error_no_previous_messages_found)
    }

    fun getInTouchText(): String = resolveLabel(
        labels.getInTouch,
        R.string.hs_beacon_get_in_touch,
        "Get in touch"
    )

    fun homeTitle(): String {
        return context.getString(R.string.hs_beacon_home_title)
    }

    fun howCanWeHelpText(): String = resolveLabel(
        labels.howCanWeHelp,
        R.string.hs_beacon_what_help_with,
        "How can we help?"
    )

    fun justNowText(): String = resolveLabel(
        labels.justNow,
        R.string.hs_beacon_just_now,
        "Just Now"
    )

    /**
     * The fallback keeps its trailing space, as in receivedText.
     */
    fun lastUpdatedText(): String = resolveLabel(
        labels.lastUpdated,
        R.string.hs_beacon_last_updated,
        "Last updated "
    )

    fun leaveBlankText(): String {
        return context.getString(R.string.hs_beacon_leave_blank)
    }

    fun loadingMoreErrorText(): String {
        return context.getString(R.string.hs_beacon_error_loading_more)
    }

    /**
     * This is separate from responseTimeText, with a different label, resource and fallback.
     */
    fun responseEstimateText(): String = resolveLabel(
        labels.messageConfirmationText,
        R.string.hs_beacon_estimated_usually_response,
        "You'll receive an email reply within a few hours."
    )
}
