/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.sellazo.iar_library;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.sellazo.iar_library";
  public static final String BUILD_TYPE = "debug";
}
