/*
 * Posts a local notification from the payload built by the base worker, attaching a tap action
 * when getIntent returns one, and on Android N and later also posts a group summary. getIntent
 * opens the app's launch activity when the payload has no URL and a view intent for the URL
 * otherwise. In both cases it copies the payload extras into the intent through getExtrasBundle,
 * which maps each value to the matching typed Bundle entry.
 */
package com.zalvovan.pushnotification.local

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkerParameters

import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationHelper

/**
 * The class NMLocalNotificationWorker.
 *
 * @param context a `Context` object.
 * @param workerParams a [WorkerParameters] object.
 */
open class NMLocalNotificationWorker(context: Context, workerParams: WorkerParameters) : AbstractLocalNotificationWorker(context, workerParams) {

    override fun localNotification(payload: PushNotificationPayload) {
        Log.d(TAG, "localNotification - payload: $payload")
        val notificationStyle = PushNotificationHelper.makeNotificationStyle(payload)
        val notification = PushNotificationHelper.makeNotification(applicationContext, notificationStyle, payload)

        // The notification ID doubles as the PendingIntent request code, so each ID gets its own
        // pending intent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
        // ID. A null intent leaves the notification with no tap action.
        getIntent(payload)?.let { intent ->
            notification.setContentIntent(PendingIntent.getActivity(applicationContext, payload.notificationID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT))
        }

        Log.d(TAG, "localNotification - notify")
        NotificationManagerCompat.from(applicationContext).notify(payload.notificationID, notification.build())

        // create group
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "localNotification - notify group")
            val groupNotification = PushNotificationHelper.makeGroupNotification(applicationContext, payload)
            // The summary is posted under groupID as its notification ID, so each later
            // notification in the same group updates that one summary rather than adding another.
            NotificationManagerCompat.from(applicationContext).notify(payload.groupID, groupNotification.build())
        }
    }

    /** Gets the intent used for the notification's pending intent. */
    override fun getIntent(payload: PushNotificationPayload): Intent? {
        val intent = if (payload.executeUrl.isBlank()) {
            // getLaunchIntentForPackage returns null when the app has no launcher activity, which
            // makes the result null.
            applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)?.let {
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                payload.extras?.let { extras ->
                    it.putExtras(getExtrasBundle(extras))
                }
                it
            }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(payload.executeUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                payload.extras?.let { extras ->
                    putExtras(getExtrasBundle(extras))
                }
                // This return exits getIntent itself with null when no activity can handle the
                // URL, so no tap action is attached.
                if (resolveActivity(applicationContext.packageManager) == null) {
                    return null
                }
            }
        }
        return intent
    }

    private fun getExtrasBundle(extras: Map<String, Any>): Bundle {
        val bundle = Bundle()

        // Branch order matters: String and the boxed number and Boolean types are also
        // Serializable, so they must be matched first to get typed entries. Values of any
        // unmatched type are stored as their toString text.
        extras.forEach { entry ->
            when (entry.value) {
                is String -> {
                    bundle.putString(entry.key, entry.value as String)
                }
                is Int -> {
                    bundle.putInt(entry.key, entry.value as Int)
                }
                is Long -> {
                    bundle.putLong(entry.key, entry.value as Long)
                }
                is Float -> {
                    bundle.putFloat(entry.key, entry.value as Float)
                }
                is Double -> {
                    bundle.putDouble(entry.key, entry.value as Double)
                }
                is Boolean -> {
                    bundle.putBoolean(entry.key, entry.value as Boolean)
                }
                is Parcelable -> {
                    bundle.putParcelable(entry.key, entry.value as Parcelable)
                }
                is Serializable -> {
                    bundle.putSerializable(entry.key, entry.value as Serializable)
                }
                else -> {
                    bundle.putString(entry.key, entry.value.toString())
                }
            }
        }

        return bundle
    }

    companion object {
        const val TAG = "NMLocalNotificationWorker"
    }
}
