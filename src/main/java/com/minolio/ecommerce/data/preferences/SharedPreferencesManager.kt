/*
 * Wraps one named SharedPreferences file, with all writes going through a single editor created at
 * construction. Each put, remove or clear calls apply, so a change is visible in memory at once
 * and reaches disk asynchronously.
 */
package com.minolio.ecommerce.data.preferences

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesManager(
    val context: Context,
    val name: String,
    mode: Int
) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(name, mode)
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()

    fun put(key: String, value: String) {
        editor.putString(key, value).apply()
    }

    fun put(key: String, value: Float) {
        editor.putFloat(key, value).apply()
    }

    fun put(key: String, value: Int) {
        editor.putInt(key, value).apply()
    }

    fun put(key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

    fun put(key: String, value: Long) {
        editor.putLong(key, value).apply()
    }

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    /**
     * A missing key reads as 0 here, false in getBoolean and null in getString, so call has to
     * tell an absent key from a stored default.
     */
    fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, 0)
    }

    fun getBoolean(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    fun has(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    fun remove(key: String) {
        editor.remove(key).apply()
    }

    fun clear() {
        editor.clear().apply()
    }
}
