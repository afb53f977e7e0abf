/*
 * Registers AuthBridge as the only native module of this package, built on the React context it is
 * handed, and adds no view managers.
 */
package com.fenrivia.chinawisdom.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The login bridge: JS tells native code of login and logout.
 */
class AuthBridgePackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(
      AuthBridge(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
