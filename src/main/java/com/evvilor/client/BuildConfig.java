package com.evvilor.client;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.evvilor.client";

  public static final String BUILD_TYPE = "debug";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String VERSION_NAME = "0.10.5";

  public static final int VERSION_CODE = 23;
}
