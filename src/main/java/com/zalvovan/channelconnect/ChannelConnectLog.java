package com.zalvovan.channelconnect;

import com.zalvovan.core.LogImpl;
import com.zalvovan.pushnotification.impl.PushNotificationLog;

import java.util.HashMap;

/**
 * Platform logs of the channel-connect popup.
 */
public class ChannelConnectLog {
    private static final int LOG_ID = 301;
    private static final int SHOW_POPUP = 1;

    /** A popup was shown at the location (301/1), sent when it is dismissed. */
    public static void showPopup(String gameCode, int location) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("gameCode", gameCode);
        map.put("location", location);

        LogImpl.getInstance().sendPlatformLog(LOG_ID, SHOW_POPUP, map);
    }

    /** The kit's version log (6/1), the one every kit sends, sent when a new plug-in version first runs. */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        PushNotificationLog.INSTANCE.sendNewVersion(kitName, version, gameCode);
    }
}
