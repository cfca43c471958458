package com.melvinia.beacon.internal.push

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.common.BeaconStrings
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.inject
import timber.log.Timber

/**
 * Handles the reply typed into a Beacon notification (the intent NotificationHelper puts on its
 * reply action): sends it to that conversation and replaces the notification with the outcome.
 */
internal class BeaconNotificationReplyHandler(
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : KoinAccess {

    /**
     * These are looked up lazily on first use, which comes after handle has started Koin with
     * KoinBootstrap.start.
     */
    private val apiClient: BeaconRemoteDataSource by inject()
    private val notificationHelper: NotificationHelper by inject()
    private val stringResolver: BeaconStrings by inject()

    fun canHandle(action: String?): Boolean = action == NotificationHelper.actionReply

    fun handle(context: Context, intent: Intent) {
        val conversationId = intent.getStringExtra(NotificationHelper.extraConversationId)
        val reply = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(NotificationHelper.notificationKeyReply)
            ?.toString()

        // The system only sends a reply with text in it; anything else is not a Beacon reply.
        if (conversationId.isNullOrEmpty() || reply.isNullOrBlank()) {
            Timber.w("Can't handle the notification reply, the conversation or the text is missing")
            return
        }
        // NotificationHelper uses the conversation id as the notification id.
        val notificationId = intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, conversationId.toIntOrNull() ?: 0)

        // The receiver may be the first thing this process runs.
        KoinBootstrap.start(context)
        // The coroutine uses this context after handle returns, so the application context is kept
        // rather than the receiver's.
        val appContext = context.applicationContext ?: context

        // The scope is tied to no lifecycle, so the send goes on after the receiver returns. The
        // request runs on ioContext and the notification is updated on uiContext.
        CoroutineScope(uiContext).launch {
            val result = withContext(ioContext) {
                try {
                    apiClient.sendReply(conversationId, reply, emptyList())
                    stringResolver.replySentText()
                } catch (e: Exception) {
                    Timber.e(e, "Sending the reply to conversation $conversationId failed")
                    stringResolver.errorText(e)
                }
            }
            notificationHelper.showReplyResult(appContext, notificationId, result)
        }
    }
}
