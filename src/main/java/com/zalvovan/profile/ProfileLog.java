package com.zalvovan.profile;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform logs of the profile kit.
 */
public class ProfileLog {
    private static final int SDK_VERSION = 6;
    private static final int LOG_DETAIL_ID = 1;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("kitName", kitName);
        map.put("version", version);
        map.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_DETAIL_ID, map);
    }
}
