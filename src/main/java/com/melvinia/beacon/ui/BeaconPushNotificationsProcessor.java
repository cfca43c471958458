/*
 * Decides whether an incoming push data map belongs to Beacon and, if so, displays it. A map
 * qualifies only when all six required keys are present. For a match, dependency injection is
 * started first, then the map is converted into a BeaconNotification. That notification is shown
 * through the lazily injected NotificationHelper, and the method returns true. Any other map logs
 * a warning and returns false.
 */
package com.melvinia.beacon.ui;

import android.content.Context;

import com.melvinia.beacon.di.KoinBootstrap;
import com.melvinia.beacon.internal.core.model.BeaconNotification;
import com.melvinia.beacon.internal.push.NotificationHelper;

import java.util.Map;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class BeaconPushNotificationsProcessor {
  /**
   * The helper is resolved on the first getValue call, which happens only after process has
   * started Koin.
   */
  Lazy<NotificationHelper> displayerLazy = KoinJavaComponent.inject(NotificationHelper.class);

  public static Boolean isBeaconNotification(Map<String, String> data) {
    // Only key presence is checked, so null or empty values still pass. A null map throws a
    // NullPointerException.
    return (
            data.containsKey("twi_action") &&
                    data.containsKey("conversationId") &&
                    data.containsKey("twi_title") &&
                    data.containsKey("mailboxId") &&
                    data.containsKey("twi_message_id") &&
                    data.containsKey("twi_body"));
  }

  private void sendNotification(Context context, BeaconNotification beaconNotification) {
    displayerLazy.getValue().showNotification(context, beaconNotification);
  }

  /**
   * Processes a Beacon push notification.
   *
   * @param context applicationContext context
   * @param data    notification message
   * @return [Boolean] true if the notification was successfully handled, else false
   */
  public boolean process(Context context, Map<String, String> data) {
    if (isBeaconNotification(data)) {
      // This must run before sendNotification, because the lazy helper resolves through Koin.
      KoinBootstrap.Companion.start(context);

      BeaconNotification beaconNotification = BeaconNotification.Companion.from(data);
      sendNotification(context, beaconNotification);
      return true;
    } else {
      Timber.w("Can't process notifications, this is not a Beacon Notification");
      return false;
    }
  }
}
