/*
 * Registers again for remote notifications when the language key changes and push registration is
 * enabled. Any other key, null included, is ignored, and the registration result is discarded.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Log

internal object GameDetailsListener : (Context, String?, String?, String?) -> Unit {
    override fun invoke(context: Context, key: String?, oldValue: String?, newValue: String?) {
        when (key) {
            "language" -> {
                Log.v("PushNotification", "LANGUAGE CHANGED")

                if (PushNotification.checkRegisterPush(context)) {
                    PushNotification.registerForRemoteNotificationInternal(context) { /* NO-OP */ }
                }
            }
        }
    }
}
