package com.melvinia.beacon.internal.push

/**
 * Suspending push registration for a newly created conversation.
 */
interface PushTokenRegistrar {
  /**
   * Registers the device's push token if needed, then subscribes to the conversation's
   * notifications.
   *
   * @param conversationId The conversation to be notified about
   */
  suspend fun registerPushToken(conversationId: String)
}
