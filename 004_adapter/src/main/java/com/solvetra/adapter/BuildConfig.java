package com.solvetra.adapter;

/**
 * Automatically generated file. <b>DO NOT MODIFY</b>
 * <p>
 * This class provides access to the constants specified in the project build script
 * It will be regenerated whenever the project is built.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.solvetra.adapter";
  public static final String PN_SDK_VERSION = "2.0.5";
}
