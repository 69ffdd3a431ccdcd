package com.pelvevik.autorunmarket;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelvevik.market";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "0";
    public static final int VERSION_CODE = 55;
    public static final String VERSION_NAME = "1.32";
    public static final boolean FEATURE_FLAG_G = true;
    public static final boolean FEATURE_FLAG_H = false;
    public static final boolean FEATURE_FLAG_I = true;
    public static final boolean FEATURE_FLAG_J = false;
}
