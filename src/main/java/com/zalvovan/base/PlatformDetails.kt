/*
 * Holds the platform constants and the device's geo details, caches them in a private
 * SharedPreferences file and refreshes them from the gateway. initialize picks the gateway URL and
 * serves cached constants at once when any exist for the current zone and version, then asks the
 * server again. A successful reply updates the city, the country code and its cookies, the client
 * IP and the checksum, and updates the constants unless the server reports no change. The
 * in-memory gmc2Constants object backs the get and set operators and decides whether a checksum is
 * sent.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.CookieHelper
import org.json.JSONException
import org.json.JSONObject

internal object PlatformDetails {
    private const val SETTING_FILENAME = "ZalvovanS.Auth"

    private const val KEY_CLIENT_IP = "ZalvovanS.ClientIP"
    private const val KEY_COUNTRYCODE = "ZalvovanS.CountryCode"
    private const val KEY_CITY = "ZalvovanS.City"
    private const val KEY_PREFIX_CONSTANTS = "ZalvovanS.Constants"
    private const val KEY_PREFIX_CHECKSUM = "ZalvovanS.Checksum"

    /**
     * Starts at the real gateway and changes only through selectGateWayUrl, the GMC2 URL override
     * in initialize, or the test setter.
     */
    var gateWayUrl = "https://apis.gamesite.example"
        private set
    @Suppress("unused")
        internal fun setGateWayUrlForTest(gateWayUrl: String) {
            PlatformDetails.gateWayUrl = gateWayUrl
        }

    private const val SERVICE_CODE = "netmarbles"

    interface InitializeListener {
        fun onGet(result: Int)
        fun onRefreshed(result: Int)
    }

    private const val TAG = "PlatformDetails"

    private const val ALPHA_GATE_WAY_URL = "https://alpha-apis.gamesite.example"
    private const val DEV_GATE_WAY_URL = "https://dev-apis.gamesite.example"
    private const val REAL_GATE_WAY_URL = "https://apis.gamesite.example"

    /**
     * Null until constants are loaded, fetched or set through the set operator; while it is null
     * no checksum is sent.
     */
    private var gmc2Constants: JSONObject? = null

    /**
     * Matching ignores case, so "Alpha" and "DEV" select the same gateways as their lowercase
     * forms.
     */
    private fun selectGateWayUrl(zone: String) {
        var gateWayUrl = REAL_GATE_WAY_URL

        if (zone.equals("alpha", true)) {
            gateWayUrl = ALPHA_GATE_WAY_URL
        } else if (zone.equals("dev", true)) {
            gateWayUrl = DEV_GATE_WAY_URL
        } else if (zone.equals("real", true)) {
            gateWayUrl = REAL_GATE_WAY_URL
        }

        PlatformDetails.gateWayUrl = gateWayUrl
    }

    operator fun get(key: String): String? {
        // Returns null only when no constants exist yet; a key missing from existing constants
        // yields an empty string.
        return gmc2Constants?.optString(key)
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    operator fun set(key: String, value: String) {
        // The first set creates the object, which also makes the next refresh send the stored
        // checksum.
        if (null == gmc2Constants) {
            gmc2Constants = JSONObject()
        }
        gmc2Constants?.put(key, value)
    }

    fun getCountryCode(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_COUNTRYCODE, null)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun setCountryCode(context: Context, countryCode: String?) {
        // An incoming "A1" never replaces a non-blank stored code; it is stored only when nothing
        // usable is there yet.
        if (countryCode == "A1") {
            val oldCountryCode = getCountryCode(context)

            if (!oldCountryCode.isNullOrBlank()) {
                Log.d(TAG, "countryCode is A1. keep $oldCountryCode")
                return
            }
        }

        getSharedPreferences(context).edit().putString(KEY_COUNTRYCODE, countryCode).apply()
    }

    fun getCity(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_CITY, null)
    }

    fun setCity(context: Context, city: String?) {
        getSharedPreferences(context).edit().putString(KEY_CITY, city).apply()
    }

    fun getClientIP(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_CLIENT_IP, null)
    }

    fun setClientIP(context: Context, clientIP: String?) {
        getSharedPreferences(context).edit().putString(KEY_CLIENT_IP, clientIP).apply()
    }

    fun initialize(context: Context, configuration: Configuration, listener: InitializeListener) {
        // The GMC2 URL setting, when set, is the gateway; else the zone picks it, and any
        // unrecognised zone falls back to the real gateway.
        selectGateWayUrl(configuration.zone)
        com.zalvovan.Configuration.getGMC2Url()?.takeIf { it.isNotEmpty() }?.let { gateWayUrl = it }

        val constants = loadConstants(context, configuration)
        // An empty cached object counts as no cache, so the caller waits for the network and gets
        // that result through onGet.
        if (null != constants && constants.length() > 0) {
            Log.d(TAG, "Already ZalvovanS constants saved. return success")

            // Setting this before the refresh makes getConstants send the stored checksum.
            gmc2Constants = constants

            // With a cache the listener hears twice: onGet reports success right away, and
            // onRefreshed later carries the refresh result code.
            listener.onGet(Result.SUCCESS)

            // 갱신
            getConstants(context, configuration) { result ->
                listener.onRefreshed(result.code)
            }
            return
        }

        getConstants(context, configuration) { result ->
            listener.onGet(result.code)
        }
    }

    private fun getConstants(context: Context, configuration: Configuration, action: (result: Result) -> Unit) {
        // Without constants in memory there is nothing an unchanged answer could keep, so no
        // checksum is sent and the constants come in full.
        val checksum = if (null != gmc2Constants) getChecksum(context, configuration) else null

        // Only a successful result updates stored values; on failure the action still receives the
        // result and the cache stays as it was.
        GMC2Network.getConstants(gateWayUrl, SERVICE_CODE, configuration.version, configuration.gameCode, checksum) { result, code, _, resultData ->
            if (result.isSuccess) {
                // geoIp
                val geoIp: JSONObject? = resultData.optJSONObject("geoIp")
                if (null != geoIp) {
                    geoIp.optString("isoCity")?.let {
                        Log.v(TAG, "isoCity : $it")
                        setCity(context, it)
                    }
                }

                // geoLocation
                resultData.optString("geolocation", null)?.let { geolocation ->
                    Log.v(TAG, "countryCode : $geolocation")

                    // setCountryCode may keep the stored code, but the cookies below always get
                    // the server's value.
                    setCountryCode(context, geolocation)

                    // 국가코드 쿠키에 갱신
                    CookieHelper.setCookie(context, ".gamesite-net.example", "countryCode", geolocation)
                    // Each of the three domains gets the cookie in both its dotted and undotted
                    // form.
                    CookieHelper.setCookie(context, "gamesite-net.example", "countryCode", geolocation)

                    CookieHelper.setCookie(context, ".gamesite.example", "countryCode", geolocation)
                    CookieHelper.setCookie(context, "gamesite.example", "countryCode", geolocation)

                    CookieHelper.setCookie(context, ".gamesite-cn.example", "countryCode", geolocation)
                    CookieHelper.setCookie(context, "gamesite-cn.example", "countryCode", geolocation)
                }

                // clientIp
                resultData.optString("clientIp", null)?.let { clientIp ->
                    PlatformDetails.setClientIP(context, clientIp)
                }

                // checksum
                resultData.optString("checksum", null)?.let { newChecksum ->
                    setChecksum(context, configuration, newChecksum)
                }

                // The new checksum is already stored at this point, even when nothing else
                // changes. Response code 10002 leaves the cached and in-memory constants as they
                // are. Any other successful code replaces both when the reply carries a constants
                // object.
                if (code == 10002) {
                    Log.d(TAG, "ZalvovanS constants is equals.")
                    // keep existing save(cached) constants
                } else {
                    resultData.optJSONObject("constants")?.let {
                        saveConstants(context, configuration, it)
                        gmc2Constants = it
                    }
                }
            }

            action(result)
        }
    }

    fun saveConstants(context: Context, configuration: Configuration, constants: JSONObject) {
        // The key is the prefix, service code, zone and version joined with no separator. Zone
        // "alpha" with version "1.2" gives the prefix and service code followed by "alpha1.2", so
        // each zone and version keeps its own copy.
        getSharedPreferences(context).edit().putString("$KEY_PREFIX_CONSTANTS$SERVICE_CODE${configuration.zone}${configuration.version}", constants.toString()).apply()
    }

    fun loadConstants(context: Context, configuration: Configuration): JSONObject? {
        val json = getSharedPreferences(context).getString("$KEY_PREFIX_CONSTANTS$SERVICE_CODE${configuration.zone}${configuration.version}", null)
        if (null != json) {
            return try {
                // Unparsable stored JSON is treated as no cache, so initialize fetches fresh
                // constants.
                JSONObject(json)
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
        return null
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun setChecksum(context: Context, configuration: Configuration, checksum: String) {
        // Uses the same zone and version key layout as saveConstants, so the checksum pairs with
        // the cached constants it describes.
        getSharedPreferences(context).edit().putString("$KEY_PREFIX_CHECKSUM$SERVICE_CODE${configuration.zone}${configuration.version}", checksum).apply()
    }

    private fun getChecksum(context: Context, configuration: Configuration): String? {
        return getSharedPreferences(context).getString("$KEY_PREFIX_CHECKSUM$SERVICE_CODE${configuration.zone}${configuration.version}", null)
    }

    /**
     * zone selects the gateway and, with version, the cache keys; gameCode goes into the request
     * header.
     */
    data class Configuration(val gameCode: String, val zone: String, val version: String)
}
