package com.jalnonia;

/**
 * Compile-time flags for this build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.jalnonia.dev";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "dev";
    public static final int VERSION_CODE = 284;
    public static final String VERSION_NAME = "0.284";

    /** IPTV connection details for this build's variant. */
    public static final String IPTV_HOST = "http://iptv.example";
    public static final String IPTV_USER = "IPTV_USER_PLACEHOLDER";
    public static final String IPTV_PASS = "IPTV_PASS_PLACEHOLDER";

    // Feature flags
    /** Self-update support. */
    public static final boolean FEATURE_SELF_UPDATE = true;
    /** Built-in books. */
    public static final boolean FEATURE_BUILTIN_BOOKS = true;
    /** Remote diagnostics. */
    public static final boolean FEATURE_REMOTE_DIAGNOSTICS = true;
    /** JLPT feature. */
    public static final boolean FEATURE_JLPT = true;
    /** Default server endpoint. */
    public static final boolean FEATURE_DEFAULT_SERVER = true;
    /** AI explanation. */
    public static final boolean FEATURE_AI_EXPLAIN = true;
    /** IPTV support. */
    public static final boolean FEATURE_IPTV = true;
    /** Store icon. */
    public static final boolean FEATURE_STORE_ICON = false;
}
