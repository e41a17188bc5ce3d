package net.sysator.o2de;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "net.sysator.o2de";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15669;
  public static final String VERSION_NAME = "1.18.1";
}
