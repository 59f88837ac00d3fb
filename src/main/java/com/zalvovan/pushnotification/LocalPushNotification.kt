package com.zalvovan.pushnotification

import android.content.Context
import android.os.Build
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalvovan.Log
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationHelper
import com.zalvovan.pushnotification.local.NMLocalNotificationWorker
import com.zalvovan.util.Utils
import java.util.concurrent.TimeUnit

/**
 * 로컬 푸시 알림 관리를 위한 클래스
 */
object LocalPushNotification {
    private const val TAG = "LocalPushNotification"
    private const val KEY_LOCAL_NOTIFICATION_WORKER = "com.zalvovan.pushnotification.Worker"

    private var workerClass: Class<out ListenableWorker> = NMLocalNotificationWorker::class.java
    // The class set through setLocalNotificationWorker; it is used again when the meta-data names an
    // unusable class.
    private var setWorkerClass: Class<out ListenableWorker> = NMLocalNotificationWorker::class.java

    /**
     * 로컬 푸시 알림을 설정한다.
     *
     * @param context 콘텍스트 객체
     * @param seconds 지정한 초 단위로 로컬 알림 설정
     * @param groupID 알림 그룹 ID
     * @param payload 로컬 푸시 알림 정보
     * @return 알림 ID (실패 시 음수)
     */
    fun setLocalNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload): Int {
        Log.d(TAG, "setNotification - seconds: $seconds, groupID: $groupID, payload: $payload")

        // Negative return codes tell the caller which check failed: -1 seconds, -2 groupID, -4
        // empty message.
        if (seconds <= 0) {
            Log.d(TAG, "seconds must be greater than 0.")
            return -1
        }

        if (groupID < 0) {
            Log.d(TAG, "groupID must be equal to or greater than 0.")
            return -2
        }

        if (payload.message.isEmpty()) {
            Log.d(TAG, "payload.content is empty.")
            return -4
        }

        val notificationID = PushNotificationHelper.nextNotificationId(context)
        setNotification(context, seconds, groupID, payload, notificationID)

        Log.d(TAG, "setNotification - notificationID: $notificationID")
        return notificationID
    }

    /**
     * 로컬 푸시 알림을 취소한다.
     *
     * @param context 콘텍스트 객체
     * @param notificationID 알림 ID
     * @return 성공 실패 여부
     */
    fun cancelLocalNotification(context: Context, notificationID: Int): Boolean {
        Log.d(TAG, "cancelNotification - notificationID: $notificationID")

        // Non-positive IDs are rejected here, since setLocalNotification returns negative values
        // only for failures.
        if (notificationID <= 0) {
            Log.d(TAG, "notificationID must be greater than 0.")
            return false
        }

        WorkManager.getInstance(context)
            .cancelUniqueWork("NSP-Local-$notificationID")

        return true
    }

    /**
     * 모든 등록한 로컬 푸시 알림을 취소한다.
     *
     * @param context 콘텍스트 객체
     * @return 성공 실패 여부
     */
    fun cancelAllLocalNotifications(context: Context): Boolean {
        Log.d(TAG, "cancelAllNotification")

        WorkManager.getInstance(context)
            .cancelAllWorkByTag("NSP-Local-Notification")

        return true
    }

    /**
     * 앱이 포그라운드일 때 로컬 푸시 알림 표시 여부를 설정한다.
     *
     * @param context 콘텍스트 객체
     * @param enable 활성화 상태
     */
    fun setEnabledForegroundLocalNotification(context: Context, enable: Boolean) {
        Log.d(TAG, "setEnabledForegroundNotification - enable: $enable")

        PushNotificationDataManager(context)
            .enabledForegroundLocalNotification = enable
    }

    /**
     * 앱이 포그라운드일 때 로컬 푸시 알림 표시 여부를 반환한다.
     *
     * @param context 콘텍스트 객체
     * @return 포그라운드에서 로컬 푸시 알림 사용 여부
     */
    fun enabledForegroundLocalNotification(context: Context): Boolean {
        val enable = PushNotificationDataManager(context)
            .enabledForegroundLocalNotification

        Log.d(TAG, "enabledForegroundNotification - enable: $enable")
        return enable
    }

    fun setLocalNotificationWorker(workerClass: Class<out ListenableWorker>) {
        Log.d(TAG, "setNotificationWorker - workerClass: ${workerClass.name}")
        // This class takes effect only when the manifest meta-data gives no readable worker class.
        this.workerClass = workerClass
        setWorkerClass = workerClass
    }

    private fun setNotification(
        context: Context,
        seconds: Int,
        groupID: Int,
        payload: PushNotificationPayload,
        notificationID: Int
    ) {
        Utils.getMetaDataString(context, KEY_LOCAL_NOTIFICATION_WORKER)?.let {
            // A blank meta-data value falls through to scheduling with the current workerClass.
            if (it.isBlank()) {
                return@let
            }

            Log.d(TAG, "setNotification - customWorker: $it")
            try {
                // A meta-data worker class overrides any class set through
                // setLocalNotificationWorker and stays in workerClass for later calls.
                workerClass = Class.forName(it).asSubclass(ListenableWorker::class.java)
            } catch (e: ClassCastException) {
                e.printStackTrace()
                workerClass = setWorkerClass
                setNotificationWith(context, seconds, groupID, payload, notificationID)
                return
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                workerClass = setWorkerClass
                setNotificationWith(context, seconds, groupID, payload, notificationID)
                return
            }
        }

        setNotificationWith(context, seconds, groupID, payload, notificationID)
    }

    private fun setNotificationWith(
        context: Context,
        seconds: Int,
        groupID: Int,
        payload: PushNotificationPayload,
        notificationID: Int
    ) {
        // 로컬 알림 그룹 ID는 300000000부터 시작하는 구간을 사용한다.
        val localGroupID = PushNotificationPayload.LOCAL_GROUP_ID + groupID
        // N 미만에서는 그룹 ID를 알림 ID로 사용한다.
        val localNotificationID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationID
        } else {
            localGroupID
        }

        // N and above post each alert under its own notificationID; below N the alert ID is the
        // group ID, so a later alert in the same group takes the place of the earlier one.
        val workRequest = OneTimeWorkRequest.Builder(workerClass)
            .setInputData(payloadToWorkData(localNotificationID, localGroupID, payload))
            .setInitialDelay(seconds.toLong(), TimeUnit.SECONDS)
            .addTag("NSP-Local-Notification")
            .addTag("NSP-Local-Group-$groupID")
            .build()

        WorkManager.getInstance(context)
            .enqueueUniqueWork("NSP-Local-$notificationID", ExistingWorkPolicy.APPEND, workRequest)
    }

    private fun payloadToWorkData(localNotificationID: Int, localGroupID: Int, payload: PushNotificationPayload): Data {
        val dataBuilder = Data.Builder()
            .putInt("notificationID", localNotificationID)
            .putInt("groupID", localGroupID)
            .putString("groupKey", "NSP-Local-$localGroupID")
            .putString("title", payload.title)
            .putString("alert", payload.message)
            .putInt("type", payload.type)
            .putString("url", payload.executeUrl)
            .putString("fileUrl", payload.fileUrl)
            .putString("large-icon", payload.largeIconUrl)
            .putString("big-title", payload.bigTitle)
            .putString("big-alert", payload.bigMessage)

        payload.extras?.let { extra ->
            val extraData = extra.mapKeys {
                "extras_${it.key}"
            }
            val extraDataKeys = extraData.keys.toTypedArray()
            // The prefixed keys are listed under "extraKeys" so the worker can find them without
            // knowing their names in advance.
            dataBuilder.putStringArray("extraKeys", extraDataKeys)
            dataBuilder.putAll(extraData)
        }

        return dataBuilder.build()
    }
}
