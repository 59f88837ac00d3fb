// Stand-in for the TAS expansion: the code the TAS service hands out as a jar, which the TAS SDK
// hook (com.zalvovan.tas.a.a) loads at run time. It records what the app hands it. The build
// compiles this folder apart from everything else and packs it as tas-expansion.jar, so the app
// can reach it only through the downloaded jar.
package com.zalvovan.tas.expansion;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TasExpansion {
    public static String sdkVersion;
    public static Context context;
    public static Object listener;
    /** Every message received, as "sendMessage i text" or "sendAsyncMessage text". */
    public static final List<String> messages = new ArrayList<>();

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public static boolean initialize(Context appContext, Object messageListener) {
        context = appContext;
        listener = messageListener;
        return true;
    }

    public static void sendMessage(int type, String text) {
        messages.add("sendMessage " + type + " " + text);
    }

    public static void sendAsyncMessage(String text) {
        messages.add("sendAsyncMessage " + text);
    }
}
