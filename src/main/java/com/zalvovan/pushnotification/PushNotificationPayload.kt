/*
 * Holds the content of one push notification and builds it from a JSON object. Text, type, URLs
 * and extras are public constructor properties, while the bitmaps, notification ID and group
 * fields can be set only inside the module and start in the default group. The companion holds
 * payload key names, type codes and group defaults. fromJSONObject fills a fresh instance field by
 * field from capitalized JSON keys.
 */
package com.zalvovan.pushnotification

import android.graphics.Bitmap
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

data class PushNotificationPayload(
    var message: String = "",
    var title: String = "",
    var type: Int = TYPE_DEFAULT,
    var executeUrl: String = "",
    var fileUrl: String = "",
    var largeIconUrl: String = "",
    var bigTitle: String = "",
    var bigMessage: String = "",
    var extras: Map<String, Any>? = null
) {
    /**
     * Declared in the body, so these five properties are left out of equals, hashCode, toString
     * and copy. Two payloads with the same text but different bitmaps or IDs therefore compare
     * equal.
     */
    var imageBitmap: Bitmap? = null
        internal set
    var largeIconBitmap: Bitmap? = null
        internal set
    var notificationID: Int = 0
        internal set
    var groupID: Int = DEFAULT_GROUP_ID
        internal set
    var groupKey: String = DEFAULT_GROUP_KEY
        internal set

    companion object {
        const val KEY_MESSAGE = "alert"
        const val KEY_TITLE = "title"
        const val KEY_TYPE = "type"
        const val KEY_EXECUTE_DATA_URL = "url"
        const val KEY_FILE_URL = "fileUrl"
        const val KEY_LARGE_ICON_URL = "large-icon"
        const val KEY_BIG_TITLE = "big-title"
        const val KEY_BIG_MESSAGE = "big-alert"
        const val KEY_GROUP_ID = "groupID"
        const val KEY_GROUP_KEY = "groupKey"

        const val KEY_EXTRAS_PREFIX = "extras_"
        const val KEY_EXTRAS_KEYS = "extraKeys"
        /**
         * Alias of KEY_EXECUTE_DATA_URL, so both name the same "url" key.
         */
        const val KEY_CONTENT_DATA_URL = KEY_EXECUTE_DATA_URL
        const val KEY_NOTIFICATION_ID = "notificationID"

        // Notification type
        const val TYPE_DEFAULT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_ANIMATION = 2
        const val TYPE_MOVIE = 3
        const val TYPE_EXPANDED = 10

        const val DEFAULT_GROUP_ID = 200000000
        const val DEFAULT_GROUP_KEY = "Default"

        const val LOCAL_GROUP_ID = 300000000
        const val LOCAL_GROUP_KEY = "Local"

        @Throws(JSONException::class)
        fun fromJSONObject(jsonObject: JSONObject): PushNotificationPayload {
            val payload = PushNotificationPayload()
            // Reads capitalized keys, not the KEY_ constants above. optString yields an empty
            // string for a missing key, which matches the constructor defaults.
            payload.title = jsonObject.optString("Title")
            payload.message = jsonObject.optString("Message")
            // A missing or non-numeric Type falls back to TYPE_DEFAULT.
            payload.type = jsonObject.optInt("Type", TYPE_DEFAULT)
            payload.executeUrl = jsonObject.optString("ExecuteUrl")
            payload.fileUrl = jsonObject.optString("FileUrl")
            payload.largeIconUrl = jsonObject.optString("LargeIconUrl")
            payload.bigTitle = jsonObject.optString("BigTitle")
            // The JSON key is BigContent, not BigMessage.
            payload.bigMessage = jsonObject.optString("BigContent")
            // extras stays null unless Extras is present as a JSON object.
            jsonObject.optJSONObject("Extras")?.let {
                payload.extras = Utils.toMap(it)
            }

            // Bitmaps, notificationID and the group fields keep their defaults here.
            return payload
        }
    }
}
