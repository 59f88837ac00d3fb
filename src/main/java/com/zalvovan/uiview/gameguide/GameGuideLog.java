package com.zalvovan.uiview.gameguide;

import com.zalvovan.pushnotification.impl.PushNotificationLog;

/**
 * Platform logs of the game guide.
 */
public class GameGuideLog {
    /** The kit's version log (6/1), the one every kit sends, sent when a new plug-in version first runs. */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        PushNotificationLog.INSTANCE.sendNewVersion(kitName, version, gameCode);
    }
}
