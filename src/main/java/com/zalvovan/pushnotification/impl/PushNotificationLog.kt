/*
 * Sends push analytics events through the LogImpl singleton. Each event method builds a map from
 * fixed service codes, the game code and an event type, adds the push id and abTest value when
 * given, and sends the map with LOG_ID and LOG_DETAIL_ID. sendNewVersion instead sends its own
 * three fields, with SDK_VERSION as the first argument.
 */
package com.zalvovan.pushnotification.impl

import android.util.Log

import com.zalvovan.core.LogImpl

import java.util.HashMap

object PushNotificationLog {
    private const val tag = "PushNotificationLog"
    private const val SDK_VERSION = 6
    private const val LOG_ID = 401
    private const val LOG_DETAIL_ID = 1

    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        val map = HashMap<String, Any>()
        map["kitName"] = kitName
        map["version"] = version
        map["gameCode"] = gameCode

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_DETAIL_ID, map)
    }

    /**
     * A null instanceId or value leaves that key out instead of storing null. Example:
     * makeLogDesc("g", "CLICK", "0", null) gives GameCode, serviceGroupCode, serviceCode,
     * eventType and instanceId, but no value key.
     */
    private fun makeLogDesc(gameCode: String, eventType: String, instanceId: String? = null, value: Int? = null): HashMap<String, Any?> {
        val logDesc = HashMap<String, Any?>()
        logDesc["GameCode"] = gameCode
        logDesc["serviceGroupCode"] = "Push"
        logDesc["serviceCode"] = "PushKit"
        logDesc["eventType"] = eventType
        instanceId?.let { logDesc["instanceId"] = instanceId }
        value?.let { logDesc["value"] = value }
        return logDesc
    }

    /**
     * Only this event is sent without a push id or abTest value.
     */
    fun updatePush(gameCode: String) {
        val logDesc = makeLogDesc(gameCode, "UPDATE_DEVICE")
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    fun receivePush(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "receivePush")
        val logDesc = makeLogDesc(gameCode, "RECEIVED", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    fun clickNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "clickNotification")
        val logDesc = makeLogDesc(gameCode, "CLICK", pushId, abTest)

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }
    fun dismissNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "dismissNotification")
        val logDesc = makeLogDesc(gameCode, "DISMISS", pushId, abTest)

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    fun disable(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "disable")
        val logDesc = makeLogDesc(gameCode, "PUSH_OFF", pushId, abTest)

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }

    fun foreground(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "foreground")
        val logDesc = makeLogDesc(gameCode, "RECEIVED_RUN", pushId, abTest)

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, logDesc)
    }
}
