package com.solvetra.adapter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("ALL")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.solvetra.adapter";
  public static final String BUILD_TYPE = "release";
  public static final String PN_SDK_VERSION = "2.2.0";
}
