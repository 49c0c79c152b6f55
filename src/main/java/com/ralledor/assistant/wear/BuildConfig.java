package com.ralledor.assistant.wear;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ralledor.assistant.wear";
  public static final String BUILD_TYPE = "debug";
  public static final String BUILD_ID = "v24-1795371168166";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2.4";
}
