/*
 * Registers the app's native modules with React Native. Each call builds a fresh instance of every
 * listed module, bound to the given context, and adds no view managers.
 */
package com.fenrivia.chinawisdom.jsi

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * JSI Modules Package - 注册应用的原生模块
 */
class JsiModulesPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // Constructing MediaFileModule here also runs its init block. That registers it as the shared
    // instance and emits any file queued before it existed.
    return listOf(
      BluetoothModule(reactContext),
      WifiTransferModule(reactContext),
      OTAModule(reactContext),
      WifiSwitchModule(reactContext),
      BackgroundStateModule(reactContext),
      WifiModeModule(reactContext),
      MediaFileModule(reactContext), // 媒体文件模块
      LocationBridge(reactContext), // 使用 Bridge 版本的位置模块
      OpusDecoderModule(reactContext), // Opus 解码模块
      TencentASRModule(reactContext),
      AzureASRModule(reactContext),
      SystemLocaleModule(reactContext),
      CacheDownloadKeepAliveModule(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    // No native UI components are exported, so the list is empty.
    return emptyList()
  }
}
