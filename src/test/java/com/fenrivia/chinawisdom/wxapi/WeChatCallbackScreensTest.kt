/*
 * Runs a WeChat payment and a WeChat share through the React Native bridges to their end, with the
 * test answering as WeChat. Each bridge call leaves its promise unsettled and starts an activity.
 * answer then sends a response the way the SDK delivers it, and building the matching callback
 * screen from that intent settles the promise. replies keeps each promise's outcome by name.
 */
package com.fenrivia.chinawisdom.wxapi

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.MainActivity
import com.fenrivia.chinawisdom.bridge.WechatPayBridge
import com.fenrivia.chinawisdom.bridge.WechatShareBridge
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.fenrivia.chinawisdom.testing.Wait
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WeChat (installed as a package with the meta-data its SDK reads; the test answers for it) reaches the waiting bridges through the callback screens. */
@RunWith(RobolectricTestRunner::class)
class WeChatCallbackScreensTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide((app as ReactApplication).reactNativeHost)
  private val replies = mutableMapOf<String, Any?>()

  /**
   * Resolving stores the first argument and rejecting stores all arguments as a list, so a reply
   * stays null until its promise settles.
   */
  private fun promise(name: String) = PromiseImpl({ replies[name] = it[0] }, { replies[name] = it.toList() })

  private fun requestToWeChat(): Intent {
    // The bridge's request may start after the call returns, so the test waits for a started
    // activity before taking it.
    Wait.until { shadowOf(app).peekNextStartedActivity() != null }
    return shadowOf(app).nextStartedActivity
  }

  /** WeChat sends [resp] to [screen]: the response's bundle in the SDK's envelope, with WeChat's token. */
  private fun answer(screen: Class<*>, resp: BaseResp): Intent {
    // The wrapper reports WeChat's package name, so the message goes out as if WeChat had sent it.
    val weChat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
    MMessageActV2.send(weChat, MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = screen.name
      bundle = Bundle().also { resp.toBundle(it) }
    })
    // send starts the screen through the shadow application. The token extra is then added to that
    // intent before the screen is built from it.
    return shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
  }

  @Test
  fun payAndShareResultsSettleTheWaitingPromises() {
    // The installed package's meta-data supplies the SDK version and the class that pay requests
    // are sent to, which the pay request's component then shows.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.tencent.mm"
      applicationInfo = ApplicationInfo().apply {
        packageName = "com.tencent.mm"
        metaData = Bundle().apply {
          putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT)
          putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry")
        }
      }
    })
    // The fields of a prepaid order, in the form the pay bridge takes them.
    val order = JavaOnlyMap.of("partnerId", "p", "prepayId", "prepay_id=wx1", "nonceStr", "n", "timeStamp", "1", "package", "Sign=WXPay", "sign", "s")
    (js.module("WechatPayBridge") as WechatPayBridge).pay(order, promise("pay"))
    assertEquals("com.tencent.mm.PayEntry", requestToWeChat().component!!.className)
    // Until WeChat answers, the pay promise is still open.
    assertNull(replies["pay"])

    // errCode 0 is success, and the memo it resolves with is checked word for word.
    val payScreen = Robolectric.buildActivity(WXPayEntryActivity::class.java,
      answer(WXPayEntryActivity::class.java, PayResp().apply { errCode = 0; prepayId = "wx1" })).setup().get()
    assertEquals("支付成功", (replies["pay"] as ReadableMap).getString("memo"))
    // After a payment, the callback screen brings MainActivity forward.
    assertEquals(MainActivity::class.java.name, shadowOf(payScreen).nextStartedActivity.component!!.className)

    (js.module("WechatShareBridge") as WechatShareBridge)
      .shareWebpage(JavaOnlyMap.of("webpageUrl", "https://example.org", "title", "t"), promise("share"))
    // A share request is sent to the WeChat package itself.
    assertEquals("com.tencent.mm", requestToWeChat().component!!.packageName)
    assertNull(replies["share"])

    // errCode -2 is the SDK's user-cancel code; it settles the share promise with a message rather
    // than a memo.
    val shareScreen = Robolectric.buildActivity(WXEntryActivity::class.java,
      answer(WXEntryActivity::class.java, SendMessageToWX.Resp().apply { errCode = -2 })).setup().get()
    assertEquals("用户取消", (replies["share"] as ReadableMap).getString("message"))
    // Only a payment brings the main screen forward.
    assertNull(shadowOf(shareScreen).nextStartedActivity)
  }
}
