/*
 * Wraps one private SharedPreferences file in a process-wide singleton, with indexed set operators
 * for strings, ints and booleans and typed getters. Writes use apply, so they are saved to disk
 * asynchronously, but reads through this helper see the new value at once.
 */
package com.ralnotec.sdk.storage.preference

import android.content.Context
import android.content.SharedPreferences

class PreferenceHelper private constructor(context: Context) {
    private val sharedPref: SharedPreferences = context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE)

    operator fun set(key: String, value: String) {
        sharedPref.edit().putString(key, value).apply()
    }

    operator fun set(key: String, value: Int) {
        sharedPref.edit().putInt(key, value).apply()
    }

    operator fun set(key: String, value: Boolean) {
        sharedPref.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String): String {
        // Missing keys read as an empty string, and getInt returns 0 for them. A stored empty
        // string or zero therefore cannot be told apart from an absent key.
        return sharedPref.getString(key, "") ?: ""
    }

    fun getInt(key: String): Int {
        return sharedPref.getInt(key, 0)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPref.getBoolean(key, defaultValue)
    }

    fun clearPreferences() {
        sharedPref.edit().clear().apply()
    }

    fun remove(key: String) {
        sharedPref.edit().remove(key).apply()
    }

    companion object {
        @Volatile
        private var INSTANCE: PreferenceHelper? = null

        fun getInstance(context: Context): PreferenceHelper {
            // The volatile field lets callers skip the lock once an instance exists. Only the
            // first caller's context is used, and later contexts are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PreferenceHelper(context).also { INSTANCE = it }
            }
        }
    }
}

/**
 * Names the preferences file that every instance opens.
 */
const val APP_PREFERENCE = "con.ralnotec.sdk.android.cache"
