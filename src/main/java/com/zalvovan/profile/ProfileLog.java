/*
 * Forwards the profile kit's new-version log to the push notification module's logger, passing kit
 * name, version and game code unchanged.
 */
package com.zalvovan.profile;

import com.zalvovan.pushnotification.impl.PushNotificationLog;

/**
 * Platform logs of the profile kit.
 */
public class ProfileLog {
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        PushNotificationLog.INSTANCE.sendNewVersion(kitName, version, gameCode);
    }
}
