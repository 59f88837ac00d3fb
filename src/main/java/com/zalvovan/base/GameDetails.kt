/*
 * Keeps game settings as strings in a private SharedPreferences file and tells registered
 * listeners when a value changes. set reads the old value first, writes the new one, and notifies
 * only if the two differ. It passes both values, so listeners see the transition.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import java.util.Vector

internal object GameDetails {
    private const val GAME_SHARED_PREFERENCES_NAME = "ZalvovanS.Game"

    const val KEY_LANGUAGE: String = "language"

    private val listeners = Vector<(context: Context, key: String?, value: String?, prevValue: String?) -> Unit>()

    @Suppress("UNCHECKED_CAST")
    fun get(context: Context, key: String): String? {
        return try {
            getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME).getString(key, null)
        } catch (e: ClassCastException) {
            null
        }
    }

    fun set(context: Context, key: String, value: String?) {
        val prevValue = get(context, key)

        // A null value makes SharedPreferences drop the key, so a later get returns null.
        getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME).edit().putString(key, value).apply()

        if (prevValue != value) {
            notify(context, key, value, prevValue)
        }
    }

    private fun getSharedPreferences(context: Context, sharedPreferencesKey: String): SharedPreferences {
        return context.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE)
    }

    private fun notify(context: Context, key: String, value: String?, prevValue: String?) {
        val snapshot: Array<(context: Context, key: String?, value: String?, prevValue: String?) -> Unit>

        synchronized(this) {
            // Iterating over a copy lets a listener add or remove listeners during its own
            // callback without disturbing this loop.
            snapshot = listeners.toTypedArray()
        }

        var i = snapshot.size
        // Listeners run from the most recently added to the oldest.
        while (--i >= 0) {
            snapshot[i](context, key, value, prevValue)
        }
    }

    fun addListener(listener: (context: Context, key: String?, value: String?, prevValue: String?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (context: Context, key: String?, value: String?, prevValue: String?) -> Unit) {
        listeners.remove(listener)
    }
}
