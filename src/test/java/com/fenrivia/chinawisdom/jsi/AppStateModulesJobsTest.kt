/*
 * Drives the app-state native modules the way JavaScript would and checks what JavaScript gets
 * back. JsSide invokes a module method by name with a JSON argument array and keeps the events
 * those modules send. BackgroundStateModule and MediaFileModule are also reached through their
 * static entry points, as native callers reach them, so one test can mix native triggers with JS
 * reads. The keep-alive test takes the service intent Robolectric recorded, then runs that
 * service's create, start and destroy itself through a service controller.
 */
package com.fenrivia.chinawisdom.jsi

import android.app.Application
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.stub.rn.JsSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** BackgroundState, WifiMode, MediaFile, SystemLocale and CacheDownloadKeepAlive called from JS. */
@RunWith(RobolectricTestRunner::class)
class AppStateModulesJobsTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Each test method gets a fresh instance of this class from JUnit, and so a fresh JsSide built
   * from the application's React Native host.
   */
  private val js = JsSide((app as ReactApplication).reactNativeHost)

  @Test
  fun backgroundTimesAndResetFlag() {
    val module = BackgroundStateModule.getSharedInstance()!!
    // The enter time is set 90 s in the past, in whole epoch seconds, so the duration JS reads
    // should fall between 90 and 95 s, which allows for the test's own run time.
    val enter = System.currentTimeMillis() / 1000 - 90
    module.setBackgroundEnterTime(enter) // as MainActivity.onStop does
    assertEquals(enter.toDouble(), js.call("BackgroundStateModule", "getBackgroundEnterTime", "[]").value)
    val duration = js.call("BackgroundStateModule", "getBackgroundDuration", "[]").value as Double
    assertTrue(duration in 90.0..95.0)

    // Sending the reset event does two things: it emits a StateReset event carrying the duration,
    // and it raises the flag isStateReset reports until JS calls clearResetFlag.
    module.sendStateResetEvent(duration)
    val event = js.events().last().data as ReadableMap
    assertEquals("StateReset", event.getString("type"))
    assertEquals(duration, event.getDouble("backgroundDuration"), 0.0)
    assertEquals(true, js.call("BackgroundStateModule", "isStateReset", "[]").value)
    js.call("BackgroundStateModule", "clearResetFlag", "[]")
    assertEquals(false, js.call("BackgroundStateModule", "isStateReset", "[]").value)

    // With no enter time recorded, getBackgroundDuration reads 0 rather than the seconds since the
    // epoch.
    module.clearBackgroundEnterTime()
    assertEquals(0.0, js.call("BackgroundStateModule", "getBackgroundDuration", "[]").value)
    // With true as the second argument, the foreground event's type is NeedReinitialize.
    module.sendWillEnterForegroundEvent(duration, true)
    assertEquals("NeedReinitialize", (js.events().last().data as ReadableMap).getString("type"))
  }

  @Test
  fun wifiModeFlag() {
    // Arguments travel as a JSON array string, so "[true]" passes a single boolean.
    js.call("WifiModeModule", "setWifiModeFromJS", "[true]")
    assertEquals(true, js.call("WifiModeModule", "isInWifiModeFromJS", "[]").value)
    js.call("WifiModeModule", "setWifiModeFromJS", "[false]")
    // The flag cleared from JS is the same one the static isInWifiMode reads on the native side.
    assertEquals(false, WifiModeModule.isInWifiMode())
  }

  @Test
  fun mediaFileOpenedReachesJs() {
    // The MIME type audio/mp4 reaches JS as the type "audio", sent along with the file name.
    MediaFileModule.sendMediaFileOpenedEvent("content://media/a.m4a", "audio/mp4", "a.m4a")
    val event = js.events().last()
    assertEquals("MediaFileOpened", event.name)
    assertEquals("audio", (event.data as ReadableMap).getString("type"))
    assertEquals("a.m4a", (event.data as ReadableMap).getString("fileName"))
    // emitted, not stored
    assertNull(js.call("MediaFileModule", "getPendingFile", "[]").value)
    // clearPendingFile resolves its promise even when no file is pending.
    assertEquals(true, js.call("MediaFileModule", "clearPendingFile", "[]").resolved)
  }

  @Test
  fun mediaFileOpenedBeforeTheModuleWaitsForJs() {
    // a cold start: the file comes before React Native has built the module
    MediaFileModule::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
    // sharedInstance has been cleared by reflection, so the event has no module to go through and
    // the file is held instead. A JsSide created afterwards then finds it through getPendingFile.
    MediaFileModule.sendMediaFileOpenedEvent("content://media/b.m4a", "audio/mp4", "b.m4a")
    val started = JsSide((app as ReactApplication).reactNativeHost)
    assertEquals("b.m4a", (started.call("MediaFileModule", "getPendingFile", "[]").value as ReadableMap).getString("fileName"))
  }

  @Test
  @Config(qualifiers = "en-rGB")
  fun systemLocaleConstants() {
    // The en-rGB qualifier sets the device locale. The module exposes it both as the languageTag
    // constant and through getSystemLanguageTag, and both read en-GB.
    val constants = (js.module("SystemLocale") as SystemLocaleModule).constants
    assertEquals("en-GB", constants["languageTag"])
    assertEquals("en-GB", js.call("SystemLocale", "getSystemLanguageTag", "[]").value)
  }

  @Test
  fun keepAliveServiceStartsForegroundAndStops() {
    // start resolves true and asks for CacheDownloadKeepAliveService with ACTION_START.
    // Robolectric records that intent without running the service, so the test builds the service
    // from the recorded intent.
    assertEquals(true, js.call("CacheDownloadKeepAliveModule", "start", "[]").value)
    val started = shadowOf(app).nextStartedService
    assertEquals(CacheDownloadKeepAliveService::class.java.name, started.component!!.className)
    assertEquals(CacheDownloadKeepAliveService.ACTION_START, started.action)
    // startCommand(0, 1) delivers flags 0 and start id 1. After it, the service is in the
    // foreground with notification id 4102 on the cache_download_keep_alive channel.
    val controller = Robolectric.buildService(CacheDownloadKeepAliveService::class.java, started).create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    assertEquals(4102, service.lastForegroundNotificationId)
    assertEquals("cache_download_keep_alive", service.lastForegroundNotification.channelId)

    // stop resolves true and asks to stop the same service class. Destroying the controller then
    // ends the service, after which its foreground state is dropped and its notification removed.
    assertEquals(true, js.call("CacheDownloadKeepAliveModule", "stop", "[]").value)
    val stopped: Intent = shadowOf(app).nextStoppedService
    assertEquals(CacheDownloadKeepAliveService::class.java.name, stopped.component!!.className)
    controller.destroy()
    assertTrue(service.isForegroundStopped)
    assertTrue(service.notificationShouldRemoved)
  }
}
