/*
 * Runs as a WorkManager job that turns the job's input data into a PushNotificationPayload and
 * hands it to a subclass to post. doWork first sets up the default channel. It returns success
 * without posting when this process is in the foreground and the stored setting disables
 * foreground local notifications. Otherwise it fills the payload from fixed input keys, decoding
 * any image and large-icon files at reduced size through loadBitmap and calculateInSampleSize, and
 * gathers the listed extras. Subclasses supply localNotification, which receives the filled
 * payload, and getIntent for the tap action.
 */
package com.zalvovan.pushnotification.local

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Process
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationHelper

/**
 * An abstract class for performing local notification work in an application.
 *
 * @param context an `Context` object
 * @param workerParams a [WorkerParameters] object
 */
abstract class AbstractLocalNotificationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {

        // The channel is set up before the foreground check, so it is created even on runs that
        // end up posting nothing.
        PushNotificationHelper.createDefaultChannel(applicationContext)

        val isForeground = isForeground(applicationContext)
        val enabledForegroundLocalNotification = PushNotificationDataManager(applicationContext).enabledForegroundLocalNotification
        // Skipping still reports success, so WorkManager treats the job as finished and does not
        // retry it.
        if (isForeground && !enabledForegroundLocalNotification) {
            Log.d(TAG, "Foreground Local Notification Disabled")
            return Result.success()
        }

        val payload = PushNotificationPayload()
        inputData.also {
            payload.notificationID = it.getInt("notificationID", 0)

            payload.groupID = inputData.getInt("groupID", PushNotificationPayload.LOCAL_GROUP_ID)
            payload.groupKey = inputData.getString("groupKey") ?: "Local"

            // A missing title and a blank title both fall back to the app's label from its
            // application info.
            payload.title = inputData.getString("title")?.let { title ->
                if (title.isBlank()) {
                    return@let applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()
                }
                return@let title
            } ?: applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()
            payload.message = inputData.getString("alert") ?: ""
            payload.type = inputData.getInt("type", PushNotificationPayload.TYPE_DEFAULT)
            payload.executeUrl = inputData.getString("url") ?: ""

            // Only the image, animation and expanded types read extra input keys; every other type
            // keeps the payload's defaults for these fields.
            when (payload.type) {
                // image notification types
                PushNotificationPayload.TYPE_IMAGE, PushNotificationPayload.TYPE_ANIMATION -> {
                    payload.fileUrl = inputData.getString("fileUrl") ?: ""
                    if (payload.fileUrl.isNotBlank()) {
                        // The file is sampled down by powers of two toward about 1000 by 400
                        // pixels. A file that cannot be decoded leaves imageBitmap null.
                        payload.imageBitmap = loadBitmap(payload.fileUrl, 1000, 400)
                    }
                }
                // big text notification type
                PushNotificationPayload.TYPE_EXPANDED -> {
                    // A missing or blank big title or big message falls back to the title or
                    // message already resolved above.
                    payload.bigTitle = inputData.getString("big-title")?.let { bigTitle ->
                        if (bigTitle.isBlank()) {
                            return@let payload.title
                        }
                        return@let bigTitle
                    } ?: payload.title
                    payload.bigMessage = inputData.getString("big-alert")?.let { bigMsg ->
                        if (bigMsg.isBlank()) {
                            return@let payload.message
                        }
                        return@let bigMsg
                    } ?: payload.message
                }
            }

            payload.largeIconUrl = it.getString("large-icon") ?: ""
            if (payload.largeIconUrl.isNotBlank()) {
                payload.largeIconBitmap = loadBitmap(payload.largeIconUrl, 256, 256)
            }

            // extraKeys names which input entries are extras. Each value is stored under its key
            // with every occurrence of "extras_" removed, so "extras_id" becomes "id". Listed keys
            // that have no value in the input data are skipped.
            it.getStringArray("extraKeys")?.let { keys ->
                val data = it.keyValueMap
                val extras = HashMap<String, Any>()
                for (key in keys) {
                    val trimKey = key.replace("extras_", "")
                    val value = data[key]
                    if (value != null) {
                        extras[trimKey] = value
                    }
                }
                payload.extras = extras
            }
        }
        Log.d(TAG, "doWork - PayLoad: $payload")

        localNotification(payload)

        return Result.success()
    }

    /**
     * Returns true only when this process's pid is found in the running-process list with
     * foreground importance. A null list or no matching pid gives false.
     */
    private fun isForeground(context: Context): Boolean {
        val pid = Process.myPid()
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses?.let { processInfos ->
            processInfos.firstOrNull {
                it.pid == pid
            }?.let {
                return it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }
        return false
    }

    /** Local notification. */
    abstract fun localNotification(payload: PushNotificationPayload)
    /** Gets the intent used for the notification's pending intent. */
    abstract fun getIntent(payload: PushNotificationPayload): Intent?

    private fun loadBitmap(imagePath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        // Decodes in two passes. The first pass, with inJustDecodeBounds set, reads only the image
        // size into options. That size sets the sample size for the second pass, which does the
        // real decode.
        Log.d(TAG, "loadBitmap - imagePath: $imagePath")
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false

        return BitmapFactory.decodeFile(imagePath, options)
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still reach the
     * requested size. Example: a 4000 by 1600 image with a 1000 by 400 request has halves of 2000
     * and 800. The check passes at 1 and at 2 (1000 and 400), so the size grows to 4; it then
     * fails (500 and 200), so 4 is returned and the decoded bitmap is 1000 by 400. An image no
     * larger than requested gets 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight &&
                halfWidth / inSampleSize >= reqWidth
            ) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    companion object {
        /** Log tag */
        private const val TAG = "LocalNotificationWorker"
    }
}
