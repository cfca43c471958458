package com.melvinia.beacon.internal.domain.config;

import com.melvinia.beacon.model.BeaconScreens;

/**
 * Maps each screen's ordinal to a case number starting at 1; unlisted constants stay 0, so a
 * switch over them falls to its default branch.
 */
public final class BeaconScreenSwitchMap {
  public static final int[] $SwitchMap$com$melvinia$beacon$model$BeaconScreens = new int[BeaconScreens.values().length];

  static {
    // Indexing by ordinal means reordering or adding constants stays correct, since the array is
    // sized from values() at class load.
    $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.SEARCH_SCREEN.ordinal()] = 1;
    $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.CONTACT_FORM_SCREEN.ordinal()] = 2;
    $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.ARTICLE_SCREEN.ordinal()] = 3;
    $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.PREVIOUS_MESSAGES.ordinal()] = 4;
    $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.CHAT.ordinal()] = 5;
    $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.DEFAULT.ordinal()] = 6;
  }
}
