package com.solvetra.adapter;

/**
 * Automatic generated BuildConfig file.
 */
public final class BuildConfig {
    public final static String LIBRARY_PACKAGE_NAME = "com.solvetra.adapter";
    public final static String BUILD_TYPE = "release";
    public final static String PN_SDK_VERSION = "2.0.4";
    public final static boolean DEBUG = false;
}
