package com.zalvovan.uiview.gameguide;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;

/**
 * Platform logs of the game guide.
 */
public class GameGuideLog {
    private static final int SDK_VERSION = 6;
    private static final int LOG_DETAIL_ID = 1;

    /** The kit's version log (6/1), sent when a new plug-in version first runs. */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("kitName", kitName);
        map.put("version", version);
        map.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_DETAIL_ID, map);
    }
}
