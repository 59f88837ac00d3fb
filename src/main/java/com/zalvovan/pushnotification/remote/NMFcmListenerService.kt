package com.zalvovan.pushnotification.remote

import android.content.Intent

import com.google.firebase.messaging.RemoteMessage

/**
 * Default Fcm Listener Service
 */
open class NMFcmListenerService : AbstractFcmListenerService() {

    /**
     * With pushId absent, this default shows the push the same way as a notice. A subclass can
     * override it for custom in-game handling.
     */
    override fun inGameNotification(message: RemoteMessage) {
        //This function is called when a push without pushId is received.
        //By default it is shown as a notice notification.

        noticeNotification(message)
    }

    /**
     * A getting intent when click notification
     * * @param message is received message.
     * @return Intent
     */
    override fun getIntent(message: RemoteMessage): Intent? {
        // get Default intent.
        val intent = packageManager.getLaunchIntentForPackage(
            packageName
        )

        // Null when the package has no launch activity. The caller then falls back to the notice
        // intent.
        intent?.run {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        return intent
    }
}
