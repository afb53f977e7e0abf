/*
 * Starts a WeChat Pay request from React Native and keeps the JavaScript promise open until a
 * payment result is passed back in. pay checks the shared IWXAPI from MainApplication, validates
 * six required parameters and builds a PayReq. If sendReq accepts the request, pay stores the
 * promise in currentPaymentPromise instead of resolving it. handlePaymentResult must later be
 * called with WeChat's integer error code to resolve that stored promise. The companion keeps the
 * most recently constructed bridge so that code outside React can reach it. Outcomes resolve,
 * never reject, with success, resultStatus, result and memo, plus errorMessage on failure.
 */
package com.fenrivia.chinawisdom.bridge

import android.text.TextUtils
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.fenrivia.chinawisdom.MainApplication
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * 微信支付桥接模块
 * 提供原生微信支付功能
 * 使用全局微信SDK实例
 */
class WechatPayBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "WechatPayBridge"
        private const val MODULE_NAME = "WechatPayBridge"

        // 微信支付错误码
        private const val WX_SUCCESS = "0"
        /**
         * These are held as text because they go into resultStatus; handlePaymentResult builds the
         * same text from an integer with toString, so -2 there also becomes "-2".
         */
        private const val WX_ERR_COMMON = "-1"
        private const val WX_ERR_USER_CANCEL = "-2"
        private const val WX_ERR_SENT_FAIL = "-3"
        private const val WX_ERR_AUTH_DENY = "-4"
        private const val WX_ERR_UNSUPPORT = "-5"

        // 单例实例，供支付结果回调使用
        @Volatile
        private var instance: WechatPayBridge? = null

        /**
         * Returns null until a bridge has been constructed; each new bridge overwrites the
         * previous one, so getInstance only reaches the newest bridge and its pending promise.
         */
        fun getInstance(): WechatPayBridge? = instance
    }

    /**
     * Set just before sendReq and cleared whenever that payment ends, whether by a refused send,
     * an exception or handlePaymentResult.
     */
    private var currentPaymentPromise: Promise? = null

    init {
        // 设置单例实例
        instance = this
        // instance is assigned in init, so getInstance returns this bridge as soon as React
        // constructs it.
        Log.d(TAG, "WechatPayBridge构造完成，使用全局微信SDK实例")
    }

    override fun getName(): String {
        return MODULE_NAME
    }
    
    /**
     * 获取全局微信SDK实例
     */
    private fun getWxApi(): IWXAPI? {
        return MainApplication.wxApi
    }
    
    /**
     * 检查全局微信SDK是否已初始化
     */
    private fun ensureWechatSDKInitialized(): Boolean {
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
     * 发起微信支付
     * @param paymentParams ReactNative传入的支付参数
     * @param promise ReactNative的Promise回调
     */
    @ReactMethod
    fun pay(paymentParams: ReadableMap, promise: Promise) {
        Log.d(TAG, "开始微信支付流程")

        // 确保全局微信SDK已初始化
        if (!ensureWechatSDKInitialized()) {
            // Every failure before sendReq resolves at once and leaves currentPaymentPromise
            // untouched.
            promise.resolve(createErrorResult(WX_ERR_COMMON, "微信SDK初始化失败", "无法初始化微信SDK，请检查配置"))
            return
        }

        val api = getWxApi()
        if (api == null) {
            promise.resolve(createErrorResult(WX_ERR_COMMON, "微信SDK未初始化", "微信SDK初始化失败"))
            return
        }

        try {
            // 检查微信是否已安装
            val isWXInstalled = api.isWXAppInstalled
            Log.d(TAG, "微信安装状态: $isWXInstalled")

            if (!isWXInstalled) {
                promise.resolve(createErrorResult(WX_ERR_COMMON, "微信未安装", "请先安装微信客户端"))
                return
            }

            // 检查微信版本是否支持
            val supportAPI = api.wxAppSupportAPI
            Log.d(TAG, "微信支持的API版本: $supportAPI, 需要的版本: 5")

            // The threshold is a literal compared directly with wxAppSupportAPI; a lower value
            // resolves with resultStatus "-5".
            if (supportAPI < 5) {
                promise.resolve(createErrorResult(WX_ERR_UNSUPPORT, "微信版本不支持", "请更新微信到最新版本"))
                return
            }

            // 验证必要的支付参数
            val requiredParams = arrayOf("partnerId", "prepayId", "nonceStr", "timeStamp", "package", "sign")
            for (param in requiredParams) {
                // A key fails when it is absent or its value is null or empty; only the first
                // failing key, in array order, is named in errorMessage.
                if (!paymentParams.hasKey(param) || TextUtils.isEmpty(paymentParams.getString(param))) {
                    promise.resolve(createErrorResult(WX_ERR_COMMON, "参数错误", "缺少必要参数: $param"))
                    return
                }
            }

            // 获取prepayId
            val originalPrepayId = paymentParams.getString("prepayId") ?: ""
            var cleanPrepayId = originalPrepayId

            // 移除可能的前缀（如果有的话）
            if (cleanPrepayId.startsWith("prepay_id=")) {
                // For example, "prepay_id=abc" becomes "abc", while a value without the prefix
                // passes through unchanged.
                cleanPrepayId = cleanPrepayId.removePrefix("prepay_id=")
            }

            // 创建微信支付请求
            val req = PayReq().apply {
                appId = "YOUR_WECHAT_APP_ID" // 微信AppId
                partnerId = paymentParams.getString("partnerId") ?: ""
                prepayId = cleanPrepayId
                packageValue = paymentParams.getString("package") ?: "Sign=WXPay"
                nonceStr = paymentParams.getString("nonceStr") ?: ""
                timeStamp = paymentParams.getString("timeStamp") ?: ""
                sign = paymentParams.getString("sign") ?: ""
            }

            Log.d(TAG, "微信支付请求参数:")
            Log.d(TAG, "  appId: ${req.appId}")
            Log.d(TAG, "  partnerId: ${req.partnerId}")
            Log.d(TAG, "  prepayId: ${req.prepayId} (原始: $originalPrepayId)")
            Log.d(TAG, "  packageValue: ${req.packageValue}")
            Log.d(TAG, "  nonceStr: ${req.nonceStr}")
            Log.d(TAG, "  timeStamp: ${req.timeStamp}")
            Log.d(TAG, "  sign: ${req.sign}")

            // 保存promise引用，用于后续回调
            currentPaymentPromise = promise

            // 发起微信支付
            val success = api.sendReq(req)

            if (!success) {
                // Clearing the stored reference on a refused send means a late handlePaymentResult
                // cannot resolve this promise a second time.
                currentPaymentPromise = null
                promise.resolve(createErrorResult(WX_ERR_SENT_FAIL, "发送支付请求失败", "微信支付请求发送失败"))
            }
            // 发送成功时由handlePaymentResult完成promise

        } catch (e: Exception) {
            // Clearing here covers an exception thrown by sendReq after the promise had already
            // been stored.
            currentPaymentPromise = null
            promise.resolve(createErrorResult(WX_ERR_COMMON, "支付异常", e.message ?: "未知错误"))
        }
    }

    /**
     * 处理微信支付回调结果
     */
    fun handlePaymentResult(errCode: Int, errStr: String?) {
        // Returns silently when no payment is pending, so unexpected or repeated results are
        // ignored; clearing before resolving ensures each promise is resolved only once.
        val promise = currentPaymentPromise ?: return
        currentPaymentPromise = null

        val result = WritableNativeMap().apply {
            // For example, errCode -2 gives success false, resultStatus "-2" and memo "用户取消";
            // errorMessage is errStr, or that same memo text when errStr is null.
            putBoolean("success", errCode == 0)
            putString("resultStatus", errCode.toString())
            putString("result", "")
            putString("memo", getErrorMessage(errCode))
            if (errCode != 0) {
                putString("errorMessage", errStr ?: getErrorMessage(errCode))
            }
        }

        promise.resolve(result)
    }

    /**
     * 创建统一的错误结果对象
     */
    private fun createErrorResult(resultStatus: String, memo: String, errorMessage: String): WritableMap {
        // Uses the same keys as the map from handlePaymentResult, so JavaScript reads one shape
        // whether the failure came before or after sendReq.
        return WritableNativeMap().apply {
            putBoolean("success", false)
            putString("resultStatus", resultStatus)
            putString("result", "")
            putString("memo", memo)
            putString("errorMessage", errorMessage)
        }
    }

    /**
     * 获取错误码对应的消息
     */
    private fun getErrorMessage(errCode: Int): String {
        // Any code outside 0 to -5 is reported with the number itself; for example, -6 gives
        // "未知错误码: -6".
        return when (errCode) {
            0 -> "支付成功"
            -1 -> "普通错误"
            -2 -> "用户取消"
            -3 -> "发送失败"
            -4 -> "授权失败"
            -5 -> "微信不支持"
            else -> "未知错误码: $errCode"
        }
    }

    /**
     * 发送事件到JavaScript端
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        // Emits through React Native's device event emitter, where JavaScript listeners subscribe
        // by eventName.
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
}
