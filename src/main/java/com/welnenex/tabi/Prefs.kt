/*
 * Wraps one private SharedPreferences file named tabi in typed getters and setters; init must run
 * first, because sp stays unset until then.
 */
package com.welnenex.tabi

import android.content.Context
import android.content.SharedPreferences

/** 설정 저장 (SharedPreferences). */
object Prefs {
    lateinit var sp: SharedPreferences
    fun init(c: Context) { sp = c.getSharedPreferences("tabi", Context.MODE_PRIVATE) }
    fun get(k: String, d: String) = sp.getString(k, d) ?: d
    fun put(k: String, v: String) = sp.edit().putString(k, v).apply()
    fun int(k: String, d: Int) = sp.getInt(k, d)
    fun putInt(k: String, v: Int) = sp.edit().putInt(k, v).apply()
    fun bool(k: String, d: Boolean) = sp.getBoolean(k, d)
    fun putBool(k: String, v: Boolean) = sp.edit().putBoolean(k, v).apply()
    /**
     * Doubles are stored as Float, so they lose precision beyond about seven significant digits.
     */
    fun double(k: String, d: Double) = sp.getFloat(k, d.toFloat()).toDouble()
    fun putDouble(k: String, v: Double) = sp.edit().putFloat(k, v.toFloat()).apply()
}
