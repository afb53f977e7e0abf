package com.fenrivia.chinawisdom.jsi

import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ViewManager
import com.fenrivia.chinawisdom.bridge.AlipayBridge
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.fenrivia.chinawisdom.stub.rn.ShadowArguments
import com.fenrivia.chinawisdom.stub.rn.ShadowBridgeReactContext
import com.fenrivia.chinawisdom.utils.LocaleHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** JS reaching the app's modules the way React Native's bridge builds them, from their packages. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowBridgeReactContext::class], instrumentedPackages = ["com.facebook.react.bridge"])
class ReactModulesTest {

  /**
   * JsiModulesPackage's list less CacheDownloadKeepAliveModule, and AlipayBridge from
   * PaymentBridgePackage: those packages compile only with MainActivity / MainApplication (README).
   */
  private class InBuildModules : ReactPackage {
    override fun createNativeModules(c: ReactApplicationContext): List<NativeModule> = listOf(
      BluetoothModule(c), WifiTransferModule(c), OTAModule(c), WifiSwitchModule(c), BackgroundStateModule(c),
      WifiModeModule(c), MediaFileModule(c), LocationBridge(c), OpusDecoderModule(c), TencentASRModule(c),
      AzureASRModule(c), SystemLocaleModule(c), AlipayBridge(c))

    override fun createViewManagers(c: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
  }

  @Test
  fun jsCallsMethodsAndHearsEvents() {
    val js = JsSide(PackageList(null).packages + InBuildModules())

    val locale = LocaleHelper.getSystemLocale()
    assertEquals("${locale.language}-${locale.country}", js.call("SystemLocale", "getSystemLanguageTag", "[]").value)

    // as MainActivity.onStop does
    BackgroundStateModule.getSharedInstance()!!.sendWillEnterBackgroundEvent()
    val event = js.events().last()
    assertEquals("BackgroundStateChanged", event.name)
    assertEquals("WillEnterBackground", (event.data as ReadableMap).getString("type"))
    assertEquals(false, js.call("BackgroundStateModule", "isStateReset", "[]").value)

    // a module of an autolinked npm package, built lazily from its TurboReactPackage
    assertEquals(false, js.call("RNShare", "isPackageInstalled", "[\"com.tencent.mm\"]").value)
  }
}
