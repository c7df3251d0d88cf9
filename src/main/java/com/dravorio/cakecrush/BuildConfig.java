package com.dravorio.cakecrush;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravorio.cakecrush";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2024010111;
  public static final String VERSION_NAME = "4.1.20";
}
