/*
 * Syncs login state between React Native and native code. JS reports login and logout, native
 * updates UserCache, and logins are pushed back to JS as the "AuthLoginStatusChanged" event.
 * onUserLogin reloads the user, emits the event and resolves, then 2000 ms later reloads the user
 * again on the main thread and notifies NativePageBridge. onUserLogout clears the cache, then on
 * the UI queue thread notifies the native page and disconnects the device whose serial is in
 * Ble3Info. getLoginStatus reads UserCache directly. The listener start/stop methods and
 * addListener/removeListeners only log and resolve.
 */
package com.fenrivia.chinawisdom.bridge

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.syvivel.common.utils.ALog
import com.qihoo.smartvox.device.DeviceBindManager
import com.fenrivia.chinawisdom.ble3.Ble3Info
import com.fenrivia.chinawisdom.core.http.cache.UserCache

/**
 * 用于处理登录/登出/状态监听
 */
class AuthBridge(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "AuthBridge"
        /**
         * JS must subscribe with exactly this name to receive the map built by
         * sendLoginStatusEvent.
         */
        private const val EVENT_LOGIN_STATUS = "AuthLoginStatusChanged"
    }

    override fun getName(): String {
        return "AuthBridge"
    }

    /**
     * 发送登录状态变化事件
     */
    private fun sendLoginStatusEvent(isLoggedIn: Boolean, userInfo: ReadableMap? = null) {
        // Failures while building or emitting are logged and not rethrown. Because of this,
        // onUserLogin still resolves when the event cannot be sent.
        try {
            val params = Arguments.createMap().apply {
                putBoolean("isLoggedIn", isLoggedIn)
                // The userInfo key is left out when JS passed null, so listeners then see only
                // isLoggedIn. The map forwarded is the one JS supplied, not data read from
                // UserCache.
                userInfo?.let { putMap("userInfo", it) }
            }
            
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_LOGIN_STATUS, params)
            
            ALog.i("登录状态事件发送成功: isLoggedIn=$isLoggedIn")
        } catch (e: Exception) {
            ALog.e("发送登录状态事件失败: ${e.message}")
        }
    }

    /**
     * 用户登录处理方法
     * 由RN端调用此方法，通知Native端处理登录逻辑
     */
    @ReactMethod
    fun onUserLogin(userInfo: ReadableMap?, promise: Promise) {
        try {
            ALog.i("收到RN用户登录请求")

            // UserCache is reloaded before the event is emitted, so native code reacting to the
            // event reads the new user.
            UserCache.loadUserFromUserData()
            ALog.e("用户信息:{}", UserCache.getUser().toString())

            // 发送登录状态变化事件
            sendLoginStatusEvent(true, userInfo)

            // 返回处理结果
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "用户登录处理成功")
            }

            // The promise resolves before the delayed step below. JS does not wait for the second
            // reload or for the native page to be notified.
            promise.resolve(result)
            ALog.i("用户登录处理成功")

            // 在UI队列线程中延迟重新加载用户并通知原生页面
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // This runs 2000 ms later on the UI thread, then reloads the user a second
                    // time before notifying the native page.
                    UserCache.loadUserFromUserData()
                    ALog.e("用户信息2:{}", UserCache.getUser().toString())
                    // This is skipped when getOrNull returns null.
                    NativePageBridge.getOrNull()?.onLogin()
                } catch (e: Exception) {
                }
            }, 2000)

        } catch (e: Exception) {
            ALog.e("用户登录处理失败: ${e.message}")
            promise.reject("USER_LOGIN_ERROR", "用户登录处理失败: ${e.message}", e)
        }
    }

    /**
     * 退出登录处理方法
     * 由RN端调用此方法，通知Native端处理退出登录逻辑
     */
    @ReactMethod
    fun onUserLogout(logoutInfo: ReadableMap?, promise: Promise) {
        try {
            ALog.e("收到RN退出登录通知")
            
            // The cache is cleared synchronously, before the UI-queue work is scheduled and before
            // the promise resolves.
            UserCache.clearUserData()
            ALog.e("退出登录通知处理成功")


            try {
                // The block is queued on the UI queue thread, so it can run after the promise has
                // resolved. The outer catch only covers scheduling; failures inside the block are
                // caught inside it.
                reactContext.runOnUiQueueThread {
                    try {
                        NativePageBridge.getOrNull()?.onLogout()
                        
                        // 通知设备模块断开连接
                        val attr = Ble3Info.deviceSn
                        // A disconnect is attempted only when a device serial is stored; a null or
                        // empty deviceSn skips it.
                        if (!attr.isNullOrEmpty()) {
                            DeviceBindManager.disconnect(attr)
                        }
                    } catch (e: Exception) {
                        ALog.e("断开设备连接失败: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                ALog.e("执行设备断开操作失败: ${e.message}")
            }
            
            // 返回处理结果
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "退出登录处理成功")
            }
            
            // This resolves with success true whatever later happens in the queued page-notify and
            // disconnect block.
            promise.resolve(result)
            
        } catch (e: Exception) {
            ALog.e("退出登录通知处理失败: ${e.message}")
            promise.reject("LOGOUT_NOTIFY_ERROR", "退出登录通知处理失败: ${e.message}", e)
        }
    }

    /**
     * 开始监听登录状态变化
     */
    @ReactMethod
    fun startLoginStatusListener(promise: Promise) {
        // Nothing is registered here. onUserLogin emits the event whether or not this method has
        // been called.
        try {
            ALog.i("开始监听登录状态变化")
            
            // 返回监听启动状态
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "登录状态监听已启动")
            }
            
            promise.resolve(result)
            
        } catch (e: Exception) {
            ALog.e("启动登录状态监听失败: ${e.message}")
            promise.reject("START_LISTENER_ERROR", "启动登录状态监听失败: ${e.message}", e)
        }
    }

    /**
     * 停止监听登录状态变化
     */
    @ReactMethod
    fun stopLoginStatusListener(promise: Promise) {
        // Nothing is unregistered here either. Events from onUserLogin keep being emitted after
        // this call.
        try {
            ALog.i("停止监听登录状态变化")
            
            // 返回停止监听状态
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "登录状态监听已停止")
            }
            
            promise.resolve(result)
            
        } catch (e: Exception) {
            ALog.e("停止登录状态监听失败: ${e.message}")
            promise.reject("STOP_LISTENER_ERROR", "停止登录状态监听失败: ${e.message}", e)
        }
    }

    /**
     * 获取当前登录状态（UserCache），与 AuthLoginStatusChanged 事件同形
     */
    @ReactMethod
    fun getLoginStatus(promise: Promise) {
        try {
            // isLoggedIn comes from UserCache.isLogin(), separately from userInfo. When userInfo
            // is null, the map holds only isLoggedIn.
            val userInfo = UserCache.getUser().userInfo
            promise.resolve(Arguments.createMap().apply {
                putBoolean("isLoggedIn", UserCache.isLogin())
                userInfo?.let {
                    putMap("userInfo", Arguments.createMap().apply {
                        // Only these five fields are copied. The event's userInfo, by contrast, is
                        // whatever map JS passed to onUserLogin, so its keys can differ.
                        putString("aliasId", it.aliasId)
                        putString("userNo", it.userNo)
                        putString("nickname", it.nickname)
                        putString("avatar", it.avatar)
                        putString("phone", it.phone)
                    })
                }
            })
        } catch (e: Exception) {
            ALog.e("获取登录状态失败: ${e.message}")
            promise.reject("GET_LOGIN_STATUS_ERROR", "获取登录状态失败: ${e.message}", e)
        }
    }

    /**
     * 添加事件监听器
     * RN事件系统要求的方法
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // No listener count is kept. sendLoginStatusEvent emits without checking for subscribers.
        ALog.d(TAG, "添加事件监听器: $eventName")
    }

    /**
     * 移除事件监听器
     * RN事件系统要求的方法
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        // Only logs the count. No native state changes when JS removes listeners.
        ALog.d(TAG, "移除事件监听器，数量: $count")
    }
}
