/*
 * Lets JavaScript start and stop CacheDownloadKeepAliveService, resolving true once the request is
 * handed to Android and rejecting with the thrown exception otherwise.
 */
package com.fenrivia.chinawisdom.jsi

import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CacheDownloadKeepAliveModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CacheDownloadKeepAliveModule"

    @ReactMethod
    fun start(promise: Promise) {
        try {
            val intent = Intent(reactContext, CacheDownloadKeepAliveService::class.java).apply {
                // The action marks this intent as a start request; the stop intent carries no
                // action.
                action = "com.fenrivia.chinawisdom.cache_download.START"
            }
            // From API 26, a background start needs startForegroundService, after which the
            // service must call startForeground soon or Android raises an error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent)
            } else {
                reactContext.startService(intent)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("CACHE_DOWNLOAD_KEEP_ALIVE_START_FAILED", e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            val intent = Intent(reactContext, CacheDownloadKeepAliveService::class.java)
            reactContext.stopService(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("CACHE_DOWNLOAD_KEEP_ALIVE_STOP_FAILED", e)
        }
    }
}
