/*
 * Fetches remote constants for one service code and version with a single GET. The request sends
 * the device's default time-zone ID and an optional checksum as query parameters, and the game
 * code as a header. The JSON reply goes to the listener with the result's code and message.
 */
package com.zalvovan.base

import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject
import java.util.TimeZone

class GMC2Network {
    companion object {
        private const val SERVICE_NAME = "gmc2"

        private const val TAG = "GMC2Network"

        fun getConstants(host: String, serviceCode: String, version: String, gameCode: String, checksum: String?, listener: (Result, Int, String, JSONObject) -> Unit) {
            // The path becomes gmc2/v4/constants/<serviceCode>/versions/<version>, appended after
            // any path the host already carries.
            val path = Uri.parse(host).buildUpon()
                    .appendPath(SERVICE_NAME)
                    .appendPath("v4")
                    .appendPath("constants")
                    .appendPath(serviceCode)
                    .appendPath("versions")
                    .appendPath(version)

            val timeZone: TimeZone = TimeZone.getDefault()
            val url = path
                    .appendQueryParameter("timezone", timeZone.id)
                    .appendQueryParameter("checksum", checksum)
                    .build().toString()

            Log.d(TAG, "getConstants: $url")
            val helper = NetworkHelper(url,
                    "GET", NetworkHelper.CONVERTER_JSON_OBJECT)

            val headers: MutableMap<String, String> = hashMapOf(
                    "Accept" to "application/json",
                    "GameCode" to gameCode)

            helper.addHeaders(headers)

            // A null response becomes an empty JSONObject, so the listener can read fields without
            // a null check.
            helper.execute { result, response ->
                listener(result, result.code, result.message, response ?: JSONObject())
            }
        }
    }
}
