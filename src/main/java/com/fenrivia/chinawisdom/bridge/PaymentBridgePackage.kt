/*
 * Hands the React runtime two native modules, AlipayBridge then WechatPayBridge, both built on the
 * same React context, and returns no view managers.
 */
package com.fenrivia.chinawisdom.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Payment modules: Alipay and WeChat Pay.
 */
class PaymentBridgePackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(
      AlipayBridge(reactContext),
      WechatPayBridge(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
