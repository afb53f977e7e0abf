/*
 * Exposes Alipay payment to React Native as the module "AlipayBridge". JS calls pay with a map
 * holding orderInfo; the string is checked, then passed to the Alipay SDK's PayTask.payV2 on a new
 * background thread. The SDK's result map is posted back through mainHandler, where
 * handlePaymentResult turns resultStatus into a success flag and an errorMessage. Every outcome
 * resolves the promise with the same map shape, built either by createErrorResult or by
 * handlePaymentResult: a missing activity, empty order info and an SDK exception all resolve this
 * way too. Reject is never called, so JS must read the success field.
 */
package com.fenrivia.chinawisdom.bridge

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.Executors

/**
 * 支付宝桥接模块
 * 负责处理支付宝支付相关的 React Native 调用
 */
class AlipayBridge(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper, so results produced on the payment thread are handed back to the
     * promise on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "AlipayBridge"
        private const val MODULE_NAME = "AlipayBridge"

        // 支付宝支付状态码常量
        private const val PAY_SUCCESS = "9000"      // 支付成功
        private const val PAY_PROCESSING = "8000"   // 支付处理中
        private const val PAY_FAILED = "4000"       // 订单支付失败
        private const val PAY_CANCEL = "6001"       // 用户中途取消
        private const val PAY_NETWORK_ERROR = "6002" // 网络连接出错
        private const val PAY_UNKNOWN = "6004"      // 支付结果未知
        private const val PAY_REPEAT = "5000"       // 重复请求
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    /**
     * 支付宝支付
     * @param paymentParams JS传入的支付参数，包含orderInfo
     * @param promise Promise对象，用于返回支付结果
     */
    @ReactMethod
    fun pay(paymentParams: ReadableMap, promise: Promise) {
        // Read once on the calling thread and captured by the payment thread below. The PayTask is
        // constructed with this activity.
        val activity = currentActivity
        if (activity == null) {
            promise.resolve(createErrorResult("6000", "Activity不可用", "无法获取当前Activity"))
            return
        }

        // A null value is turned into an empty string, so the single isEmpty check rejects both
        // null and "" with local code "6000".
        val orderInfo = paymentParams.getString("orderInfo") ?: ""
        if (TextUtils.isEmpty(orderInfo)) {
            promise.resolve(createErrorResult("6000", "参数错误", "订单信息不能为空"))
            return
        }

        // 详细的调试日志
        Log.d(TAG, "支付宝支付开始")
        Log.d(TAG, "orderInfo长度: ${orderInfo.length}")
        Log.d(TAG, "orderInfo内容: $orderInfo")

        // 检查关键参数
        if (orderInfo.contains("app_id=")) {
            // Captures the text after app_id= up to the next '&'. For example,
            // "app_id=abc&method=x" gives "abc". The value is only logged.
            val appIdMatch = Regex("app_id=([^&]+)").find(orderInfo)
            val appId = appIdMatch?.groupValues?.get(1)
            Log.d(TAG, "提取的app_id: $appId")
        }
        if (orderInfo.contains("sign=")) {
            // Only the length of the captured signature is logged. For example, "sign=ab%2B&x"
            // logs 6.
            val signMatch = Regex("sign=([^&]+)").find(orderInfo)
            val signLength = signMatch?.groupValues?.get(1)?.length
            Log.d(TAG, "签名存在，长度: $signLength")
        }

        // 在子线程中执行支付
        Thread {
            // payV2 is a blocking call, so it runs on its own thread. This try covers both
            // building the PayTask and the call itself.
            try {
                Log.d(TAG, "开始调用PayTask.payV2")
                // 构建 PayTask 对象
                val alipay = PayTask(activity)
                // 调用支付SDK
                val result = alipay.payV2(orderInfo, true)
                Log.d(TAG, "PayTask.payV2调用完成")

                Log.d(TAG, "支付结果: $result")

                // 在主线程处理结果并返回给JS
                mainHandler.post {
                    // The raw SDK map is interpreted on the main thread. The promise is resolved
                    // there.
                    handlePaymentResult(result, promise)
                }

            } catch (e: Exception) {
                Log.e(TAG, "支付异常", e)
                // Exceptions resolve rather than reject, with status "6000" and the exception
                // message, or "未知错误" when the message is null.
                mainHandler.post {
                    promise.resolve(
                        createErrorResult(
                            "6000",
                            "支付异常",
                            e.message ?: "未知错误"
                        )
                    )
                }
            }
        }.start()
    }

    /**
     * 处理支付宝SDK返回的支付结果
     * 根据resultStatus进行判断
     * @param result 支付宝SDK返回的支付结果
     * @param promise Promise对象
     */
    private fun handlePaymentResult(result: Map<String, String>, promise: Promise) {
        Log.d(TAG, "处理支付结果开始")
        Log.d(TAG, "完整结果: $result")

        // Missing keys become empty strings. An empty resultStatus falls into the else branch and
        // gives "未知错误状态码: , 详情: <memo>".
        val resultStatus = result["resultStatus"] ?: ""
        val resultInfo = result["result"] ?: ""
        val memo = result["memo"] ?: ""

        Log.d(TAG, "resultStatus: $resultStatus")
        Log.d(TAG, "resultInfo: $resultInfo")
        Log.d(TAG, "memo: $memo")

        val resultData = WritableNativeMap()

        // 根据resultStatus进行判断
        val isSuccess = when (resultStatus) {
            "9000" -> {
                // 订单支付成功
                Log.d(TAG, "支付成功")
                // Only "9000" yields success true. This is also the only branch that sets no
                // errorMessage.
                true
            }

            "8000" -> {
                // 正在处理中，支付结果未知
                Log.d(TAG, "支付处理中")
                resultData.putString("errorMessage", "正在处理中，支付结果未知")
                // "8000" is reported as success false even though the payment may still complete.
                // JS has to treat this code separately if it needs to.
                false
            }

            "4000" -> {
                // 订单支付失败
                Log.e(TAG, "支付失败: $memo")
                resultData.putString("errorMessage", "订单支付失败: $memo")
                false
            }

            "5000" -> {
                // 重复请求
                Log.w(TAG, "重复请求")
                resultData.putString("errorMessage", "重复请求")
                false
            }

            "6000" -> {
                // 本地错误
                Log.e(TAG, "本地错误: $memo")
                resultData.putString("errorMessage", "本地错误: $memo")
                false
            }

            "6001" -> {
                // 用户中途取消操作
                Log.d(TAG, "用户取消支付")
                resultData.putString("errorMessage", "用户中途取消")
                false
            }

            "6002" -> {
                // 网络连接出错
                Log.e(TAG, "网络错误: $memo")
                resultData.putString("errorMessage", "网络连接出错: $memo")
                false
            }

            "6004" -> {
                // 支付结果未知
                Log.e(TAG, "支付结果未知: $memo")
                resultData.putString("errorMessage", "支付结果未知: $memo")
                false
            }

            else -> {
                // 其他未知错误
                Log.e(TAG, "未知错误状态码: $resultStatus, memo: $memo")
                resultData.putString("errorMessage", "未知错误状态码: $resultStatus, 详情: $memo")
                false
            }
        }

        // 构建返回给JS的结果
        resultData.putBoolean("success", isSuccess)
        // These keys are written after the when for every status, so JS always gets success,
        // resultStatus, result and memo. errorMessage is added for every status except "9000".
        resultData.putString("resultStatus", resultStatus)
        resultData.putString("result", resultInfo)
        resultData.putString("memo", memo)

        Log.d(TAG, "支付结果处理完成，返回给RN")
        promise.resolve(resultData)
    }

    /**
     * 创建错误结果
     * @param resultStatus 结果码
     * @param memo 描述
     * @param errorMessage 错误信息
     * @return 错误结果Map
     */
    private fun createErrorResult(
        resultStatus: String,
        memo: String,
        errorMessage: String
    ): WritableMap {
        // Mirrors the shape from handlePaymentResult, with an empty result. For example, a missing
        // activity gives success false, resultStatus "6000" and memo "Activity不可用".
        val result = WritableNativeMap()
        result.putBoolean("success", false)
        result.putString("resultStatus", resultStatus)
        result.putString("result", "")
        result.putString("memo", memo)
        result.putString("errorMessage", errorMessage)
        return result
    }
    

    /**
     * 发送事件到JS端
     * @param eventName 事件名称
     * @param params 事件参数
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        // The device event emitter is looked up on each call, and params are emitted under
        // eventName to JS subscribers.
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
}
