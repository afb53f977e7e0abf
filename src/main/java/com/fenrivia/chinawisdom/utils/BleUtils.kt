/*
 * Keeps one device's bound record, looked up by its ssn, as Gson JSON in a string key-value store
 * under "sputi_" plus the ssn, with an in-memory copy per instance. saveBind writes the record and
 * also stores the ssn under a global key, which lastBound reads back to rebuild an instance.
 * unbind blanks both. The deviceRecord getter loads from storage lazily, so getSn and getToken
 * read storage only until a record is held.
 */
package com.fenrivia.chinawisdom.utils

import com.google.gson.Gson
import com.qihoo.smartvox.device.util.SPUtil
import com.fenrivia.chinawisdom.core.http.DeviceHttp

/**
 * BLE 绑定信息管理（基于单个设备 ssn）
 * 存储键采用: sputi_$ssn
 * 使用静态方法 + @JvmStatic 方便从 Java 调用
 */
class BleUtils(private val ssn: String) {
    private val gson =  Gson()

    // 内存高速缓存
    @Volatile
    private var _deviceRecord: DeviceHttp.RecordDevice? = null

    // 缓存 key，避免重复字符串拼接
    private val key: String = buildKey(ssn)

    companion object {
        private const val KEY_PREFIX = "sputi_"
        private const val GLOBAL_LAST_BOND_SSN_KEY = "sputi_last_bond_ssn"
        private const val TOKEN_PREFIX = "ZJ"
        private const val TOKEN_CORE_LEN = 14

        @JvmStatic
        fun buildKey(ssn: String): String = KEY_PREFIX + ssn

        /** 获取最后一次绑定的实例（若存在） */
        @JvmStatic
        fun lastBound(): BleUtils? {
            val lastSsn = SPUtil.getString(GLOBAL_LAST_BOND_SSN_KEY, "") ?: ""
            return if (lastSsn.isNotBlank()) BleUtils(lastSsn) else null
        }

    }

    /** 获取绑定设备信息（优先缓存） */
    var deviceRecord: DeviceHttp.RecordDevice?
        get() {
            // This is a double-checked read. The volatile field lets a cached record return
            // without locking, and the locked re-check stops two threads from both loading. A null
            // result is not cached, so every access retries the load until a record exists.
            _deviceRecord?.let { return it }
            synchronized(this) {
                if (_deviceRecord == null) {
                    _deviceRecord = loadBind()
                }
                return _deviceRecord
            }
        }
        set(value) {
            synchronized(this) {
                _deviceRecord = value
            }
        }

    /** 保存绑定设备信息到持久化并更新全局最后绑定 ssn */
    fun saveBind(device: DeviceHttp.RecordDevice?) {
        if (device == null) return
        // The cache is set before the storage writes, so this instance returns the record even if
        // a later write fails.
        deviceRecord = device
        val json = gson.toJson(device)
        SPUtil.putString(key, json)
        SPUtil.putString(GLOBAL_LAST_BOND_SSN_KEY, ssn)
    }

    /** 从持久化加载（仅本实例） */
    private fun loadBind(): DeviceHttp.RecordDevice? {
        val json =  SPUtil.getString(key, null) ?: return null
        return try {
            gson.fromJson(json, DeviceHttp.RecordDevice::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /** 解除绑定：清除存储，如需要并移除全局 last ssn */
    fun unbind() {
        SPUtil.putString(key, "")
        deviceRecord = null
        val last = (SPUtil.getString(GLOBAL_LAST_BOND_SSN_KEY, "") ?: "")
        // The global ssn is cleared only when it names this device, so unbinding another device
        // keeps the last bound one.
        if (last == ssn) SPUtil.putString(GLOBAL_LAST_BOND_SSN_KEY, "")
    }

    fun getSn(): String {
        return deviceRecord?.deviceSn ?: ""
    }

    fun getToken(): String {
        return deviceRecord?.token ?: ""
    }

}
