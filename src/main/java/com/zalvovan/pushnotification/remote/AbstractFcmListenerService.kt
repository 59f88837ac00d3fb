package com.zalvovan.pushnotification.remote

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.NotificationExecuteService
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationHelper
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.util.Utils

import java.io.IOException
import java.net.URL
import java.net.URLDecoder

import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * A abstract class for the firebase cloud messaging service
 */
abstract class AbstractFcmListenerService : FirebaseMessagingService() {

    companion object {
        // for push notification log (filter keyword)
        private const val TAG = "RichNotification"
    }

    // interface

    /**
     * Handles a received push that has no pushId (in-game push).
     * @param message is received message.
     */
    abstract fun inGameNotification(message: RemoteMessage)

    /**
     * Returns the intent executed when an in-game push notification is clicked.
     * If null is returned, the notice notification intent is used instead.
     * @param message is received message.
     */
    abstract fun getIntent(message: RemoteMessage): Intent?

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        val activityManager = ActivityManager.getInstance()
        activityManager.setApplicationContext(applicationContext)

        if (remoteMessage != null) {
            Log.d(TAG, "Data: " + remoteMessage.data)

            // create notification channel
            PushNotificationHelper.createDefaultChannel(applicationContext)

            // Logs are generated based on the gameCode key.
            // If there is no gameCode key, the message is not handled.
            val gameCode = getGameCode() ?: return

            // Parsed once here and shared by the receive, disable and foreground logs, so all
            // three report the same pushId and abTest.
            val data = parseLogData(remoteMessage)

            // Send received log when receive push
            sendReceiveLog(gameCode, data)
            // Sent on every push, whether or not a notification is shown afterward. It logs only
            // when the OS or the default channel blocks notifications.
            sendDisableLog(applicationContext, gameCode, data)
            // Foreground pushes pass through the user's in-app toggles. Background pushes skip
            // them and are always handled.
            if (isForeground(applicationContext)) {

                // If the app is in the foreground, the foreground log is sent.
                sendForegroundLog(gameCode, data)

                // To determine whether to send the foreground push notification.
                val manager = PushNotificationDataManager(applicationContext)
                val extra = remoteMessage.data

                // for In Game Pushes
                if (isInGamePush(extra)) {
                    // if disable inGame push
                    if (!manager.enabledForegroundGameNotification) {
                        Log.d(TAG, "enabledForegroundGameNotification(false)")
                    } else {
                        inGameNotification(remoteMessage)
                    }

                    // for Notice Push notification
                } else {
                    // if disable Notice push
                    if (!manager.enabledForegroundNoticeNotification) {
                        Log.d(TAG, "enabledForegroundNoticeNotification(false)")
                    } else {
                        noticeNotification(remoteMessage)
                    }
                }
            } else {
                // if app is background
                if (isInGamePush(extra = remoteMessage.data)) {
                    inGameNotification(remoteMessage)
                } else {
                    noticeNotification(remoteMessage)
                }
            }
        }
    }

    /**
     * Check the foreground of the current running process.
     * * @param context is application context
     * @return true app is foreground, false app is background
     */
    private fun isForeground(context: Context): Boolean {
        // Stays false when the process list is null or this pid is not found, so the push is
        // treated as background.
        var result = false
        val pid = android.os.Process.myPid()
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val processes = manager.runningAppProcesses
        if (processes != null) {
            for (process in processes) {
                if (process.pid == pid) {
                    result =
                        process.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    break
                }
            }
        }
        return result
    }

    /**
     * The "receive" log is sent.
     * * @param gameCode is game code
     * @param message is pair of pushId/abTest
     */
    private fun sendReceiveLog(gameCode: String, message: Pair<String, Int?>) {
        PushNotificationLog.receivePush(gameCode, message.first, message.second)
    }

    /**
     * The "foreground" log is sent.
     * * @param gameCode is game code
     * @param message is pair of pushId/abTest
     */
    private fun sendForegroundLog(gameCode: String, message: Pair<String, Int?>) {
        PushNotificationLog.foreground(gameCode, message.first, message.second)
    }

    /**
     * If notifications or the default notification channel are turned off, the "disable" log is sent.
     * * @param gameCode is game code
     * @param message is pair of pushId/abTest
     */
    private fun sendDisableLog(context: Context, gameCode: String, message: Pair<String, Int?>) {
        val enable = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val channelEnable = PushNotificationHelper.areDefaultChannelEnabled(context)
        if (!enable) {
            PushNotificationLog.disable(gameCode, message.first, message.second)
        } else if (channelEnable != null) {
            if (!channelEnable) {
                PushNotificationLog.disable(gameCode, message.first, message.second)
            }
        }
    }

    /**
     * Create a notification. (OS >= API 24 / Nougat, Create a group notification.)
     * @param message is received remote message
     */
    protected fun noticeNotification(message: RemoteMessage) {
        val alert = message.data["alert"]

        //If there is no message, the notification is not generated.
        if (alert.isNullOrEmpty()) {
            return
        }
        val payload = PushNotificationPayload()

        val title = message.data["title"]

        // Without a title, the application label is used. A title that fails URL decoding is kept
        // as it arrived.
        title?.run {
            payload.title = decodeString(this)
        } ?: kotlin.run {
            payload.title = applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()
        }

        payload.message = decodeString(alert)

        val largeIcon = message.data["large-icon"]

        largeIcon?.run {
            payload.largeIconUrl = this
        }

        val contentData = message.data["content-data"]

        contentData?.let {
            try {
                val contentDataJson = JSONObject(it)

                val pushType =
                    contentDataJson.optInt("type", PushNotificationPayload.TYPE_DEFAULT)

                // Types 1 and 2 carry an image URL, and type 10 carries big text. Types 0 and 3,
                // and any unlisted type, leave payload.type at its default.
                when (pushType) {
                    PushNotificationPayload.TYPE_DEFAULT -> {
                        // nothing
                    }

                    PushNotificationPayload.TYPE_IMAGE -> {
                        payload.type = pushType

                        val url =
                            contentDataJson.optString("url", "")

                        payload.fileUrl = url
                    }

                    PushNotificationPayload.TYPE_ANIMATION -> {
                        payload.type = pushType

                        val url =
                            contentDataJson.optString("url", "")

                        payload.fileUrl = url
                    }

                    PushNotificationPayload.TYPE_MOVIE -> {
                        // nothing
                    }

                    PushNotificationPayload.TYPE_EXPANDED -> {
                        payload.type = pushType

                        val bigTitle =
                            contentDataJson.optString("big-title", "")

                        // Empty big-title and big-alert fall back to the already decoded title and
                        // message. The big fields themselves are not decoded.
                        if (!TextUtils.isEmpty(bigTitle)) {
                            payload.bigTitle = bigTitle
                        } else {
                            payload.bigTitle = payload.title
                        }

                        val bigAlert =
                            contentDataJson.optString("big-alert", "")

                        if (!TextUtils.isEmpty(bigAlert)) {
                            payload.bigMessage = bigAlert
                        } else {
                            payload.bigMessage = payload.message
                        }
                    }
                }

                val executeData =
                    contentDataJson.optJSONObject("execute-data")

                executeData?.run {
                    payload.executeUrl =
                        this.optString("url", "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The notification is built only after both downloads finish, so the bitmaps are already
        // in the payload. A failed download leaves that bitmap unset but still shows the
        // notification.
        this.downloadImages(payload) {
            val notificationId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    PushNotificationHelper.nextNotificationId(applicationContext)
                } else {
                    0
                }

            this.showNotification(notificationId, payload, message)
        }
    }

    /**
     * A function of getting both push Id and AB test
     * Set push Id / AB test retrieved from push as pair
     * * @param message is received remote message
     * @return pair of pushId/abTest
     */
    private fun parseLogData(message: RemoteMessage): Pair<String, Int?> {
        // A missing pushId is logged as "0". A non-numeric abTest becomes null and is left out of
        // the log extras.
        val pushId = message.data["pushId"] ?: "0"
        val abTest = message.data["abTest"]?.toIntOrNull()

        return pushId to abTest
    }

    /**
     * Create a notification click action intent.
     * @param context is application context
     * @param orderNo is unique no
     * @param message is received remote message
     * @param pushId is unique push id
     * @return pendingIntent is pending intent
     */
    open fun getNotificationOpenIntent(
        context: Context,
        orderNo: Int,
        message: RemoteMessage,
        gameCode: String?,
        pushId: String,
        abTest: Int?
    ): PendingIntent {
        val notificationExecuteIntent = getExecuteIntent(message)
        val intent = Intent(this, NotificationExecuteService::class.java)
        intent.putExtra(NotificationExecuteService.INTENT_TYPE, NotificationExecuteService.INTENT_TYPE_OPEN)
        gameCode?.run {
            intent.putExtra("gameCode", gameCode)
        }
        intent.putExtra("pushId", pushId)
        abTest?.run {
            intent.putExtra("abTest", this)
        }
        notificationExecuteIntent?.run {
            intent.putExtra("executeIntent", notificationExecuteIntent)
        }

        // FLAG_UPDATE_CURRENT lets a matching earlier PendingIntent take these new extras instead
        // of keeping stale ones.
        return PendingIntent.getService(context, orderNo, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Create a notification dismiss action intent.
     * @param context is application context
     * @param orderNo is unique no
     * @param pushId is unique push id
     * @return pendingIntent is pending intent
     */
    open fun getNotificationDismissIntent(
        context: Context,
        orderNo: Int,
        gameCode: String?,
        pushId: String,
        abTest: Int?
    ): PendingIntent {
        val intent = Intent(context, NotificationExecuteService::class.java)
        intent.putExtra(NotificationExecuteService.INTENT_TYPE, NotificationExecuteService.INTENT_TYPE_DISMISS)
        gameCode?.run {
            intent.putExtra("gameCode", gameCode)
        }
        intent.putExtra("pushId", pushId)

        abTest?.run {
            intent.putExtra("abTest", this)
        }

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code before
        // this one is created.
        return PendingIntent.getService(context, orderNo, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * Create a notification.
     * @param notificationId is unique no
     * @param message is received remote message
     */
    private fun showNotification(
        notificationId: Int,
        payload: PushNotificationPayload,
        message: RemoteMessage
    ) {
        val style = PushNotificationHelper.makeNotificationStyle(payload)

        val notificationBuilder =
            PushNotificationHelper.makeNotification(applicationContext, style, payload)

        val gameCode = getGameCode()
        val data = parseLogData(message)
        // Keeps the request code within Int range; the current time modulo 100000000 is always
        // below 100000000, so the value fits in an Int. For example, a time of 1234567890123 gives
        // 67890123.
        val orderNo = (Utils.getCurrentTimeMillis() % 100000000).toInt()

        notificationBuilder.setContentIntent(
            getNotificationOpenIntent(
                applicationContext,
                orderNo,
                message,
                gameCode,
                data.first,
                data.second
            )
        )

        // Uses orderNo - 1 so the dismiss PendingIntent gets a different request code from the
        // open intent. Both target the same service, so sharing a code would let one overwrite the
        // other.
        notificationBuilder.setDeleteIntent(
            getNotificationDismissIntent(
                applicationContext,
                (orderNo - 1),
                gameCode,
                data.first,
                data.second
            )
        )

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(notificationId, notificationBuilder.build())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val summaryBuilder =
                PushNotificationHelper.makeGroupNotification(applicationContext, payload)

            // The group summary always uses the fixed id 200000000. orderNo and the per-message
            // ids stay below it, so each new push replaces the one summary instead of adding
            // another.
            notificationManager.notify(PushNotificationPayload.DEFAULT_GROUP_ID, summaryBuilder.build())
        }
    }

    private fun getExecuteIntent(message: RemoteMessage): Intent? {
        //Intent setting
        var intent: Intent?

        if (isInGamePush(extra = message.data)) {
            // When the subclass returns null, an in-game push falls back to the same execute-url
            // or launch intent as a notice push.
            intent = getIntent(message)
            if (intent == null) {
                intent = getNoticeNotificationIntent(message)
            }
        } else {
            intent = getNoticeNotificationIntent(message)
        }
        return intent
    }

    /**
     * Opens the execute url if present, otherwise launches the app.
     */
    private fun getNoticeNotificationIntent(message: RemoteMessage): Intent? {
        val url = getUrl(message)

        val intent: Intent?

        if (TextUtils.isEmpty(url)) {
            // May be null if the package has no launcher activity, in which case no executeIntent
            // extra is added.
            intent = packageManager.getLaunchIntentForPackage(packageName)
            intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        } else {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        return intent
    }

    /**
     * A function that gets the data field.
     * * @param message is received remote message
     * @return data field
     */
    private fun getUrl(message: RemoteMessage): String {
        val contentData = message.data["content-data"]
        var url = ""

        contentData?.let {
            // A missing execute-data object or invalid JSON gives an empty url, which leads to the
            // app's launch intent.
            url = try {
                JSONObject(it).getJSONObject(
                    "execute-data"
                ).optString("url", "")
            } catch (e: JSONException) {
                ""
            }
        }
        return url
    }

    /**
     * Decodes a URL-encoded string; the original is returned if decoding fails.
     * @param message is received message
     * @return the string of decoded
     */
    private fun decodeString(message: String): String {
        return try {
            URLDecoder.decode(message, "UTF-8")
        } catch (e: Exception) {
            message
        }
    }

    /**
     * 메세지에 pushId가 존재 하는지 판단
     * Check if pushId exists in message
     * * @param extra is received data
     * @return true inGame notification, false notice notification
     */
    private fun isInGamePush(extra: Map<String, String>): Boolean {
        // A push with an empty or missing pushId counts as in-game. Notice pushes carry a pushId
        // that is used for logging.
        return TextUtils.isEmpty(extra["pushId"])
    }

    /**
     * Get gameCode from xml file.
     * @return gameCode
     */
    private fun getGameCodeFormXml(): String? {
        val resId =
            resources.getIdentifier("nmconfiguration", "xml", packageName).takeIf { it != 0 }
                ?: run {
                    Log.w(TAG, "nmconfiguration.xml file is not found.")
                    return null
                }
        val xpp = resources.getXml(resId)
        return try {
            var tagName = String()
            // Returns the text of the first element named gameCode, compared without regard to
            // case. Later matches are ignored.
            while (xpp.eventType != XmlPullParser.END_DOCUMENT) {
                when (xpp.eventType) {
                    XmlPullParser.START_TAG -> tagName = xpp.name
                    XmlPullParser.TEXT -> {
                        if (tagName.equals("gameCode", true)) {
                            return xpp.text
                        }
                    }
                }
                xpp.next()
            }
            null
        } catch (e: Exception) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.")
            e.printStackTrace()
            null
        } finally {
            xpp.close()
        }
    }

    /**
     * Get gameCode from application space or xml file
     * @return gameCode
     */
    private fun getGameCode(): String? {
        // The runtime configuration wins, and the XML resource is read only when it has no
        // gameCode.
        return ConfigurationImpl.getInstance().gameCode ?: getGameCodeFormXml()
    }

    /**
     * Download image by asynchronous
     * @param payload
     * @param listener
     */
    private fun downloadImages(payload: PushNotificationPayload, listener: () -> Unit) {
        val imageAsyncTask = object : LoadBitmapAsyncTask() {

            override fun onPostExecute(bitmap: Bitmap?) {
                super.onPostExecute(bitmap)

                bitmap?.run {
                    payload.imageBitmap = this
                }

                // The large icon is downloaded after the image.
                object : LoadBitmapAsyncTask() {

                    override fun onPostExecute(bitmap: Bitmap?) {
                        super.onPostExecute(bitmap)

                        bitmap?.run {
                            payload.largeIconBitmap = this
                        }

                        listener.invoke()
                    }
                }.execute(payload.largeIconUrl)
            }
        }

        imageAsyncTask.execute(payload.fileUrl)
    }

    /**
     * Save the new registration token
     * @param token : gcm token
     */
    override fun onNewToken(token: String?) {
        Log.v(TAG, "onNewToken $token")

        val pushNotificationDataManager =
            PushNotificationDataManager(applicationContext)

        pushNotificationDataManager.saveRegistrationId(token)
    }

    open class LoadBitmapAsyncTask : AsyncTask<String, Void, Bitmap>() {

        override fun doInBackground(vararg params: String?): Bitmap? {
            var downloadedBitmap: Bitmap? = null

            // A null or empty URL returns null without opening a connection, which covers pushes
            // with no image or no icon.
            if (TextUtils.isEmpty(params[0])) {
                return null
            }

            try {
                val url = URL(params[0])
                val connection = url.openConnection()

                connection.doInput = true
                // Each of the connect and read steps can take up to 15 seconds, so a slow host
                // delays the notification by up to about 30 seconds per image.
                connection.readTimeout = 15000
                connection.connectTimeout = 15000
                connection.connect()

                val inputStream = connection.getInputStream()

                downloadedBitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
            }

            return downloadedBitmap
        }
    }
}
