/*
 * Opens a WeChat customer service chat from React Native, and reports whether WeChat is installed
 * and new enough to support it. Each exported method reads the shared IWXAPI in
 * MainApplication.wxApi, checks that it exists, then queries it or sends a request through it. The
 * module keeps no state of its own. Every outcome, including failures and exceptions, resolves the
 * promise with a map rather than rejecting it. JavaScript callers must therefore read the success
 * and errCode fields, or the installed and supported flags.
 */
package com.fenrivia.chinawisdom.bridge

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.fenrivia.chinawisdom.MainApplication
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * 微信客服会话桥接模块
 * 提供原生微信客服会话功能
 * 使用全局微信SDK实例
 */
class WechatCustomerServiceBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "WechatCustomerServiceBridge"
        /**
         * This is the name getName returns, and JavaScript looks the module up by it.
         */
        private const val MODULE_NAME = "WechatCustomerServiceBridge"
        // 打开微信客服会话所需的最低微信API版本 (0x26070900)
        private const val SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT = 0x26070900
    }

    init {
        Log.d(TAG, "WechatCustomerServiceBridge构造完成，使用全局微信SDK实例")
    }

    override fun getName(): String {
        return MODULE_NAME
    }
    
    /**
     * 获取全局微信SDK实例
     */
    private fun getWxApi(): IWXAPI? {
        // Returns whatever MainApplication holds at this moment, so null means no SDK instance has
        // been set there; nothing in this module creates one.
        return MainApplication.wxApi
    }
    
    /**
     * 检查全局微信SDK是否已初始化
     */
    private fun ensureWechatSDKInitialized(): Boolean {
        // Only tests for null and logs the result; it initialises nothing, although all three
        // exported methods call it first as their gate.
        val api = getWxApi()
        if (api != null) {
            Log.d(TAG, "微信SDK已初始化（全局单例）")
            return true
        } else {
            Log.e(TAG, "微信SDK未初始化！请检查MainApplication")
            return false
        }
    }

    /**
     * 打开微信客服会话
     * @param params ReactNative传入的参数
     * @param promise ReactNative的Promise回调
     */
    @ReactMethod
    fun openCustomerServiceChat(params: ReadableMap, promise: Promise) {
        Log.d(TAG, "开始打开微信客服会话")

        // 确保全局微信SDK已初始化
        if (!ensureWechatSDKInitialized()) {
            // Code -1 covers both a missing SDK and any exception thrown below; -2 to -5 mean not
            // installed, version too old, bad parameters and a refused send.
            promise.resolve(createErrorResult(-1, "微信SDK初始化失败"))
            return
        }

        // Reading the global a second time lets the compiler treat api as non-null after this
        // check, and it also covers the field becoming null between the two reads.
        val api = getWxApi()
        if (api == null) {
            promise.resolve(createErrorResult(-1, "微信SDK未初始化"))
            return
        }

        try {
            // 检查微信是否已安装
            if (!api.isWXAppInstalled) {
                promise.resolve(createErrorResult(-2, "微信未安装，请先安装微信客户端"))
                return
            }

            // 检查微信版本是否支持
            val supportAPI = api.wxAppSupportAPI
            // A supportAPI below the constant returns -3 before any parameter is read; a value
            // equal to it passes.
            if (supportAPI < SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
                promise.resolve(createErrorResult(-3, "微信版本不支持客服功能，请更新微信到最新版本"))
                return
            }

            // 获取必要参数
            val corpId = params.getString("corpId")
            // Both values are nullable, so a null value and an empty string are each rejected with
            // -4 below.
            val url = params.getString("url")

            // 验证参数
            if (corpId.isNullOrEmpty()) {
                promise.resolve(createErrorResult(-4, "企业ID不能为空"))
                return
            }

            if (url.isNullOrEmpty()) {
                promise.resolve(createErrorResult(-4, "客服URL不能为空"))
                return
            }

            // 验证URL格式
            if (!url.startsWith("https://work.weixin.qq.com/kfid/")) {
                promise.resolve(createErrorResult(-4, "客服URL格式错误"))
                return
            }

            Log.d(TAG, "微信客服会话参数:")
            Log.d(TAG, "  corpId: $corpId")
            Log.d(TAG, "  url: $url")

            // 创建微信客服请求（全局SDK模式）
            val req = WXOpenCustomerServiceChat.Req()
            req.corpId = corpId
            req.url = url

            // 发送请求到微信
            val success = api.sendReq(req)

            // A true result only means sendReq accepted the request, so the promise resolves
            // before anything about the chat itself is known; a false result gives -5.
            if (success) {
                Log.d(TAG, "微信客服会话请求发送成功")
                promise.resolve(createSuccessResult())
            } else {
                Log.e(TAG, "微信客服会话请求发送失败")
                promise.resolve(createErrorResult(-5, "打开客服会话失败"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "打开客服会话异常", e)
            // A null exception message falls back to fixed text, so errMsg is always a non-null
            // string for JavaScript.
            promise.resolve(createErrorResult(-1, e.message ?: "未知错误"))
        }
    }



    /**
     * 检查微信是否已安装
     */
    @ReactMethod
    fun isWechatInstalled(promise: Promise) {
        // A missing SDK, a null api and a thrown exception all report installed as false, so false
        // does not tell "not installed" apart from "could not check".
        try {
            if (!ensureWechatSDKInitialized()) {
                promise.resolve(WritableNativeMap().apply {
                    putBoolean("installed", false)
                })
                return
            }
            
            val api = getWxApi()
            val installed = api?.isWXAppInstalled ?: false
            promise.resolve(WritableNativeMap().apply {
                putBoolean("installed", installed)
            })
        } catch (e: Exception) {
            Log.e(TAG, "检查微信安装状态异常", e)
            promise.resolve(WritableNativeMap().apply {
                putBoolean("installed", false)
            })
        }
    }

    /**
     * 获取微信版本是否支持客服功能
     */
    @ReactMethod
    fun isWechatSupportCustomerService(promise: Promise) {
        try {
            if (!ensureWechatSDKInitialized()) {
                promise.resolve(WritableNativeMap().apply {
                    putBoolean("supported", false)
                })
                return
            }
            
            val api = getWxApi()
            // A null api yields 0, which is below the constant and so reports unsupported.
            val supportAPI = api?.wxAppSupportAPI ?: 0
            // Uses >= so that a value equal to the constant counts as supported, matching the <
            // test that openCustomerServiceChat uses to reject.
            val supported = supportAPI >= SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT
            
            Log.d(TAG, "微信版本检查: supportAPI=$supportAPI, required=$SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT, supported=$supported")
            
            promise.resolve(WritableNativeMap().apply {
                putBoolean("supported", supported)
            })
        } catch (e: Exception) {
            Log.e(TAG, "检查微信版本支持异常", e)
            promise.resolve(WritableNativeMap().apply {
                putBoolean("supported", false)
            })
        }
    }
    
    /**
     * 创建成功结果
     */
    private fun createSuccessResult(): WritableMap {
        return WritableNativeMap().apply {
            putBoolean("success", true)
            // Success always carries errCode 0, which no error path uses, so errCode alone tells
            // the cases apart.
            putInt("errCode", 0)
            putString("errMsg", "成功")
        }
    }

    /**
     * 创建错误结果
     */
    private fun createErrorResult(errCode: Int, errMsg: String): WritableMap {
        return WritableNativeMap().apply {
            putBoolean("success", false)
            putInt("errCode", errCode)
            putString("errMsg", errMsg)
        }
    }
}
