// Stand-in for com.tencent.mmkv.MMKV: the served library needs its native library, which cannot
// load on the JVM host. Keeps the called members, storing and persisting through SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/**
 * Values go to the SharedPreferences file mmkv.default, each write committed synchronously, where
 * MMKV uses its own memory-mapped files; calling defaultMMKV before initialize fails on context!!
 * with a NullPointerException, where MMKV throws IllegalStateException.
 */
class MMKV private constructor(private val prefs: SharedPreferences) {

    companion object {
        private var context: Context? = null
        private var default: MMKV? = null

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            default = null
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = default ?: MMKV(
            context!!.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE)
        ).also { default = it }
    }

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()
    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Float): Boolean = prefs.edit().putFloat(key, value).commit()
    fun encode(key: String, value: Double): Boolean =
        prefs.edit().putLong(key, java.lang.Double.doubleToRawLongBits(value)).commit()
    fun encode(key: String, value: ByteArray?): Boolean =
        prefs.edit().putString(key, value?.let { Base64.encodeToString(it, Base64.NO_WRAP) }).commit()

    fun decodeInt(key: String): Int = prefs.getInt(key, 0)
    fun decodeLong(key: String): Long = prefs.getLong(key, 0L)
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
    fun decodeString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue
}
