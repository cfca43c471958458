/*
 * Maps each BeaconScreens constant's ordinal to a switch case number from 1 to 6. The array is
 * sized to the full enum, and any constant not assigned here keeps 0.
 */
package com.melvinia.beacon.internal.domain.config;

import com.melvinia.beacon.model.BeaconScreens;

public final class BeaconScreenSwitchMap {
  public static final int[] CASE_BY_ORDINAL = new int[BeaconScreens.values().length];

  static {
    CASE_BY_ORDINAL[BeaconScreens.SEARCH_SCREEN.ordinal()] = 1;
    CASE_BY_ORDINAL[BeaconScreens.CONTACT_FORM_SCREEN.ordinal()] = 2;
    CASE_BY_ORDINAL[BeaconScreens.ARTICLE_SCREEN.ordinal()] = 3;
    CASE_BY_ORDINAL[BeaconScreens.PREVIOUS_MESSAGES.ordinal()] = 4;
    CASE_BY_ORDINAL[BeaconScreens.CHAT.ordinal()] = 5;
    CASE_BY_ORDINAL[BeaconScreens.DEFAULT.ordinal()] = 6;
  }
}
