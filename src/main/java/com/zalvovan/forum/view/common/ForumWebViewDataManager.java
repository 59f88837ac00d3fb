package com.zalvovan.forum.view.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The forum's stored data: the plug-in version last seen, and for each URL the day (yyyyMMdd) it
 * was asked not to be shown again.
 */
public class ForumWebViewDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Forum";
    private static final String KEY_VERSION = "ZalvovanS.ForumVersion";
    private static final String KEY_URL = "ZalvovanS.Forum.NotShowToday.";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    public static String getVersion(Context context) {
        return preferences(context).getString(KEY_VERSION, "");
    }

    public static void setVersion(Context context, String version) {
        preferences(context).edit().putString(KEY_VERSION, version).apply();
    }

    /** Stores the "date" of the transaction for its "url". */
    public static void saveTransaction(Context context, JSONObject transaction) {
        preferences(context).edit().putString(KEY_URL + transaction.optString("url"), transaction.optString("date")).apply();
    }

    /** The day stored for the URL, "" when none. */
    public static String loadTransactions(Context context, String url) {
        return preferences(context).getString(KEY_URL + url, "");
    }
}
