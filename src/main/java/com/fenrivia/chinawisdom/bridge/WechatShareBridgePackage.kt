/*
 * Registers WechatShareBridge and WechatCustomerServiceBridge with the React runtime, both built
 * on the same React application context each time modules are created; it adds no views, so
 * createViewManagers returns an empty list.
 */
package com.fenrivia.chinawisdom.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * WeChat modules other than payment: sharing, and the WeCom customer-service chat.
 */
class WechatShareBridgePackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(
      WechatShareBridge(reactContext),
      WechatCustomerServiceBridge(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
