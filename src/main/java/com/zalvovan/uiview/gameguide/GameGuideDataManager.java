package com.zalvovan.uiview.gameguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Static store for game-guide settings in one private preferences file: the plug-in version last
 * seen, and per guide URL the day (yyyyMMdd) it was last hidden for the rest of that day.
 */
public class GameGuideDataManager {
    private static final String KEY_VERSION = "ZalvovanS.GameGuideVersion";
    private static final String SETTING_FILENAME = "ZalvovanS.GameGuide";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    public static void setVersion(Context context, String value) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor preferencesEditor = preferences(context).edit();
        // An empty or null version removes the key, so getVersion falls back to "1.0.0" again.
        if (TextUtils.isEmpty(value)) {
            preferencesEditor.remove(KEY_VERSION);
        } else {
            preferencesEditor.putString(KEY_VERSION, value);
        }
        preferencesEditor.apply();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        // Default "1.0.0" when nothing was stored; null is returned only for a null context.
        return preferences(context).getString(KEY_VERSION, "1.0.0");
    }

    /** Hides the guide at the URL for the rest of the day (yyyyMMdd). */
    public static void saveTransaction(@NonNull Context context, String url, String day) {
        preferences(context).edit().putString(url, day).apply();
    }

    /** The day the guide at the URL was hidden, or "" when it never was. */
    public static String loadTransactions(@NonNull Context context, String url) {
        if (TextUtils.isEmpty(url))
            return "";
        return preferences(context).getString(url, "");
    }
}
