package com.lorlevik.frontline;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorlevik.frontline";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 711;
  public static final String VERSION_NAME = "2.0.0.711";
}
