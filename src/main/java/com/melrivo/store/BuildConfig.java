package com.melrivo.store;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melrivo.store";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "2.0.6";
    public static final boolean ISOLATED_DEMO = false;
    public static final boolean ISOLATED_OFFLINE = false;
    public static final boolean ISOLATED_NAVIGATION = false;
    public static final boolean DIRECT_UPDATES_ENABLED = true;
    public static final String DEMO_APP_ORIGIN = "";
    public static final String DEMO_STORE_ORIGIN = "";
    public static final String APP_CONFIG_URL = "https://store-admin.example/api/app-config";
}
