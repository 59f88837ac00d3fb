/*
 * Builds the parts of a push notification without posting it. These are a rolling notification id,
 * one default channel on Android O and later, a style chosen by payload type, a per-message
 * builder and a group-summary builder that shares the payload's group key. Titles and messages go
 * through HTML parsing, so payload text can carry markup. Both builders target the default channel
 * id, so on O and later createDefaultChannel must run before anything built here is posted.
 */
package com.zalvovan.pushnotification.impl

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat

import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.util.Utils

object PushNotificationHelper {
    private const val TAG = "PushNotificationHelper"

    /**
     * Ids wrap back to 1 once the stored counter reaches this value.
     */
    private const val NOTIFICATION_ID_LIMIT = 200_000_000
    private const val NOTIFICATION_DEFAULT_CHANNEL_ID = "default"
    private const val NOTIFICATION_DEFAULT_CHANNEL_NAME = "Default channel"
    private const val NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION = "this is default channel."

    /**
     * Returns the stored id and stores the one after it. Example: stored 5 returns 5 and stores 6.
     * Stored 200_000_000 returns 1 and stores 2, so the limit itself is never handed out.
     */
    fun nextNotificationId(context: Context): Int {
        val pm = PushNotificationDataManager(context)
        var nid = pm.getNotificationID()

        if (nid >= NOTIFICATION_ID_LIMIT) {
            nid = 1
            pm.setNextNotificationID(2)
        } else {
            pm.setNextNotificationID(nid+1)
        }

        return nid
    }

    /**
     * Returns null below O, where channels do not exist, or when the system service is not a
     * NotificationManager; otherwise true unless the default channel's importance is
     * IMPORTANCE_NONE.
     */
    fun areDefaultChannelEnabled(context: Context) : Boolean? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(Context.NOTIFICATION_SERVICE).apply {
                if (this is NotificationManager) {
                    return this.getNotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID).importance != NotificationManager.IMPORTANCE_NONE
                }
            }
            return null
        }
        return null
    }

    /**
     * Does nothing below O. Creating a channel whose id already exists updates only its name and
     * description, so repeated calls keep any settings the user changed.
     */
    fun createDefaultChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID,
                    NOTIFICATION_DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)

            // Configure the notification channel.
            mChannel.apply {
                description = NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION
                // Private visibility shows the notification on a secure lock screen with its
                // content hidden.
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                lightColor = Color.GREEN
                enableLights(true)
                enableVibration(true)
            }
            context.getSystemService(Context.NOTIFICATION_SERVICE).apply {
                if (this is NotificationManager) {
                    createNotificationChannel(mChannel)
                }
            }
        }
    }

    fun makeNotificationStyle(payload: PushNotificationPayload): NotificationCompat.Style {
        // Image and animation payloads get a picture style whose title and summary come from title
        // and message. Expanded payloads use bigTitle and bigMessage. Any other type shows the
        // full message as big text.
        return when (payload.type) {
            PushNotificationPayload.TYPE_IMAGE -> {
                val bigStyle = NotificationCompat.BigPictureStyle()
                // Without a bitmap no picture is set, and the expanded view shows only the title
                // and summary.
                payload.imageBitmap?.also {
                    Log.d(TAG, "imageBitmap")
                    bigStyle.bigPicture(it)
                }
                // Null clears the large icon in the expanded view, leaving the big picture as the
                // only image.
                bigStyle.bigLargeIcon(null)
                bigStyle.setBigContentTitle(fromHtml(payload.title))
                bigStyle.setSummaryText(fromHtml(payload.message))
                bigStyle
            }
            PushNotificationPayload.TYPE_EXPANDED -> {
                // The type argument picks Kotlin's apply, not Style's member apply(builder accessor).
                NotificationCompat.BigTextStyle().apply<NotificationCompat.BigTextStyle> {
                    bigText(fromHtml(payload.bigMessage))
                    setBigContentTitle(fromHtml(payload.bigTitle))
                }
            }
            PushNotificationPayload.TYPE_ANIMATION -> {
                val bigStyle = NotificationCompat.BigPictureStyle()
                payload.imageBitmap?.also { bigStyle.bigPicture(it) }
                bigStyle.bigLargeIcon(null)
                bigStyle.setBigContentTitle(fromHtml(payload.title))
                bigStyle.setSummaryText(fromHtml(payload.message))
                bigStyle
            }
            else -> {
                NotificationCompat.BigTextStyle().apply<NotificationCompat.BigTextStyle> {
                    bigText(fromHtml(payload.message))
                    setBigContentTitle(fromHtml(payload.title))
                }
            }
        }
    }

    /**
     * A null style leaves the plain collapsed layout; otherwise the style decides what the
     * expanded view shows.
     */
    fun makeNotification(context: Context, style: NotificationCompat.Style?,
                         payload: PushNotificationPayload): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setContentTitle(fromHtml(payload.title))
                .setContentText(fromHtml(payload.message))
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .apply {

                    // Grouping is applied only from N on. GROUP_ALERT_CHILDREN keeps the summary
                    // from makeGroupNotification silent, so only the individual notifications
                    // alert.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        setGroup(payload.groupKey)
                            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    }
                    payload.largeIconBitmap?.also {
                        setLargeIcon(it)
                    }
                    style?.run {
                        setStyle(this)
                    }
                }
    }

    /**
     * The summary has empty text and reuses the payload's group key; setGroupSummary makes the
     * system bundle the children with that key under it.
     */
    fun makeGroupNotification(context: Context, payload: PushNotificationPayload): NotificationCompat.Builder {
            return NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(payload.groupKey)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
    }

    @DrawableRes
    private fun getSmallIconResourceId(context: Context): Int {
        // A result of 0 is treated as no "push_icon" drawable, and the app icon is used instead.
        return Utils.getDrawableId(context, "push_icon").let { smallIconId ->
            if (smallIconId == 0) {
                context.applicationInfo.icon
            } else {
                smallIconId
            }
        }
    }

    /**
     * FROM_HTML_MODE_LEGACY separates block elements the same way the pre-N parser does, so both
     * branches give matching text.
     */
    private fun fromHtml(source: String?): Spanned {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            return Html.fromHtml(source)
        }
    }
}
