package com.veltadex.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.veltadex.android";
  public static final String BUILD_TYPE = "release";
  public static final String CHANNEL = "Normal";
  public static final int VERSION_CODE = 4314;
  public static final String VERSION_NAME = "4.3.14";
}
