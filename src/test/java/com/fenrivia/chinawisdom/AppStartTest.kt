/*
 * Robolectric tests of app start-up. The application is created lazily, on the first
 * getApplication call, so each test starts the app the way the launcher does. Test a checks every
 * onCreate step and then the consent flow. Test b covers a start after consent: it stores consent
 * before the application exists. Name order makes a run first.
 */
package com.fenrivia.chinawisdom

import android.os.Looper
import android.view.View
import com.facebook.soloader.SoLoader
import com.fenrivia.chinawisdom.bridge.NativeDataObserver
import com.fenrivia.chinawisdom.cache.PrivacyPolicyCache
import com.fenrivia.chinawisdom.stub.Launcher
import com.fenrivia.chinawisdom.ui.other.PrivacyConsentActivity
import com.fenrivia.chinawisdom.userdata.UserData
import com.qihoo.smartvox.device.SmartVox
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.SensorsDataAPIEmptyImplementation
import com.syvivel.common.utils.SystemUtils
import com.syvivel.xyhttp.core.XyHttpUtils
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.getStaticField

/**
 * The app's start as Android's launcher makes it: MainApplication.onCreate's steps, then the launcher
 * activity's route (consent screen until consent is stored, the main screen after). The first start
 * runs first, in a fresh process: onCreate's static effects are its own.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppStartTest {

  /**
   * Any instance other than SensorsDataAPIEmptyImplementation counts as analytics having started.
   */
  private fun analyticsStarted(app: MainApplication) =
    SensorsDataAPI.sharedInstance(app) !is SensorsDataAPIEmptyImplementation

  @Test
  fun a_firstStartRunsEveryStepAndAsksForConsent() {
    // Because of LazyApplication, MainApplication is created here and its onCreate runs.
    val app = RuntimeEnvironment.getApplication() as MainApplication // the process starts

    // Both the resources and the JVM default locale must be Chinese (China), whatever the test
    // machine's locale is.
    assertEquals(Locale("zh", "CN"), app.resources.configuration.locales[0])
    assertEquals(Locale("zh", "CN"), Locale.getDefault())
    assertSame(app, SystemUtils.context)
    // XyHttpUtils.init must have run with a Context on the main looper, so listener calls land on
    // the main thread.
    assertSame(Looper.getMainLooper(), getStaticField<android.os.Handler>(XyHttpUtils::class.java, "mainHandler").looper)
    assertSame(app, SmartVox.appContext)
    assertTrue(getStaticField<Boolean>(SmartVox::class.java, "isInit"))
    assertNotNull(MainApplication.wxApi)
    assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER" })
    assertSame(app, getField<Any>(NativeDataObserver.getInstance(), "appContext"))
    // Analytics stays off before consent, and it is still off after the consent screen is shown.
    assertFalse(analyticsStarted(app))
    assertTrue(SoLoader.isInitialized())
    assertNotNull(app.reactNativeHost.reactInstanceManager) // what MainActivity (bridge, not the new architecture) uses
    assertSame(app, getStaticField<Any>(UserData::class.java, "applicationContext"))

    val launcher = Launcher()
    // launch goes through SplashActivity, which routes to the consent screen while no consent is
    // stored.
    val consent = launcher.launch()
    assertEquals(listOf(SplashActivity::class.java, PrivacyConsentActivity::class.java), launcher.shown.map { it.javaClass })
    val texts = Launcher.texts(consent)
    assertTrue(texts.toString(), texts.any { it.endsWith(": " + app.getString(R.string.privacy_content_1)) })
    assertTrue(texts.toString(), texts.any { it.endsWith(": " + app.getString(R.string.privacy_content_2)) })
    assertFalse(analyticsStarted(app))

    // Agreeing stores consent, starts analytics and opens MainActivity, which follow returns.
    consent.findViewById<View>(R.id.btn_agree)!!.performClick()
    assertTrue(launcher.follow() is MainActivity)
    assertTrue(PrivacyPolicyCache.getPrivacyConsent())
    assertTrue(analyticsStarted(app))
  }

  @Test
  fun b_withConsentStoredTheMainScreenOpens() {
    // Stored before the application is created, so onCreate already sees consent and starts
    // analytics.
    Launcher.consentStoredByAnEarlierRun()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertTrue(analyticsStarted(app))

    val launcher = Launcher()
    assertTrue(launcher.launch() is MainActivity)
    assertEquals(listOf(SplashActivity::class.java, MainActivity::class.java), launcher.shown.map { it.javaClass })
  }
}
