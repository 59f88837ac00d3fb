/*
 * Keeps the profile kit's version string in one private preferences file. setVersion writes it and
 * getVersion reads it back under the same file name and key. With a null context, setVersion does
 * nothing and getVersion returns an empty string.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Static store for the profile kit's version in one private preferences file.
 */
public class ProfileDataManager {
    private static final String KEY_VERSION = "ZalvovanS.ProfileVersion";
    private static final String SETTING_FILENAME = "ZalvovanS.Profile";

    public static void setVersion(Context context, String value) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor preferencesEditor = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).edit();
        // An empty or null value removes the key instead of storing it, so the next getVersion
        // falls back to "1.0.0".
        if (TextUtils.isEmpty(value)) {
            preferencesEditor.remove(KEY_VERSION);
        } else {
            preferencesEditor.putString(KEY_VERSION, value);
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a getVersion right after already sees the change.
        preferencesEditor.apply();
    }

    /**
     * Never null: "1.0.0" when nothing was stored, "" without a context.
     */
    public static String getVersion(Context context) {
        if (context == null) {
            return "";
        }

        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).getString(KEY_VERSION, "1.0.0");
    }
}
