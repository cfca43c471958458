package com.melvinia.beacon.internal.push

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.core.model.BeaconNotification
import com.melvinia.beacon.internal.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.extensions.fromHtml
import com.melvinia.beacon.internal.extensions.fromHtmlCompact

internal class NotificationHelper constructor(
        private val beaconColours: BeaconColours
) {

    @SuppressLint("NewApi")
    private fun createReplyAction(context: Context, conversationId: String, notificationId: Int): NotificationCompat.Action {

        /** Create the RemoteInput  */
        val replyLabel = context.getString(com.melvinia.beacon.ui.R.string.hs_beacon_notification_reply_action_label)
        // Typed reply text is stored in the result bundle under notificationKeyReply, so the reply
        // handler has to read it with the same key.
        val remoteInput = RemoteInput.Builder(notificationKeyReply).run {
            setLabel(replyLabel)
            build()
        }

        val intent = Intent(context, BeaconPushReplyReceiver::class.java).apply {
            action = actionReply
            putExtra(extraConversationId, conversationId)
            // The notification id goes back to the receiver so the reply handler can find the
            // notification that was answered.
            putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)
        }

        // The request code is the conversation id, so each conversation keeps its own reply
        // PendingIntent; with FLAG_UPDATE_CURRENT a later notification for the same conversation
        // replaces the extras of the earlier one. It is mutable so the system can add the typed
        // reply to it.
        val replyPendingIntent = PendingIntent.getBroadcast(
                context,
                conversationId.toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Create the reply action and add the remote input.
        return NotificationCompat.Action.Builder(com.melvinia.beacon.ui.R.drawable.hs_beacon_notif_action_reply, replyLabel, replyPendingIntent)
                .addRemoteInput(remoteInput).build()
    }

    private fun buildNotification(context: Context, notification: BeaconNotification, channelId: String): NotificationCompat.Builder {
        val conversationIntent = BeaconConversationActivity.intentFor(context, notification)
        // The request code is the conversation id, as for the reply action: with one shared code
        // (0) every notification got the first one's PendingIntent, extras and all, so tapping any
        // of them opened the first conversation. FLAG_ONE_SHOT: it can be sent only once.
        val pendingIntent = PendingIntent.getActivity(context, notification.conversationId.toInt(), conversationIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val colour = beaconColours.primaryColour()
        val title = notification.title.fromHtmlCompact()
        val body = notification.body.fromHtml()

        return NotificationCompat.Builder(context, channelId)
                .setColor(colour)
                .setSmallIcon(com.melvinia.beacon.ui.R.drawable.hs_beacon_ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
    }

    private fun postNotification(
        context: Context,
        channelId: String,
        channelName: String,
        notificationId: Int,
        builder: NotificationCompat.Builder
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From O on, a notification with no channel is not shown; creating a channel that already
        // exists is allowed, so doing this on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, importance)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationId, builder.build())
    }

    fun showNotification(context: Context, notification: BeaconNotification) {
        // The conversation id must parse as an Int, or toInt throws; because it is also the
        // notification id, a new message for the same conversation replaces the shown notification
        // instead of adding another.
        val notificationId = notification.conversationId.toInt()
        val channelId = context.getString(com.melvinia.beacon.ui.R.string.hs_beacon_notification_channel_id)
        val channelName = context.getString(com.melvinia.beacon.ui.R.string.hs_beacon_notification_channel_name)
        val builder = buildNotification(context, notification, channelId)

        // The reply action needs inline RemoteInput, so it is only added on N and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val replyAction = createReplyAction(context, notification.conversationId, notificationId)
            builder.addAction(replyAction)
        }

        postNotification(context, channelId, channelName, notificationId, builder)
    }

    /**
     * Replaces the notification answered from its reply action with the outcome of the reply, which
     * also ends the progress the system shows after an inline reply.
     */
    fun showReplyResult(context: Context, notificationId: Int, text: String) {
        val channelId = context.getString(com.melvinia.beacon.ui.R.string.hs_beacon_notification_channel_id)
        val channelName = context.getString(com.melvinia.beacon.ui.R.string.hs_beacon_notification_channel_name)
        val builder = NotificationCompat.Builder(context, channelId)
                .setColor(beaconColours.primaryColour())
                .setSmallIcon(com.melvinia.beacon.ui.R.drawable.hs_beacon_ic_notification)
                .setContentText(text)
                .setAutoCancel(true)

        postNotification(context, channelId, channelName, notificationId, builder)
    }

    companion object {
        val notificationKeyReply = "com.melvinia.beacon.NOTIFICATION_KEY_REPLY"
        val actionReply = "com.melvinia.beacon.ACTION_REPLY"
        // Chat related
        val actionChatReply = "com.melvinia.beacon.ACTION_CHAT_REPLY"
        val extraConversationId = "com.melvinia.beacon.EXTRA_CONVERSATION_ID"
    }

}
