/*
 * Handles the intents sent when a push notification is opened or dismissed. Each intent carries an
 * int under INTENT_TYPE, and the service branches on it. Both branches send a click or dismiss
 * event through PushNotificationLog. On open, the service also launches either a stored Intent or
 * the app's own launch Intent. The ActivityManager singleton gets the application context before
 * the intent is examined, so the context is set even when the intent is null.
 */
package com.zalvovan.pushnotification.impl

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.zalvovan.core.ActivityManager

class NotificationExecuteService : IntentService("NotificationExecuteService") {

    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "onHandleIntent $intent")

        val activityManager = ActivityManager.getInstance()
        activityManager.setApplicationContext(applicationContext)

        if (intent == null) {
            return
        }

        // -1 is the fallback when the extra is absent; it matches neither constant, so it lands in
        // the else branch.
        when (intent.getIntExtra(INTENT_TYPE, -1)) {
            INTENT_TYPE_OPEN -> {
                Log.d(TAG, "INTENT_TYPE_OPEN")

                // Without an extras bundle nothing is logged or launched, even for an open
                // request.
                intent.extras?.run {
                    sendClickLog(this)

                    val executeIntent = intent.getParcelableExtra<Intent>("executeIntent")
                    if (executeIntent != null) {
                        startActivity(executeIntent)
                    } else {
                        // Without an executeIntent extra the app's own launcher entry is started;
                        // if the package has none, nothing opens.
                        packageManager.getLaunchIntentForPackage(packageName)?.also {
                            startActivity(it)
                        }
                    }
                }
            }
            INTENT_TYPE_DISMISS -> {
                Log.d(TAG, "INTENT_TYPE_DISMISS")
                intent.extras?.run {
                    sendDismissLog(this)
                }
            }
            else -> Log.d(TAG, "INTENT_TYPE_UNKNOWN")
        }
    }

    private fun sendClickLog(extras: Bundle) {
        val gameCode = extras.getString("gameCode", null)
        // Both log helpers do nothing without a gameCode. pushId falls back to "0", and abTest
        // stays null unless its key is present, so a missing value is never sent as 0.
        gameCode?.run {

            val pushId = extras.getString("pushId", "0")
            var abTest: Int? = null
            if (extras.containsKey("abTest")) {
                abTest = extras.getInt("abTest")
            }
            PushNotificationLog.clickNotification(this, pushId, abTest)
        }
    }

    private fun sendDismissLog(extras: Bundle) {
        val gameCode = extras.getString("gameCode", null)
        gameCode?.run {
            val pushId = extras.getString("pushId", "0")
            var abTest: Int? = null
            if (extras.containsKey("abTest")) {
                abTest = extras.getInt("abTest")
            }
            PushNotificationLog.dismissNotification(this, pushId, abTest)
        }

    }

    companion object {
        const val TAG: String = "IntentService"
        const val INTENT_TYPE = "type"
        const val INTENT_TYPE_OPEN = 1
        const val INTENT_TYPE_DISMISS = 2

    }
}
