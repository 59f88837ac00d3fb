package com.zalvovan.forum.view.common;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The forum's platform logs.
 */
public class ForumWebViewLog {
    private static final int SDK_VERSION = 6;
    private static final int LOG_DETAIL_ID = 1;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("kitName", kitName);
        map.put("version", version);
        map.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_DETAIL_ID, map);
    }

    public static void sendLog(int logId, int logDetailId, Map<String, Object> desc) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, desc);
    }
}
