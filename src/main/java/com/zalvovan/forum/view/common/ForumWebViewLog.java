/*
 * Passes forum logs on: a new-version report goes to PushNotificationLog's shared instance, and
 * any other log goes to LogImpl's platform log with the caller's ID, detail and description.
 */
package com.zalvovan.forum.view.common;

import com.zalvovan.core.LogImpl;
import com.zalvovan.pushnotification.impl.PushNotificationLog;

import java.util.Map;

/**
 * The forum's platform logs.
 */
public class ForumWebViewLog {
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        PushNotificationLog.INSTANCE.sendNewVersion(kitName, version, gameCode);
    }

    public static void sendLog(int logId, int logDetailId, Map<String, Object> desc) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, desc);
    }
}
