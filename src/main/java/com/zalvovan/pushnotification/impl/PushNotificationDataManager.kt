/*
 * Wraps three private SharedPreferences files that hold push settings, the registration id, a
 * version string and a notification id counter. Every setter writes with apply(), so the disk
 * write happens in the background while later reads in the process see the new value at once. Each
 * instance opens the files from the Context it is given. PushNotificationHelper creates a new
 * instance on each call when it advances the counter.
 */
package com.zalvovan.pushnotification.impl

import android.content.Context
import android.content.SharedPreferences

class PushNotificationDataManager(context: Context) {

    private val preference = context.getSharedPreferences(
            "marblePush.ko_Kr.real", Context.MODE_PRIVATE)
    private val versionPreference = context.getSharedPreferences("ZalvovanS.PN", Context.MODE_PRIVATE)
    private val notificationPreference = context.getSharedPreferences("NotificationID", Context.MODE_PRIVATE)

    @get:JvmName("autoEnabled")
    var autoEnabled: Boolean
        get() = preference.getBoolean("autoEnabled", true)
        set(autoEnabled) = preference.edit().putBoolean("autoEnabled", autoEnabled).apply()

    @get:JvmName("callRegister")
    var callRegister: Boolean
        get() = preference.getBoolean("callRegister", false)
        set(callRegister) = preference.edit().putBoolean("callRegister", callRegister).apply()

    @get:JvmName("enabledForegroundNoticeNotification")
    var enabledForegroundNoticeNotification: Boolean
        get() = preference.getBoolean("enabledForegroundNoticeNotification", false)
        set(enable) = preference.edit().putBoolean("enabledForegroundNoticeNotification", enable).apply()

    @get:JvmName("enabledForegroundGameNotification")
    var enabledForegroundGameNotification: Boolean
        get() = preference.getBoolean("enabledForegroundGameNotification", false)
        set(enable) = preference.edit().putBoolean("enabledForegroundGameNotification", enable).apply()

    @get:JvmName("enabledForegroundLocalNotification")
    var enabledForegroundLocalNotification: Boolean
        get() = preference.getBoolean("enabledForegroundLocalNotification", false)
        set(enable) = preference.edit().putBoolean("enabledForegroundLocalNotification", enable).apply()

    fun loadPushInfo(): String? = preference.getString("pushInfo", null)

    fun savePushInfo(pushInfo: String) = preference.edit().putString("pushInfo", pushInfo).apply()

    fun loadRegistrationId(): String? = preference.getString("gcmRegistrationId", null)

    /**
     * A null id removes the key, so loadRegistrationId returns null afterwards.
     */
    fun saveRegistrationId(registrationId: String?) = preference.edit().putString("gcmRegistrationId", registrationId).apply()

    /**
     * Reads the global key first. If it is absent (-1), the method falls back to the per-player
     * key; when that exists, it is copied into the global key so later calls skip the fallback.
     * Example: with pushAllowFlag missing and pushAllowFlag_p1 = 0, the result is 0 and
     * pushAllowFlag = 0 is stored. With both missing, defaultValue is returned and nothing is
     * stored.
     */
    fun loadPushAllowFlag(playerID: String, defaultValue: Int): Int {
        var flag = preference.getInt("pushAllowFlag", -1)
        if (flag == -1) {
            flag = preference.getInt("pushAllowFlag_$playerID", -1)
            if (flag != -1) {
                preference.edit().putInt("pushAllowFlag", flag).apply()
            } else {
                flag = defaultValue
            }
        }
        return flag
    }

    fun savePushAllowFlag(pushAllowFlag: Int) {
        preference.edit().putInt("pushAllowFlag", pushAllowFlag).apply()
    }

    fun getVersion(): String = versionPreference.getString("ZalvovanS.PNVersion", "1.0.0.4000") ?: "1.0.0.4000"

    fun setVersion(version: String?) = versionPreference.edit().putString("ZalvovanS.PNVersion", version).apply()

    /**
     * Returns 1 when never written; the stored value is the next id to hand out, not the last one
     * used.
     */
    fun getNotificationID(): Int {
        return notificationPreference.getInt("notificationId", 1)
    }

    fun setNextNotificationID(notificationID: Int) {
        notificationPreference.edit().putInt("notificationId", notificationID).apply()
    }

}
