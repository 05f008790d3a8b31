package com.torsanor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.torsanor";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "4.11";
    public static final int VERSION_CODE = 79;
}
