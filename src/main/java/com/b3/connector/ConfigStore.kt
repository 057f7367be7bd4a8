package com.b3.connector

import android.content.Context
import android.content.SharedPreferences

class ConfigStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("connector", Context.MODE_PRIVATE)

    var uid: String?
        get() = prefs.getString("uid", null)
        set(v) { prefs.edit().putString("uid", v).apply() }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }

    fun save(uid: String, token: String) {
        prefs.edit().putString("uid", uid).putString("token", token).apply()
    }

    var lastStartError: String?
        get() = prefs.getString("last_start_error", null)
        set(v) { prefs.edit().also { e -> if (v == null) e.remove("last_start_error") else e.putString("last_start_error", v) }.apply() }

    fun isProvisioned(): Boolean = !uid.isNullOrBlank() && !token.isNullOrBlank()
}
