/*
 * Handles WeChat SDK payment callbacks. The intent goes to the application-wide IWXAPI, whose
 * onResp call forwards a payment result to WechatPayBridge and then brings MainActivity forward.
 * Any other response type is only logged, and each callback finishes the activity.
 */
package com.fenrivia.chinawisdom.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.fenrivia.chinawisdom.MainActivity
import com.fenrivia.chinawisdom.MainApplication
import com.fenrivia.chinawisdom.bridge.WechatPayBridge
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付回调Activity
 *
 * 职责：
 * 1. 接收微信SDK的支付回调
 * 2. 将支付结果传递给WechatPayBridge
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private var wxApi: IWXAPI? = null

    companion object {
        private const val TAG = "WXPayEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "WXPayEntryActivity onCreate - 处理微信支付回调")

        // 使用全局实例
        wxApi = MainApplication.wxApi
        if (wxApi == null) {
            Log.e(TAG, "全局微信API实例为空！")
            finish()
            return
        }

        // 处理微信回调
        try {
            wxApi?.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e(TAG, "处理微信支付Intent失败", e)
            e.printStackTrace()
            // Closing here keeps the activity from staying open after a parse failure.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        PushAutoTrackHelper.onNewIntent(this, intent)
        super.onNewIntent(intent)
        Log.d(TAG, "WXPayEntryActivity onNewIntent")
        setIntent(intent)
        // setIntent keeps getIntent current, and the same API instance handles repeat deliveries.
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "微信向应用发起请求: ${req?.type}")
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        val respType = resp?.type
        val respErrCode = resp?.errCode
        Log.d(TAG, "微信支付响应: type=$respType, errCode=$respErrCode")

        when {
            resp?.type == 5 -> {  // 微信支付返回
                val payResp = resp as PayResp
                Log.d(TAG, "微信支付结果: errCode=${payResp.errCode}, errStr=${payResp.errStr}")
                handlePaymentResult(payResp.errCode, payResp.errStr)

                // The label is only logged. Codes other than 0, -1 and -2 all read as a generic
                // failure.
                val result = when (payResp.errCode) {
                    0 -> "支付成功"
                    -1 -> "支付错误"
                    -2 -> "用户取消"
                    else -> "支付失败"
                }
                Log.d(TAG, "支付结果: $result")
                // MainActivity is brought forward for every payment result, whether success,
                // cancel (-2) or error (-1), after the bridge has been told.
                returnToMainApp()
            }
            else -> {
                Log.d(TAG, "其他微信响应类型: ${resp?.type}")
            }
        }
        finish()
    }

    /**
     * Bridge exceptions are logged and swallowed, so onResp still reaches returnToMainApp and
     * finish(). If no bridge instance exists, the result is only logged.
     */
    private fun handlePaymentResult(errCode: Int, errStr: String?) {
        try {
            Log.d(TAG, "处理支付结果: errCode=$errCode, errStr=$errStr")
            // 将结果传递给 WechatPayBridge
            val wechatPayBridge = WechatPayBridge.getInstance()
            if (wechatPayBridge != null) {
                wechatPayBridge.handlePaymentResult(errCode, errStr)
                Log.d(TAG, "支付结果已传递给WechatPayBridge")
            } else {
                Log.e(TAG, "无法获取WechatPayBridge实例")
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理支付结果异常", e)
            e.printStackTrace()
        }
    }

    private fun returnToMainApp() {
        try {
            Log.d(TAG, "返回主应用")

            // 创建启动主Activity的Intent
            val mainIntent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP plus SINGLE_TOP reuses a MainActivity already in the task: it clears what
            // sits above it and hands it this intent through onNewIntent. The from_wechat_pay
            // extra flags the source.
            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            mainIntent.putExtra("from_wechat_pay", true)
            startActivity(mainIntent)

            Log.d(TAG, "已启动主应用Activity")
        } catch (e: Exception) {
            Log.e(TAG, "返回主应用失败", e)
            e.printStackTrace()
        }
    }
}
