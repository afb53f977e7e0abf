/*
 * Calls the Alipay and WeChat bridges through JsSide and checks the maps they resolve with when no
 * wallet app is installed. map() casts a reply's value to the map each bridge resolves with.
 */
package com.fenrivia.chinawisdom.bridge

import android.app.Activity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.stub.rn.JsSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Alipay and WeChat bridges through their served SDKs: no wallet app here, so nothing gets paid or shared. */
@RunWith(RobolectricTestRunner::class)
class PaymentShareBridgesJobsTest {
  private val js = JsSide((RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost)

  private fun map(r: JsSide.Reply) = r.value as ReadableMap

  @Test
  fun alipayPayReportsTheSdksResult() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The React context is resumed on a real activity, so the pay calls have a current activity.
    js.context().onHostResume(activity)
    // An empty orderInfo is rejected by the bridge itself with this literal message, before the
    // SDK is called.
    val empty = map(js.call("AlipayBridge", "pay", "[{\"orderInfo\":\"\"}]"))
    assertEquals("订单信息不能为空", empty.getString("errorMessage"))

    // A non-empty order string does reach the SDK, whose answer comes back with status 5000 and
    // success false.
    val paid = js.call("AlipayBridge", "pay", "[{\"orderInfo\":\"app_id=2021000000000000&biz_content=%7B%7D&sign=abc\"}]")
    // the SDK's own answer, read through handlePaymentResult's code table
    assertEquals(false, map(paid).getBoolean("success"))
    assertEquals("5000", map(paid).getString("resultStatus"))
    assertEquals("重复请求", map(paid).getString("errorMessage"))
  }

  @Test
  fun wechatPayShareAndServiceSayNotInstalled() {
    // Every WeChat call answers as not installed, each in its own field and wording.
    val pay = map(js.call("WechatPayBridge", "pay", "[{\"partnerId\":\"p\",\"prepayId\":\"prepay_id=wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}]"))
    assertEquals(false, pay.getBoolean("success"))
    assertEquals("微信未安装", pay.getString("memo"))

    assertEquals(false, map(js.call("WechatShareBridge", "isWechatInstalled", "[]")).getBoolean("installed"))
    val share = map(js.call("WechatShareBridge", "shareWebpage", "[{\"webpageUrl\":\"https://example.org\",\"title\":\"t\"}]"))
    assertEquals("请先安装微信客户端", share.getString("message"))

    val chat = map(js.call("WechatCustomerServiceBridge", "openCustomerServiceChat", "[{\"corpId\":\"c\",\"url\":\"https://work.weixin.qq.com/kfid/x\"}]"))
    // The customer service chat answers with errCode -2, and support is reported as false.
    assertEquals(-2, chat.getInt("errCode"))
    assertEquals(false, map(js.call("WechatCustomerServiceBridge", "isWechatSupportCustomerService", "[]")).getBoolean("supported"))
  }
}
