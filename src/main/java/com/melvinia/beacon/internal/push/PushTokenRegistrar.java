package com.melvinia.beacon.internal.push;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Suspending registration exposed to Java as a method taking a continuation.
 */
public interface PushTokenRegistrar {
  /**
   * Registers the given push token.
   *
   * @param token The users push token
   */
  Object registerPushToken(String token, Continuation<? super Unit> continuation);
}
