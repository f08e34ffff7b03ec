package net.bravonex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.bravonex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10106;
  public static final String VERSION_NAME = "1.1.6";
  // Fields from build type: release
  public static final String BUILD_TIME = "2016-01-14T08:11:04Z";
  public static final String GIT_SHA = "79e6668";
}
