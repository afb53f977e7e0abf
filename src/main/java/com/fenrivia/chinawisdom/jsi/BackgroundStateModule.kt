/*
 * Bridges app background state to React Native: it keeps a background-entry time and a state-reset
 * flag in private SharedPreferences, lets JavaScript read them through promise methods, and lets
 * native callers write them and emit "BackgroundStateChanged" events. Each construction registers
 * the instance as the shared one, which is how other native code reaches it. getBackgroundDuration
 * subtracts the stored entry time from the current time in epoch seconds, so
 * setBackgroundEnterTime must be given seconds. The reset flag set by sendStateResetEvent stays
 * stored until JavaScript calls clearResetFlag.
 */
package com.fenrivia.chinawisdom.jsi

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class BackgroundStateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "BackgroundStateModule"
        private const val PREFS_NAME = "background_state_prefs"
        private const val KEY_BACKGROUND_ENTER_TIME = "background_enter_time"
        private const val KEY_STATE_RESET_FLAG = "state_reset_flag"

        /**
         * Volatile so an instance set on one thread is seen on others; each newly constructed
         * module replaces the previous one.
         */
        @Volatile
        private var sharedInstance: BackgroundStateModule? = null

        fun setSharedInstance(instance: BackgroundStateModule) {
            sharedInstance = instance
        }

        fun getSharedInstance(): BackgroundStateModule? {
            return sharedInstance
        }
    }

    private val prefs: SharedPreferences = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        setSharedInstance(this)
    }

    override fun getName(): String {
        return "BackgroundStateModule"
    }

    @ReactMethod
    fun getBackgroundEnterTime(promise: Promise) {
        try {
            // Reads 0 when nothing was recorded or the value was cleared; read errors also resolve
            // 0 instead of rejecting.
            val enterTime = prefs.getLong(KEY_BACKGROUND_ENTER_TIME, 0L)
            promise.resolve(enterTime.toDouble())
        } catch (e: Exception) {
            Log.e(TAG, "获取后台进入时间失败", e)
            promise.resolve(0.0)
        }
    }

    @ReactMethod
    fun getBackgroundDuration(promise: Promise) {
        try {
            val enterTime = prefs.getLong(KEY_BACKGROUND_ENTER_TIME, 0L)
            // Zero means no recorded entry, so the duration is 0 rather than the whole time since
            // the epoch.
            if (enterTime == 0L) {
                promise.resolve(0.0)
                return
            }
            // Seconds, to match the stored value: a stored 1000 and a current 1090 give 90.
            val currentTime = System.currentTimeMillis() / 1000
            val duration = currentTime - enterTime
            promise.resolve(duration.toDouble())
        } catch (e: Exception) {
            Log.e(TAG, "获取后台持续时长失败", e)
            promise.resolve(0.0)
        }
    }

    @ReactMethod
    fun isStateReset(promise: Promise) {
        try {
            val isReset = prefs.getBoolean(KEY_STATE_RESET_FLAG, false)
            promise.resolve(isReset)
        } catch (e: Exception) {
            Log.e(TAG, "检查状态重置标记失败", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun clearResetFlag(promise: Promise) {
        try {
            prefs.edit().putBoolean(KEY_STATE_RESET_FLAG, false).apply()
            promise.resolve(null)
        } catch (e: Exception) {
            Log.e(TAG, "清除状态重置标记失败", e)
            // The only method here that rejects; the readers fall back to default values instead.
            promise.reject("CLEAR_RESET_FLAG_ERROR", e.message)
        }
    }

    fun setBackgroundEnterTime(timestamp: Long) {
        prefs.edit().putLong(KEY_BACKGROUND_ENTER_TIME, timestamp).apply()
        Log.i(TAG, "记录后台进入时间: $timestamp")
    }

    fun clearBackgroundEnterTime() {
        prefs.edit().remove(KEY_BACKGROUND_ENTER_TIME).apply()
        Log.i(TAG, "清除后台进入时间")
    }

    fun sendWillEnterBackgroundEvent() {
        sendEvent("WillEnterBackground", null, false)
    }

    fun sendBackground1MinEvent(backgroundDuration: Double) {
        sendEvent("Background1Min", backgroundDuration, false)
    }

    fun sendStateResetEvent(backgroundDuration: Double) {
        // Stored before the event is sent, so JavaScript can still find the reset through
        // isStateReset if it misses the event.
        prefs.edit().putBoolean(KEY_STATE_RESET_FLAG, true).apply()
        sendEvent("StateReset", backgroundDuration, true)
    }

    fun sendWillEnterForegroundEvent(backgroundDuration: Double?, needReinitialize: Boolean) {
        if (needReinitialize) {
            // This event and StateReset are the only ones sent with isStateReset true.
            sendEvent("NeedReinitialize", backgroundDuration, true)
        } else {
            sendEvent("WillEnterForeground", backgroundDuration, false)
        }
    }

    /**
     * Builds one payload shape for every event type; its timestamp is in milliseconds, unlike the
     * seconds used for durations, and emit failures are only logged.
     */
    private fun sendEvent(type: String, backgroundDuration: Double?, isStateReset: Boolean) {
        try {
            val data = Arguments.createMap()
            data.putString("type", type)
            data.putDouble("timestamp", System.currentTimeMillis().toDouble())
            // The key is left out when no duration is given, as for WillEnterBackground.
            backgroundDuration?.let { data.putDouble("backgroundDuration", it) }
            data.putBoolean("isStateReset", isStateReset)

            Log.i(TAG, "发送事件: $type, 后台时长: ${backgroundDuration ?: 0}秒")

            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("BackgroundStateChanged", data)
        } catch (e: Exception) {
            Log.e(TAG, "发送事件失败: $type", e)
        }
    }
}
