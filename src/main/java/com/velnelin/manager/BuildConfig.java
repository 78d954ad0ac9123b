package com.velnelin.manager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.velnelin.manager";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 72503171;
  public static final String VERSION_NAME = "7.00.20250317";
}
