package com.melvinia.beacon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.app.equilibrium";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "northwind";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.2.7";
}
