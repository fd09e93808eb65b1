package com.example.android.fichaje

import android.content.Context

/**
 * Session manager: the kept credentials and the "insertar" flag, on the app's SharedPreferences
 */
class SharedPreference(context: Context) {
    private val prefs = context.getSharedPreferences("Fichaje", Context.MODE_PRIVATE)

    fun save(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getValueString(key: String): String? = prefs.getString(key, null)

    fun clearSharedPreference() {
        prefs.edit().clear().apply()
    }
}
