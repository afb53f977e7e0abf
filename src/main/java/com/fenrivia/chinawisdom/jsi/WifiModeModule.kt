/*
 * Holds one process-wide wifi mode flag in the companion object; JavaScript sets it asynchronously
 * and reads it synchronously, and native code can use the companion functions directly.
 */
package com.fenrivia.chinawisdom.jsi

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Wifi模式模块
 * 提供JavaScript接口来设置和查询wifi模式状态
 */
class WifiModeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Volatile so a write made on one thread is seen by reads on other threads.
         */
        @Volatile
        private var isInWifiMode = false

        /**
         * 设置wifi模式状态
         */
        fun setWifiMode(enabled: Boolean) {
            isInWifiMode = enabled
        }

        /**
         * 获取当前wifi模式状态
         */
        fun isInWifiMode(): Boolean = isInWifiMode
    }

    override fun getName(): String {
        return "WifiModeModule"
    }

    /**
     * 从JavaScript设置wifi模式状态
     */
    @ReactMethod
    fun setWifiModeFromJS(enabled: Boolean) {
        setWifiMode(enabled)
        Log.d("WifiModeModule", "WiFi 模式已${if (enabled) "开启" else "关闭"}")
    }

    /**
     * 同步方法：从JavaScript获取wifi模式状态
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isInWifiModeFromJS(): Boolean {
        // Returns the value straight to JavaScript, without a promise, because the method is
        // declared blocking synchronous.
        return isInWifiMode()
    }
}
