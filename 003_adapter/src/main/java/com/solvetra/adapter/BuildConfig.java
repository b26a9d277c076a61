package com.solvetra.adapter;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.solvetra.adapter";
  public static final String BUILD_TYPE = "release";
  public static final java.lang.String PN_SDK_VERSION = "1.4.8";
}
