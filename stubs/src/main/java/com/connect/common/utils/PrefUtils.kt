// Stand-in for the wallet-connect SDK (not the maker's code): settings kept in the app's SharedPreferences.
package com.connect.common.utils

import android.content.Context
import android.content.SharedPreferences
import com.connect.common.ConnectManager

object PrefUtils {
    private val preferences: SharedPreferences
        get() = ConnectManager.context.getSharedPreferences("connect_settings", Context.MODE_PRIVATE)

    fun getSettingString(key: String): String? = preferences.getString(key, null)

    fun setSettingString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
