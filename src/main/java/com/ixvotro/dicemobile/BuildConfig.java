package com.ixvotro.dicemobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dce.exampleapp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 219;
    public static final String VERSION_NAME = "3.15.1";
    public static final boolean IS_HERMES_ENABLED = false;
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
    public static final boolean CHROMECAST_ENABLED = true;
    public static final String cast_id = "CAST_APP_ID";
    public static final boolean NEW_RELIC_ENABLED = false;
    public static final String NEW_RELIC_APP_TOKEN = "";
    public static final boolean FACEBOOK_ENABLED = true;
    public static final boolean FACEBOOK_ANALYTICS_ENABLED = false;
}
