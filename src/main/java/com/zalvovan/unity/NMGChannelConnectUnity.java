/*
 * Hands the channel connect UI's popup constants, view configuration and a rotation flag to static
 * callers, passing configuration across as JSON text in both directions.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.ChannelConnect;
import com.zalvovan.uiview.ChannelConnectConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGChannelConnectUnity {
    private static final String TAG = NMGChannelConnectUnity.class.getName();
    public static final String VERSION = "1.0.0.4100.2";

    /**
     * The three popup getters return the ChannelConnect constants unchanged.
     */
    public static int nmg_channel_connect_get_default_popup() {
        return ChannelConnect.DEFAULT_POPUP;
    }

    public static int nmg_channel_connect_get_guest_popup() {
        return ChannelConnect.GUEST_POPUP;
    }

    public static int nmg_channel_connect_get_link_popup() {
        return ChannelConnect.LINK_POPUP;
    }

    public static void nmg_channel_connect_setViewConfiguration(String jsonStrConfiguration) {
        Log.i(TAG, "nmg_channel_connect_setViewConfiguration  (configuration: " + jsonStrConfiguration + ")");

        JSONObject configuration = null;

        // If the text is not valid JSON, the exception is printed and configuration stays null,
        // which is then handed to the builder.
        try {
            configuration = new JSONObject(jsonStrConfiguration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ChannelConnect.setViewConfiguration(new ChannelConnectConfiguration.Builder()
                .setJSONObject(configuration)
                .build());
    }

    public static String nmg_channel_connect_getDefaultValue() {
        // The builder gets no settings, so the JSON holds the configuration's default values.
        String defaultConfigJson = new ChannelConnectConfiguration.Builder().build().toJSONObject().toString();
        Log.i(TAG, "nmg_channel_connect_getDefaultValue  (configuration: " + defaultConfigJson + ")");
        return defaultConfigJson;
    }

    public static boolean nmg_channel_connect_getGmc2Rotation() {
        // Reads the channel_connect_rotation entry from the session. Null or empty gives false;
        // otherwise the result is true only when the text is the word true or false, compared
        // without case, e.g. TRUE gives true and 1 gives false.
        String flagUrlRotaion = SessionImpl.getInstance().getUrl("channel_connect_rotation");
        if (TextUtils.isEmpty(flagUrlRotaion))
            return false;

        return flagUrlRotaion.equalsIgnoreCase("true") || flagUrlRotaion.equalsIgnoreCase("false");
    }

}
