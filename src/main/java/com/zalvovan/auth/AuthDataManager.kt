package com.zalvovan.auth

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Vector

/**
 * The auth data of the signed-in player (player ID, game token, device key, region, joined
 * country code, world ID, the channels linked on the auth server, cipher keys), kept in the app's
 * data. A change is told to the listeners with the changed keys, their new and previous values.
 */
object AuthDataManager {
    private const val SETTING_FILENAME = "ZalvovanS.Auth"
    private const val KEY_PREFIX = "ZalvovanS.AuthData."

    private val listeners = Vector<(Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit>()

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    private fun getString(context: Context, key: String): String? {
        return getSharedPreferences(context).getString(KEY_PREFIX + key, null)
    }

    /** Stores a batch; a null value removes its key. Maps and JSON arrays are stored as JSON text. */
    @Synchronized
    fun set(context: Context, map: Map<String, Any?>) {
        val changedKeys = HashSet<String>()
        val changed = HashMap<String, Any?>()
        val previous = HashMap<String, Any?>()
        val editor = getSharedPreferences(context).edit()
        for ((key, value) in map) {
            val text = when (value) {
                null -> null
                is Map<*, *> -> JSONObject(value).toString()
                is JSONArray -> value.toString()
                else -> value.toString()
            }
            val prevText = getString(context, key)
            if (text == prevText) {
                continue
            }
            if (text == null) editor.remove(KEY_PREFIX + key) else editor.putString(KEY_PREFIX + key, text)
            changedKeys.add(key)
            changed[key] = value
            previous[key] = prevText
        }
        editor.commit()

        if (changedKeys.isNotEmpty()) {
            for (listener in listeners.toTypedArray()) {
                listener(changedKeys, changed, previous)
            }
        }
    }

    fun addListener(listener: (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit) {
        listeners.add(listener)
    }

    fun getPlayerID(context: Context): String? = getString(context, "playerID")

    fun getGameToken(context: Context): String? = getString(context, "gameToken")

    fun getDeviceKey(context: Context): String? = getString(context, "deviceKey")

    fun getRegion(context: Context): String? = getString(context, "region")

    fun getJoinedCountryCode(context: Context): String? = getString(context, "joinedCountryCode")

    fun getWorldID(context: Context): String? = getString(context, "worldID")

    /** The channels linked on the auth server: channel ID key to channel ID; null when none is stored. */
    fun getConnectedChannelsByAuthServer(context: Context): Map<String, String>? {
        val json = getString(context, "connectedChannelsByAuthServer") ?: return null
        val channels = JSONObject(json)
        val map = LinkedHashMap<String, String>()
        for (key in channels.keys()) {
            map[key] = channels.getString(key)
        }
        return map
    }
}
