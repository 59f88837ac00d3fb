/*
 * Persists channel-connect settings in one private SharedPreferences file: a version string,
 * per-identifier popup exposure counts and dates, and purchase-verification records keyed by URL.
 * All methods except getCommonWebViewVersion reach the file through createPreference, which caches
 * the handle in a static field. removeNotUse relies on that field already being set, which
 * saveTransaction ensures by calling createPreference first. loadTransactions reads a record back
 * by its URL.
 */
package com.zalvovan.channelconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ChannelConnectDataManager {
    private static final String TAG = ChannelConnectDataManager.class.getCanonicalName();
    private static final String KEY_VERSION = "ZalvovanS.ChannelConnectVersion";
    private static final String KEY_EXPOSED_COUNT = "ZalvovanS.ChannelConnect.ExposedCount";
    private static final String KEY_EXPOSED_DATE = "ZalvovanS.ChannelConnect.ExposedDate";
    private static final String SETTING_FILENAME = "ZalvovanS.ChannelConnect";

    /**
     * Shared by all methods. It is set once from whichever context arrives first and is never
     * reset.
     */
    private static SharedPreferences preferences = null;

    /**
     * Later calls do nothing, so a different context passed afterwards does not change which file
     * is used.
     */
    private static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String value) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // A null or empty value deletes the key, so getVersion then falls back to its default.
        if (TextUtils.isEmpty(value)) {
            preferencesEditor.remove(KEY_VERSION);
        } else {
            preferencesEditor.putString(KEY_VERSION, value);
        }
        preferencesEditor.apply();
    }

    /**
     * Returns null only when context is null. Otherwise a missing key yields "1.0.0".
     */
    public static String getVersion(Context context) {
        String version = null;
        if (context == null) {
            return version;
        }

        createPreference(context);
        version = preferences.getString(KEY_VERSION, "1.0.0");
        return version;
    }

    public static void setExposedCountOfDefaultPopup(@NonNull Context context, String identifier, int count) {
        createPreference(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        // Keys are per identifier, e.g. "ZalvovanS.ChannelConnect.ExposedCount.main"; a null
        // identifier gives the key suffix "null".
        preferencesEditor.putInt(KEY_EXPOSED_COUNT + "." + identifier, count);
        preferencesEditor.apply();
    }

    public static int getExposedCountOfDefaultPopup(@NonNull Context context, String identifier) {
        createPreference(context);
       // A count never stored for this identifier reads as 0.
       return  preferences.getInt(KEY_EXPOSED_COUNT + "." + identifier, 0);
    }

    public static void setExposedDateOfDefaultPopup(@NonNull Context context, String identifier, String date) {
        createPreference(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // A null or empty date clears the entry, and getExposedDateOfDefaultPopup then returns "".
        if (TextUtils.isEmpty(date)) {
            preferencesEditor.remove(KEY_EXPOSED_DATE + "." + identifier);
        } else {
            preferencesEditor.putString(KEY_EXPOSED_DATE + "." + identifier, date);
        }
        preferencesEditor.apply();
    }

    public static String getExposedDateOfDefaultPopup(@NonNull Context context, String identifier) {
        createPreference(context);
        return preferences.getString(KEY_EXPOSED_DATE + "." + identifier, "");
    }

    // removes every stored string value that is not today's date
    private static void removeNotUse() {
        //get all data
        Map<String, ?> mapData = preferences.getAll();

        //get iterator
        Iterator iterator = mapData.keySet().iterator();
        // The "yyyyMMdd" pattern in the default locale gives eight digits for today. A stored
        // value equal to that string is kept.
        final String CERT_SDF = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(CERT_SDF, Locale.getDefault());
        String day = sdf.format(new Date());
        Object value;

        // Every String entry in the file is checked, whatever its key. Int values such as the
        // exposure counts fail the instanceof test and are skipped.
        while(iterator.hasNext()){
            String key = (String) iterator.next();
            value = mapData.get(key);
            if(value != null && value instanceof String) {
                if(!((String) value).equals(day)) {
                    System.out.println("Delete not use data");
                    // Each stale key gets its own editor and asynchronous apply, so there is one
                    // write per removed entry.
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.remove(key).apply();
                }
            }
        }
    }

    public static void saveTransaction(@NonNull Context context, JSONObject iapInfo) {
        // An empty object stores nothing and also skips the pruning below.
        if (iapInfo.length() <= 0)
            return;
        createPreference(context);
        // Pruning runs before the put, so a record whose date is not today survives only until the
        // next save.
        removeNotUse();
        // optString gives "" for a missing field, so a missing url stores the record under the
        // empty key.
        String date = iapInfo.optString("date");
        String iapVerifyUrl = iapInfo.optString("url");
        SharedPreferences.Editor prefs = preferences.edit();
        prefs.putString(iapVerifyUrl, date);
        prefs.apply();
    }

    public static String loadTransactions(@NonNull Context context, String iapInfoUrl) {
        // An empty or null URL returns "" without touching preferences.
        if(TextUtils.isEmpty(iapInfoUrl))
            return "";
        createPreference(context);
        return preferences.getString(iapInfoUrl, "");
    }

    /**
     * Reads a separate preferences file directly, bypassing the cached handle. An unset version
     * reads as "".
     */
    public static String getCommonWebViewVersion(@NonNull Context context) {
        String commonWebViewPreferenceName = "ZalvovanS.CommonWebView";
        SharedPreferences commonWebViewPreferences = context.getSharedPreferences(commonWebViewPreferenceName, Context.MODE_PRIVATE);

        String key = "ZalvovanS.CommonWebViewVersion";
        return commonWebViewPreferences.getString(key, "");
    }
}
