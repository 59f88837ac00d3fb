/*
 * Builds platform logs under ID 101 and sends them through LogImpl. A sign-in carries the
 * session's player ID and region. A channel connect or disconnect carries the player ID with the
 * channel's code and ID, built by one shared helper, and differs from the other only in the detail
 * ID.
 */
package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The session's platform logs: a sign-in, a channel connected and a channel disconnected.
 */
public class ZalvovanLog {
    private static final int LOG_ID = 101;
    private static final int SIGN_IN = 1;
    private static final int CONNECT_TO_CHANNEL = 2;
    private static final int DISCONNECT_FROM_CHANNEL = 3;

    /**
     * The context is not read; player ID and region come from the SessionImpl singleton when the
     * log is sent.
     */
    public static void signIn(Context context) {
        Map<String, Object> desc = new HashMap<>();
        desc.put("playerId", SessionImpl.getInstance().getPlayerID());
        desc.put("region", SessionImpl.getInstance().getRegion());
        LogImpl.getInstance().sendPlatformLog(LOG_ID, SIGN_IN, desc);
    }

    public static void connectToChannel(String channelCode, String channelID) {
        LogImpl.getInstance().sendPlatformLog(LOG_ID, CONNECT_TO_CHANNEL, channelDesc(channelCode, channelID));
    }

    public static void disconnecToChannel(String channelCode, String channelID) {
        LogImpl.getInstance().sendPlatformLog(LOG_ID, DISCONNECT_FROM_CHANNEL, channelDesc(channelCode, channelID));
    }

    /**
     * Read at send time, so the player ID is whichever one the session holds at that moment.
     */
    private static Map<String, Object> channelDesc(String channelCode, String channelID) {
        Map<String, Object> desc = new HashMap<>();
        desc.put("playerId", SessionImpl.getInstance().getPlayerID());
        desc.put("channelCode", channelCode);
        desc.put("channelId", channelID);
        return desc;
    }
}
