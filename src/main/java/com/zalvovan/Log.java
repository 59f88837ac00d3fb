package com.zalvovan;

/**
 * The SDK's log: android.util.Log, written only while the use-log setting is on. A null message
 * is written as "null".
 */
public class Log {
    private static final String PREFIX = "NMG.";

    public static void d(String tag, String message) {
        if (Configuration.getUseLog()) android.util.Log.d(PREFIX + tag, String.valueOf(message));
    }

    public static void v(String tag, String message) {
        if (Configuration.getUseLog()) android.util.Log.v(PREFIX + tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        if (Configuration.getUseLog()) android.util.Log.i(PREFIX + tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        if (Configuration.getUseLog()) android.util.Log.w(PREFIX + tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        if (Configuration.getUseLog()) android.util.Log.e(PREFIX + tag, String.valueOf(message));
    }

    /** Traces a public API call with its parameters. */
    public static void APICalled(String api, String params) {
        i("API", api + " called(" + params + ")");
    }

    /** Traces the answer a public API call hands to its listener. */
    public static void APICallback(String api, String message) {
        i("API", api + " callback(" + message + ")");
    }
}
