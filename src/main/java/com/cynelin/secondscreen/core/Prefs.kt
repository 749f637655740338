package com.cynelin.secondscreen.core

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** The tablet's stored settings, over the app's SharedPreferences; [init] runs first, from MainActivity. */
object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences("secondscreen", Context.MODE_PRIVATE)
    }

    /** The POS token that activation stores; null drops the pairing. */
    var posToken: String?
        get() = sp.getString("pos_token", null)
        set(v) = sp.edit().putString("pos_token", v).apply()

    /** Activated while a POS token is stored. */
    val activated: Boolean get() = !posToken.isNullOrEmpty()

    /** The register mirrored, null until one is picked. */
    var registerNumber: Int?
        get() = if (sp.contains("register_number")) sp.getInt("register_number", 1) else null
        set(v) = sp.edit().apply { if (v == null) remove("register_number") else putInt("register_number", v) }.apply()

    var deviceName: String
        get() = sp.getString("device_name", null) ?: "Écran client"
        set(v) = sp.edit().putString("device_name", v).apply()

    /** A random id, made on first use and kept. */
    val deviceId: String
        @Synchronized get() = sp.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString("device_id", it).apply() }

    /** The backup node's base URL, "" when none is set. */
    var apiBackupUrl: String
        get() = sp.getString("api_backup_url", null) ?: ""
        set(v) = sp.edit().putString("api_backup_url", v).apply()
}
