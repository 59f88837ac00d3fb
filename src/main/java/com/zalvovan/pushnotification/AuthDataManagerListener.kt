/*
 * Reacts to changed auth data keys by registering again for remote notifications when push
 * registration is enabled. A gameToken change takes priority, and worldID is only checked when
 * gameToken is not among the changed keys. Both branches need the application context from
 * ActivityManager and stop silently if it is null.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.impl.PushNotificationLog

internal object AuthDataManagerListener : (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit {
    override fun invoke(keys: Set<String>, changedMap: Map<String, Any?>, previousMap: Map<String, Any?>) {
        if (keys.contains("gameToken")) {
            Log.v("PushNotification", "GAME_TOKEN Changed")

            val activity = ActivityManager.getInstance()
            val context = activity.applicationContext ?: return

            // Version logging runs before registration and only when a game code is configured.
            if (PushNotification.isNewVersion(context)) {
                ConfigurationImpl.getInstance().gameCode?.let { gameCode ->
                    PushNotificationLog.sendNewVersion("PushNotification", "1.1.0.4501.7", gameCode)
                }
            }

            if (PushNotification.checkRegisterPush(context)) {
                PushNotification.registerForRemoteNotificationInternal(context) { /* NO-OP */ }
            }
        } else if (keys.contains("worldID")) {
            Log.v("PushNotification", "WORLD_ID Changed")

            val activity = ActivityManager.getInstance()
            val context = activity.applicationContext ?: return

            if (PushNotification.checkRegisterPush(context)) {
                val newWorldID = changedMap["worldID"] as? String
                // A null or non-String new value counts as removal. Registration then passes "D"
                // and the previous world ID instead of the default arguments, and nothing is sent
                // if that ID is also missing.
                if (newWorldID == null) {
                    Log.v("PushNotification", "WORLD REMOVED")

                    val oldWorldId = previousMap["worldID"] as? String
                    if (oldWorldId != null) {
                        PushNotification.registerForRemoteNotificationInternal(context, "D", oldWorldId) { /* NO-OP */ }
                    }
                } else {
                    Log.v("PushNotification", "WORLD CHANGED")

                    PushNotification.registerForRemoteNotificationInternal(context) { /* NO-OP */ }
                }
            }
        }
    }
}
