package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ID of the account each channel is signed in with, kept in the app's data by channel name.
 */
public class ChannelDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Channel";
    private static final String KEY_PREFIX = "ZalvovanS.ChannelID.";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    public static String getConnectedChannelID(Context context, String channelName) {
        return getSharedPreferences(context).getString(KEY_PREFIX + channelName, null);
    }

    /** Stores the channel's ID; null forgets it. */
    public static void setConnectedChannelID(Context context, String channelName, String channelID) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        if (channelID == null) {
            editor.remove(KEY_PREFIX + channelName);
        } else {
            editor.putString(KEY_PREFIX + channelName, channelID);
        }
        editor.commit();
    }
}
