/*
 * Checks that JS reaches the app's native modules through the test application's React Native
 * host. It covers a method call by module name, an event emitted natively that reaches JS, and a
 * call into a module built from an autolinked package.
 */
package com.fenrivia.chinawisdom.jsi

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.fenrivia.chinawisdom.utils.LocaleHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** JS reaching the app's modules the way React Native's bridge builds them, from MainApplication's packages. */
@RunWith(RobolectricTestRunner::class)
class ReactModulesTest {

  @Test
  fun jsCallsMethodsAndHearsEvents() {
    val js = JsSide((RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost)

    val locale = LocaleHelper.getSystemLocale()
    // The tag joins language and country with a hyphen, so an en_GB locale gives "en-GB".
    assertEquals("${locale.language}-${locale.country}", js.call("SystemLocale", "getSystemLanguageTag", "[]").value)

    // as MainActivity.onStop does
    BackgroundStateModule.getSharedInstance()!!.sendWillEnterBackgroundEvent()
    val event = js.events().last()
    assertEquals("BackgroundStateChanged", event.name)
    assertEquals("WillEnterBackground", (event.data as ReadableMap).getString("type"))
    // A background event on its own leaves the reset flag false.
    assertEquals(false, js.call("BackgroundStateModule", "isStateReset", "[]").value)

    // a module of an autolinked npm package, built lazily from its TurboReactPackage
    assertEquals(false, js.call("RNShare", "isPackageInstalled", "[\"com.tencent.mm\"]").value)
  }
}
