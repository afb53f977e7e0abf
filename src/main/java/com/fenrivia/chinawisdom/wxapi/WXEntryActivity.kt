/*
 * Receives WeChat SDK callbacks in an entry activity. onCreate and onNewIntent pass the incoming
 * intent to the application-wide IWXAPI, which calls onReq or onResp on this activity. onResp
 * dispatches on the response type: payment results go to WechatPayBridge and, on success, bring
 * MainActivity forward; share results go to WechatShareBridge; login results are only logged. Both
 * callbacks end with finish(), so the activity lives for a single delivery.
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
import com.fenrivia.chinawisdom.bridge.WechatShareBridge
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity: Activity(), IWXAPIEventHandler {
    private var wxApi: IWXAPI? = null

    companion object {
        private const val TAG = "WXEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "WXEntryActivity onCreate")

        // 使用全局实例
        wxApi = MainApplication.wxApi
        // Without the shared instance nothing can parse the intent, so the activity closes at once
        // instead of staying open with no callback coming.
        if (wxApi == null) {
            Log.e(TAG, "全局微信API实例为空！")
            finish()
            return
        }

        // 处理微信回调
        try {
            wxApi?.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e(TAG, "处理微信Intent失败", e)
            e.printStackTrace()
        }
    }

    /**
     * setIntent makes getIntent return the newest delivery. The ?. call skips handling when
     * onCreate found no API instance.
     */
    override fun onNewIntent(intent: Intent) {
        PushAutoTrackHelper.onNewIntent(this, intent)
        super.onNewIntent(intent)
        Log.d(TAG, "WXEntryActivity onNewIntent")
        setIntent(intent)

        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "微信向应用发起请求: ${req?.type}")
        // 关闭当前 Activity
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        val respType = resp?.type
        val respErrCode = resp?.errCode
        Log.d(TAG, "应用向微信请求的响应: type=$respType, errCode=$respErrCode")

        when {
            resp?.type == 5 -> {  // 微信支付返回
                val payResp = resp as PayResp
                Log.d(TAG, "微信支付结果: errCode=${payResp.errCode}, errStr=${payResp.errStr}")
                handlePaymentResult(payResp.errCode, payResp.errStr)

                // The label only feeds the log below, and the bridge has already received the raw
                // code. For example, errCode -3 matches no branch and reads as a generic failure.
                val result = when (payResp.errCode) {
                    0 -> "支付成功"
                    -1 -> "支付错误"
                    -2 -> "用户取消"
                    else -> "支付失败"
                }
                Log.d(TAG, "支付结果: $result")

                // Only a successful payment brings the main screen forward. Cancel and error just
                // close this activity.
                if (payResp.errCode == 0) {
                    returnToMainApp()
                }
            }
            resp?.type == 1 -> {  // 微信登录返回
                Log.d(TAG, "微信登录结果: errCode=${resp.errCode}")
            }
            resp?.type == 2 -> {  // 微信分享返回
                val shareResp = resp
                Log.d(TAG, "微信分享结果: errCode=${shareResp.errCode}, errStr=${shareResp.errStr}")
                handleShareResult(shareResp.errCode, shareResp.errStr)
            }
            else -> {
                Log.d(TAG, "其他微信响应类型: ${resp?.type}")
            }
        }
        finish()
    }

    /**
     * Exceptions from the bridge are caught and logged, so onResp still reaches finish(). If no
     * bridge instance exists, the result is dropped after logging.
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

    /**
     * 处理微信分享结果
     */
    private fun handleShareResult(errCode: Int, errStr: String?) {
        try {
            Log.d(TAG, "处理分享结果: errCode=$errCode, errStr=$errStr")
            // 将结果传递给 WechatShareBridge
            val wechatShareBridge = WechatShareBridge.getInstance()
            if (wechatShareBridge != null) {
                wechatShareBridge.handleShareResult(errCode, errStr)
                Log.d(TAG, "分享结果已传递给WechatShareBridge")
            } else {
                Log.e(TAG, "无法获取WechatShareBridge实例")
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理分享结果异常", e)
            e.printStackTrace()
        }
    }

    private fun returnToMainApp() {
        try {
            Log.d(TAG, "尝试返回主应用")

            // 创建启动主Activity的Intent
            val mainIntent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and
            // delivers this intent to its onNewIntent instead of creating a new instance. The
            // from_wechat_pay extra marks the launch as coming from here.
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
