/*
 * Wraps one private SharedPreferences file for typed reads and writes. init must run first;
 * otherwise any call fails on the uninitialized lateinit mSP.
 */
package com.qihoo.smartvox.device.util

import android.content.Context
import android.content.SharedPreferences

object SPUtil {

    fun init(context: Context) {
        mSP = context.getSharedPreferences("sp_ai_draw", Context.MODE_PRIVATE)
    }

    fun putInt(key: String?, value: Int): Boolean {
        // commit writes synchronously and returns whether the write succeeded.
        return mSP.edit().putInt(key, value).commit()
    }

    fun getInt(key: String?, def: Int): Int {
        return mSP.getInt(key, def)
    }

    fun putFloat(key: String?, value: Float): Boolean {
        return mSP.edit().putFloat(key, value).commit()
    }

    fun putString(key: String?, value: String?): Boolean {
        return mSP.edit().putString(key, value).commit()
    }

    fun getString(key: String?, def: String?): String? {
        return mSP.getString(key, def)
    }

    fun putBoolean(key: String?, value: Boolean): Boolean {
        return mSP.edit().putBoolean(key, value).commit()
    }

    fun getBoolean(key: String?, def: Boolean): Boolean {
        return mSP.getBoolean(key, def)
    }

    /**
     * Set only by init, which SmartVox.init calls with its context.
     */
    private lateinit var mSP: SharedPreferences
}
