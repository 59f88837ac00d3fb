package com.zalvovan.pushnotification;

/**
 * The build constants of the push module: its name and version.
 */
public final class BuildConfig {
    public static final String LIB_NAME = "PushNotification";
    public static final String LIB_VERSION = "1.1.0.4501.7";
}
