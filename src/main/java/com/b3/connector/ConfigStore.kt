package com.b3.connector

import android.content.Context
import android.content.SharedPreferences

class ConfigStore(context: Context) {
    private val p: SharedPreferences =
        context.getSharedPreferences("connector", Context.MODE_PRIVATE)

    var uid: String?
        get() = p.getString("uid", null)
        set(v) { p.edit().putString("uid", v).apply() }

    var token: String?
        get() = p.getString("token", null)
        set(v) { p.edit().putString("token", v).apply() }

    fun save(uid: String, token: String) {
        p.edit().putString("uid", uid).putString("token", token).apply()
    }

    var lastStartError: String?
        get() = p.getString("last_start_error", null)
        set(v) { p.edit().also { e -> if (v == null) e.remove("last_start_error") else e.putString("last_start_error", v) }.apply() }

    fun isProvisioned(): Boolean = !uid.isNullOrBlank() && !token.isNullOrBlank()
}
