package com.pellerex;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.pellerex";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.0.14";
    public static final String API_BASE_URL = "https://203.0.113.10/pellerex/";
}
