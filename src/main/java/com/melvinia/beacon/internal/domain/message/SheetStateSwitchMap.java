/*
 * Maps each OffsetState ordinal to a switch case number from 1 to 3. Any constant left unassigned
 * reads as 0.
 */
package com.melvinia.beacon.internal.domain.message;

public final class SheetStateSwitchMap {
  public static final int[] CASE_BY_ORDINAL = new int[BeaconSendMessageActivity.OffsetChangedListener.OffsetState.values().length];

  static {
    CASE_BY_ORDINAL[BeaconSendMessageActivity.OffsetChangedListener.OffsetState.EXPANDED.ordinal()] = 1;
    CASE_BY_ORDINAL[BeaconSendMessageActivity.OffsetChangedListener.OffsetState.IDLE.ordinal()] = 2;
    CASE_BY_ORDINAL[BeaconSendMessageActivity.OffsetChangedListener.OffsetState.COLLAPSED.ordinal()] = 3;
  }
}
