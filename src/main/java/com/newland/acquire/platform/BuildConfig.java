package com.newland.acquire.platform;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.newland.acquire.platform";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 20010;
  public static final String VERSION_NAME = "npi_an_2.00.10";
}
