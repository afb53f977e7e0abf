/*
 * Puts NativePageBridge into the React runtime as its only native module, created with the given
 * React application context; it adds no views, so the view-manager list stays empty.
 */
package com.fenrivia.chinawisdom.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The native page bridge: device, recording and sync status for the JS pages.
 */
class NativePageBridgePackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(
      NativePageBridge(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
