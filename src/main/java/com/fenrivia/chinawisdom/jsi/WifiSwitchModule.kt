/*
 * Exposes a React Native module that moves this app's own traffic onto a chosen Wi-Fi network,
 * disconnects from it, and reports the current SSID and Wi-Fi state to JavaScript. On API 29 and
 * later, connectToWifi clears any old callback and binding, then issues a NetworkRequest with a
 * WifiNetworkSpecifier and binds the process to the network handed to onAvailable. On older
 * releases it adds a WifiConfiguration and polls the connected SSID on a background thread. The
 * isConnecting flag, the pending promise and the timeout runnable are shared by connect, the
 * callbacks, the timeout and disconnectWifi, so only one attempt runs at a time. Progress is
 * reported as WifiSwitchProgress events whose stage field names the step.
 */
package com.fenrivia.chinawisdom.jsi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.RequiresApi

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.atomic.AtomicBoolean

/**
 * WiFi 切换模块 - App 进程级别应用层 WiFi 切换
 * Android 10+ (API 29+) 使用 requestNetwork(WifiNetworkSpecifier) + bindProcessToNetwork 实现
 * Android 9- 使用传统 WifiManager API 实现
 */
class WifiSwitchModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Also returned by getName, so JavaScript reaches this module under this name.
         */
        private const val TAG = "WifiSwitchModule"
        /**
         * Only the API 29+ path uses this value; the legacy path counts its own 30 one-second
         * polls.
         */
        private const val CONNECT_TIMEOUT = 30_000L
        private const val PRE_DISCONNECT_DELAY = 2000L
    }

    /**
     * These managers are filled lazily by initManagers, and each public method calls that first;
     * if a cast fails, the field stays null and every later ?. call on it does nothing.
     */
    private var wifiManager: WifiManager? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * This is the callback registered by connectWifiModern; it stays registered after success and
     * is cleared only by cleanupNetworkCallback.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Timeouts and promise settlement both go through this main-thread handler, so they run on one
     * queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by connectToWifi, then cleared by success, failure, the timeout, disconnectWifi or the
     * legacy polling thread; getAndSet lets only one of these act on an attempt.
     */
    private val isConnecting = AtomicBoolean(false)
    private var connectTimeoutRunnable: Runnable? = null
    /**
     * Only the API 29+ path stores its promise here, so disconnectWifi can reject that attempt.
     */
    private var pendingConnectPromise: Promise? = null

    // 记录调用前的移动网络状态
    private var wasMobileDataEnabled = false

    /**
     * Returns the TAG value used as the module name.
     */
    override fun getName(): String = TAG

    /**
     * 连接到指定 WiFi（App 进程级别 - 应用层）
     */
    @ReactMethod
    fun connectToWifi(ssid: String, password: String, promise: Promise) {
        // A second call made while an attempt runs is rejected at once, and the first attempt's
        // state is left untouched.
        if (isConnecting.getAndSet(true)) {
            promise.reject("ALREADY_CONNECTING", "WiFi connection already in progress")
            return
        }
        // A timeout left from an earlier attempt would reject its own promise and also unregister
        // the new callback, so it is removed before starting.
        connectTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }

        try {
            initManagers()

            sendEvent("WifiSwitchProgress", Arguments.createMap().apply {
                putString("stage", "connecting")
                putString("ssid", ssid)
            })

            // If mobile data is on, it is switched off through reflection and the flag is
            // recorded; only disconnectWifi switches it back on.
            if (isMobileDataEnabled()) {
                wasMobileDataEnabled = true
                setMobileDataEnabled(false)
                // This blocks the calling thread for 300 ms after data is switched off and before
                // the connection request.
                Thread.sleep(300)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 先检测当前是否已连接其他 WiFi，如果是则先预处理断开
                preDisconnectCurrentWifi(ssid)
                connectWifiModern(ssid, password, promise)
            } else {
                connectWifiLegacy(ssid, password, promise)
            }
        } catch (e: Exception) {
            isConnecting.set(false)
            promise.reject("CONNECT_ERROR", e.message, e)
        }
    }

    /**
     * 应用层断开 WiFi（App 进程级别）
     */
    @ReactMethod
    fun disconnectWifi(promise: Promise) {
        try {
            initManagers()
            connectTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            // Only an attempt still in progress is rejected; if onAvailable already resolved its
            // promise, isConnecting is false and nothing is rejected twice.
            if (isConnecting.getAndSet(false)) {
                pendingConnectPromise?.reject("DISCONNECTED", "WiFi connection cancelled by disconnect")
            }
            pendingConnectPromise = null
            // This unregisters the request callback and unbinds the process, so the app's traffic
            // goes back to the default network.
            cleanupNetworkCallback()

            sendEvent("WifiSwitchProgress", Arguments.createMap().apply {
                putString("stage", "disconnecting")
            })

            isConnecting.set(false)

            // The promise resolves before the final event and before mobile data is restored, so a
            // failure in restoring data cannot reject it.
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
            })

            sendEvent("WifiSwitchProgress", Arguments.createMap().apply {
                putString("stage", "disconnected")
            })

            if (wasMobileDataEnabled) {
                setMobileDataEnabled(true)
                wasMobileDataEnabled = false
            }
        } catch (e: Exception) {
            promise.reject("DISCONNECT_ERROR", e.message, e)
        }
    }

    /**
     * 获取当前连接的 WiFi SSID
     */
    @ReactMethod
    fun getCurrentSsid(promise: Promise) {
        try {
            initManagers()
            // The helper returns the SSID without quotes, or null when none can be read; null is
            // reported as connected=false with an empty ssid.
            val ssid = getCurrentConnectedSsidInternal()
            promise.resolve(Arguments.createMap().apply {
                putBoolean("connected", ssid != null)
                putString("ssid", ssid ?: "")
            })
        } catch (e: Exception) {
            promise.reject("GET_SSID_ERROR", e.message, e)
        }
    }

    /**
     * 检查当前是否连接到指定 SSID
     */
    @ReactMethod
    fun isConnectedToSsid(targetSsid: String, promise: Promise) {
        try {
            initManagers()
            val currentSsid = getCurrentConnectedSsidInternal()
            // Either the bare or the quoted target matches: for target Cam1, both Cam1 and "Cam1"
            // count as connected.
            val connected = currentSsid != null && (currentSsid == targetSsid || currentSsid == "\"$targetSsid\"")
            promise.resolve(Arguments.createMap().apply {
                putBoolean("connected", connected)
                putString("currentSsid", currentSsid ?: "")
            })
        } catch (e: Exception) {
            promise.reject("CHECK_ERROR", e.message, e)
        }
    }

    /**
     * 检查 WiFi 是否启用
     */
    @ReactMethod
    fun isWifiEnabled(promise: Promise) {
        try {
            initManagers()
            val enabled = wifiManager?.isWifiEnabled ?: false
            promise.resolve(Arguments.createMap().apply {
                putBoolean("enabled", enabled)
            })
        } catch (e: Exception) {
            promise.reject("CHECK_ERROR", e.message, e)
        }
    }

    // ==================== 私有：Android 10+ 现代网络模式 ====================

    /**
     * Android 10+ (API 29+) 使用 WifiNetworkSpecifier + 绑定进程网络
     * 关键原则：
     * 1. NetworkRequest 仅需 addTransportType(WIFI) + setNetworkSpecifier + 移除 INTERNET 能力
     *    → bindProcessToNetwork 保证App请求强制走局域网
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectWifiModern(ssid: String, password: String, promise: Promise) {
        // This repeats the API check so the method also holds up when called without the caller's
        // version branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            promise.reject("NOT_SUPPORTED", "Modern WiFi API requires Android Q+")
            return
        }

        try {
            // Any earlier request is released first, so only one callback is registered at a time.
            cleanupNetworkCallback()

            val specifierBuilder = WifiNetworkSpecifier.Builder().setSsid(ssid)
            // An empty password leaves the specifier without a passphrase, which asks for an open
            // network.
            if (password.isNotEmpty()) {
                specifierBuilder.setWpa2Passphrase(password)
            }

            // NetworkRequest 只保留 WIFI 传输 + 设备特化指定符的最小条件
            // 移除 INTERNET 能力要求：所有设备 AP 都无外网能力
            // App 层通过 bindProcessToNetwork 保证自己的请求走局域网
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifierBuilder.build())
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // The request has no INTERNET requirement, so a network with no internet access can
            // still satisfy it.
            Log.d(TAG, "connectWifiModern: NetworkRequest 已构建 (所有设备移除 INTERNET 能力，本地直连)")

            val callback = object : ConnectivityManager.NetworkCallback() {
                // This belongs to each callback object, so only the first onAvailable or
                // onUnavailable settles that attempt's promise.
                private var hasResponded = false

                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    if (hasResponded) return
                    hasResponded = true

                    Log.d(TAG, "connectWifiModern: onAvailable - 网络已就绪, network=$network")

                    // 【关键】将当前 App 进程强制绑定到该局域网网络
                    // 绑定后 App 的所有 HTTP/Socket 请求都走该网络
                    connectivityManager?.bindProcessToNetwork(network)
                    Log.d(TAG, "connectWifiModern: bindProcessToNetwork 完成")

                    // Clearing the flag here turns the pending timeout into a no-op without
                    // removing it.
                    isConnecting.set(false)
                    // The event and the resolution are posted to the main handler, the same queue
                    // the timeout runs on.
                    mainHandler.post {
                        sendEvent("WifiSwitchProgress", Arguments.createMap().apply {
                            putString("stage", "connected")
                            putString("ssid", ssid)
                        })
                        promise.resolve(Arguments.createMap().apply {
                            putBoolean("success", true)
                            putString("ssid", ssid)
                        })
                    }
                }

                override fun onUnavailable() {
                    super.onUnavailable()
                    if (hasResponded) return
                    hasResponded = true
                    isConnecting.set(false)
                    // Failure releases the request; on success the callback stays registered,
                    // which keeps the requested network up.
                    cleanupNetworkCallback()
                    mainHandler.post {
                        sendEvent("WifiSwitchProgress", Arguments.createMap().apply {
                            putString("stage", "failed")
                            putString("error", "WiFi not available")
                        })
                        promise.reject("WIFI_UNAVAILABLE", "WiFi network not available")
                    }
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    Log.w(TAG, "connectWifiModern: onLost - 设备热点网络丢失, network=$network, 解绑进程网络")
                    // 关键：连接丢失时解绑进程网络
                    connectivityManager?.bindProcessToNetwork(null)
                    sendEvent("WifiSwitchProgress", Arguments.createMap().apply {
                        putString("stage", "lost")
                        putString("ssid", ssid)
                    })
                }
            }
            networkCallback = callback
            pendingConnectPromise = promise

            // requestNetwork 会弹出系统 WiFi 选择对话框让用户确认
            connectivityManager?.requestNetwork(request, callback)

            // 超时处理
            val timeout = Runnable {
                // Example: if onAvailable fires at 5 s, isConnecting is already false at 30 s and
                // this returns without doing anything; if nothing arrived, the request is released
                // and the promise is rejected.
                if (isConnecting.getAndSet(false)) {
                    cleanupNetworkCallback()
                    promise.reject("TIMEOUT", "WiFi connection timeout")
                }
            }
            connectTimeoutRunnable = timeout
            mainHandler.postDelayed(timeout, CONNECT_TIMEOUT)

        } catch (e: Exception) {
            isConnecting.set(false)
            promise.reject("CONNECT_ERROR", e.message, e)
        }
    }

    // ==================== 私有：Android 9- 传统模式 ====================

    private fun connectWifiLegacy(ssid: String, password: String, promise: Promise) {
        try {
            val wifiConfig = WifiConfiguration().apply {
                // WifiConfiguration expects a quoted SSID and, for a WPA passphrase, a quoted
                // preSharedKey; an empty password picks open key management.
                SSID = "\"$ssid\""
                if (password.isEmpty()) {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                } else {
                    preSharedKey = "\"$password\""
                }
            }

            // If Wi-Fi is off, it is switched on and the thread blocks for 2 s before the network
            // is added.
            if (wifiManager?.isWifiEnabled != true) {
                wifiManager?.isWifiEnabled = true
                Thread.sleep(2000)
            }

            // addNetwork reports failure as -1, and a null manager is mapped to -1 too.
            val netId = wifiManager?.addNetwork(wifiConfig) ?: -1
            if (netId == -1) {
                isConnecting.set(false)
                promise.reject("ADD_NETWORK_FAILED", "Failed to add WiFi network")
                return
            }

            wifiManager?.disconnect()
            // Passing true asks the system to disable other configured networks, so the device
            // moves to netId.
            val enabled = wifiManager?.enableNetwork(netId, true) ?: false
            wifiManager?.reconnect()

            if (!enabled) {
                isConnecting.set(false)
                promise.reject("ENABLE_NETWORK_FAILED", "Failed to enable WiFi network")
                return
            }

            // The thread polls once a second, 30 times, so roughly 30 s pass before the timeout
            // rejection; the first SSID match resolves the promise and ends the thread.
            Thread {
                var timeout = 30
                while (timeout > 0) {
                    Thread.sleep(1000)
                    timeout--
                    val currentSsid = getCurrentConnectedSsidInternal()
                    if (currentSsid != null && (currentSsid == ssid || currentSsid == "\"$ssid\"")) {
                        isConnecting.set(false)
                        mainHandler.post {
                            sendEvent("WifiSwitchProgress", Arguments.createMap().apply {
                                putString("stage", "connected")
                                putString("ssid", ssid)
                            })
                            promise.resolve(Arguments.createMap().apply {
                                putBoolean("success", true)
                                putString("ssid", ssid)
                            })
                        }
                        return@Thread
                    }
                }
                isConnecting.set(false)
                mainHandler.post { promise.reject("TIMEOUT", "WiFi connection timeout") }
            }.start()

        } catch (e: Exception) {
            isConnecting.set(false)
            promise.reject("CONNECT_ERROR", e.message, e)
        }
    }

    // ==================== 私有：预处理，主动断开当前 WiFi ====================

    /**
     * 预处理：在调用 requestNetwork 之前，检测当前已连接的 WiFi
     * 如果是非目标 WiFi，清理旧的网络回调与进程绑定 + 短暂延迟
     * 不影响后续 requestNetwork + bindProcessToNetwork 的局域网连接
     */
    private fun preDisconnectCurrentWifi(targetSsid: String) {
        try {
            val currentSsid = getCurrentConnectedSsidInternal()
            Log.d(TAG, "preDisconnectCurrentWifi: currentSsid=$currentSsid, targetSsid=$targetSsid")

            // Nothing is cleaned up when no SSID can be read or the device is already on the
            // target, in bare or quoted form.
            if (currentSsid == null || currentSsid == targetSsid || currentSsid == "\"$targetSsid\"") {
                Log.d(TAG, "无需预处理: currentSsid=$currentSsid")
                return
            }

            Log.d(TAG, "检测到已连接非目标WiFi: $currentSsid")
            Log.d(TAG, "将通过 requestNetwork + bindProcessToNetwork 建立 App 级别局部连接")

            sendEvent("WifiSwitchProgress", Arguments.createMap().apply {
                putString("stage", "pre_disconnecting")
                putString("currentSsid", currentSsid)
                putString("targetSsid", targetSsid)
            })

            // 解绑旧网络（清理旧的 NetworkCallback / 清掉进程绑定）
            cleanupNetworkCallback()
            Log.d(TAG, "preDisconnect: 已清理旧的网络回调和绑定")

            // 短暂等待网络切换完毕
            Thread.sleep(500)

        } catch (e: Exception) {
            // Errors here are logged and swallowed so the connection request still goes ahead.
            Log.w(TAG, "预处理过程出错（不影响后续连接）: ${e.message}")
        }
    }

    /**
     * 应用层强制断开当前连接的 WiFi（不影响其他应用）
     */
    @ReactMethod
    fun forceDisconnectCurrentWifi(promise: Promise) {
        try {
            initManagers()
            val currentSsid = getCurrentConnectedSsidInternal()
            Log.d(TAG, "forceDisconnectCurrentWifi: currentSsid=$currentSsid")

            // 解绑定进程网络
            cleanupNetworkCallback()

            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
                // The SSID from before the cleanup is returned, or an empty string when none could
                // be read.
                putString("previousSsid", currentSsid ?: "")
            })
        } catch (e: Exception) {
            promise.reject("DISCONNECT_ERROR", e.message, e)
        }
    }

    // ==================== 辅助方法 ====================

    private fun initManagers() {
        if (wifiManager == null) {
            // The application context is used, and as? leaves the field null instead of throwing
            // if the service is missing.
            wifiManager = reactContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        }
        if (connectivityManager == null) {
            connectivityManager = reactContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        }
    }

    private fun getCurrentConnectedSsidInternal(): String? {
        return try {
            val info = wifiManager?.connectionInfo
            val ssid = info?.ssid
            // WifiManager gives <unknown ssid> when the name cannot be read, and that is treated
            // like no connection; otherwise quotes are stripped, so "Home" becomes Home.
            if (ssid != null && ssid != "<unknown ssid>") {
                ssid.replace("\"", "")
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun cleanupNetworkCallback() {
        try {
            networkCallback?.let {
                // The unregister runs only when a callback is stored, so calling this twice does
                // not try to unregister the same callback again.
                connectivityManager?.unregisterNetworkCallback(it)
            }
            networkCallback = null
            // 清理进程网络绑定（确保 App 不再绑定到旧网络）
            connectivityManager?.bindProcessToNetwork(null)
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        try {
            // Events go to JavaScript through RCTDeviceEventEmitter; a failure to emit, for
            // example with no active JS context, is ignored.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Exception) {
            // ignore
        }
    }

    // ==================== 移动网络管理 ====================

    private fun isMobileDataEnabled(): Boolean {
        return try {
            val telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            var enabled = false
            // On API 26 and later the public isDataEnabled is read; older releases call
            // getDataEnabled by reflection, and any exception yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enabled = telephonyManager?.isDataEnabled ?: false
            } else {
                val method = telephonyManager?.javaClass?.getMethod("getDataEnabled")
                if (method != null) {
                    val result = method.invoke(telephonyManager)
                    if (result is Boolean) enabled = result
                }
            }
            enabled
        } catch (e: Exception) {
            false
        }
    }

    private fun setMobileDataEnabled(enabled: Boolean) {
        try {
            val telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Both version branches call setDataEnabled(boolean) by reflection; errors are
                // ignored, so the state may stay unchanged even though the caller recorded the
                // change.
                val method = telephonyManager?.javaClass?.getMethod("setDataEnabled", Boolean::class.java)
                method?.invoke(telephonyManager, enabled)
            } else {
                val method = telephonyManager?.javaClass?.getMethod("setDataEnabled", Boolean::class.java)
                method?.invoke(telephonyManager, enabled)
            }
        } catch (e: Exception) {
            // ignore
        }
    }
}
