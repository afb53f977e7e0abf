/*
 * Drives MainActivity through Robolectric while JS calls and events pass through JsSide on the
 * React host. Tests that need a recorder take one from RecorderTestBase. Each test builds the
 * activity, moves the main looper's clock with idle and checks the events JS received. After each
 * test, closeStores lets the last background work finish and resets the stores.
 */
package com.fenrivia.chinawisdom

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.ble3.Ble3Info
import com.fenrivia.chinawisdom.core.room.DeviceInfoRepository
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity
import com.fenrivia.chinawisdom.jsi.BackgroundStateModule
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.fenrivia.chinawisdom.testing.Stores
import com.fenrivia.chinawisdom.testing.Wait
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.RecorderTestBase
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity's native jobs, with the JS side (JsSide) as the React host's current context. */
class MainActivityJobsTest : RecorderTestBase() {
  /**
   * Bound to the application's React host; tests call native modules through it as JS would and
   * read the events it received.
   */
  private val js = JsSide((app as ReactApplication).reactNativeHost)

  @After
  fun closeStores() {
    pumpFor(100) // the last resume's Room threads
    Stores.reset()
  }

  /**
   * Moves the main looper's clock forward and runs everything that comes due, so timers fire
   * without real waiting.
   */
  private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

  /**
   * Payloads are read as ReadableMaps, so an event of this name with another payload type would
   * throw.
   */
  private fun events(name: String) = js.events().filter { it.name == name }.map { it.data as ReadableMap }

  private fun background() = events("BackgroundStateChanged").map { it.getString("type") }

  @Test
  fun backgroundTimersAndTheStoredDeviceOnResume() {
    val rec = recorder()
    // Connecting through the bridge is what fills Ble3Info; until keeps polling until the session
    // appears.
    js.call("BluetoothModule", "connect", """["${rec.serial}","token"]""")
    until("session in Ble3Info") { Ble3Info.isDeviceConnected && Ble3Info.deviceSn == rec.serial }
    // The stored device row and its status JSON hold the values the resumed page must push: the
    // name, battery 80 and disk total 1000.
    val row = DeviceInfoEntity(0, "s1", """{"version":"1.2.0","batteryPercent":80,"diskUsedKB":100,"diskTotalKB":1000}""",
      "NO-1", rec.serial, 2, "wifi", "red", "Recorder", "tok", true, 0)
    // Waits for the insert's callback, so the row exists before the activity resumes.
    Wait.forResult<Long> { cb -> DeviceInfoRepository(app).insert(row) { cb.accept(it) } }
    js.call("NativePageBridge", "addListener", """["DeviceStatusChanged"]""")
    idle(Duration.ofSeconds(1)) // a phone up for a while: the page's event limiter counts from boot (uptime)
    // setup runs create, start and resume, and the resume pushes the stored row.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    // on resume the stored row reaches JS through the native page
    until("row pushed") { events("DeviceStatusChanged").map { it.getString("type") }.containsAll(listOf("DeviceBindChanged", "BluetoothChanged", "BatteryStatusChanged")) }
    // Events are keyed by type, so a later event of the same type replaces an earlier one.
    val page = events("DeviceStatusChanged").associateBy({ it.getString("type") }, { it.getMap("data")!! })
    assertEquals("Recorder", page["DeviceBindChanged"]!!.getString("deviceName"))
    assertEquals(80, page["BluetoothChanged"]!!.getInt("batteryLevel"))
    assertEquals(1000.0, page["BatteryStatusChanged"]!!.getDouble("diskTotalKB"), 0.0)

    // back within a minute: the timers are cancelled
    main.pause().stop()
    main.restart().resume()
    // Six minutes after a quick return, only the enter and leave events exist and the recorder is
    // still connected.
    idle(Duration.ofMinutes(6))
    assertEquals(listOf("WillEnterForeground", "WillEnterBackground", "WillEnterForeground"), background())
    assertTrue(rec.link.connected)

    main.pause().stop()
    // Staying away: 60 s gives Background1Min, and 240 s more, 300 s in all, resets state and
    // drops the recorder.
    idle(Duration.ofSeconds(60))
    assertEquals("Background1Min", background().last())
    idle(Duration.ofSeconds(240))
    until("recorder disconnected") { !rec.link.connected && !Ble3Info.isDeviceConnected }
    assertEquals("StateReset", background().last())

    // away 400 s by the wall clock when the user comes back; the dropped recorder is not pushed as connected
    val pushed = events("DeviceStatusChanged").count { it.getString("type") == "BluetoothChanged" }
    // Moves the stored background start 400 s into the past, so the resume computes a 400 s
    // absence without waiting.
    BackgroundStateModule.getSharedInstance()!!.setBackgroundEnterTime(System.currentTimeMillis() / 1000 - 400)
    main.restart().resume()
    assertEquals(listOf("Background1Min", "NeedReinitialize"), background().takeLast(2))
    assertTrue(events("BackgroundStateChanged").last().getBoolean("isStateReset"))
    // Gives any push half a second; the count must not grow, because the recorder is gone.
    pumpFor(500)
    assertEquals(pushed, events("DeviceStatusChanged").count { it.getString("type") == "BluetoothChanged" })
  }

  @Test
  fun mediaFileFromAnotherAppReachesJsAfterHalfASecond() {
    val file = Uri.fromFile(File(app.filesDir, "meeting.m4a"))
    val main = Robolectric.buildActivity(MainActivity::class.java,
      Intent(Intent.ACTION_VIEW).setDataAndType(file, "audio/mp4")).setup()
    // At 499 ms nothing has reached JS, and one more millisecond delivers it, so the delay is
    // exactly 500 ms.
    idle(Duration.ofMillis(499))
    assertTrue(events("MediaFileOpened").isEmpty())
    idle(Duration.ofMillis(1))
    val opened = events("MediaFileOpened").single()
    assertEquals(file.toString(), opened.getString("uri"))
    assertEquals("audio/mp4", opened.getString("mimeType"))
    assertEquals("meeting.m4a", opened.getString("fileName"))

    // handed over later as content: type and name from the provider
    val shared = File(app.filesDir, "notes.mp3").apply { writeText("x") }
    // The authority must match the app's FileProvider; the MIME type and name then come from the
    // provider.
    val content = FileProvider.getUriForFile(app, "com.fenrivia.chinawisdom.fileprovider", shared)
    main.newIntent(Intent(Intent.ACTION_VIEW, content))
    idle(Duration.ofMillis(500))
    val second = events("MediaFileOpened").last()
    assertEquals(content.toString(), second.getString("uri"))
    assertEquals("audio/mpeg", second.getString("mimeType"))
    assertEquals("notes.mp3", second.getString("fileName"))
  }

  @Test
  fun backDuringASyncCancelsItThenGoesBack() {
    recorder()
    connect()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // A sync starts with no-op callbacks, so that one is running when back is pressed.
    RecordFileManager.syncAllFilesViaBluetooth(null, {}, {})
    assertTrue(RecordFileManager.isSyncing())
    // One back press both stops the sync and finishes the activity.
    main.onBackPressed()
    assertFalse(RecordFileManager.isSyncing())
    assertTrue(main.isFinishing)
  }

  @Test
  fun permissionAnswersReachTheModulesThatAsked() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // the user grants what the module asks; the system's permission screen answers as Android hands it back
    fun userGrants() = Handler(Looper.getMainLooper()).post {
      val asked = shadowOf(main).lastRequestedPermission
      shadowOf(app).grantPermissions(*asked.requestedPermissions)
      // The answer is the permission activity's result. Its results array is all zeros, and zero
      // is PERMISSION_GRANTED for every name.
      shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size)))
    }
    userGrants()
    assertEquals("granted", js.call("LocationBridge", "requestPermission", "[]").value)
    // Each request needs its own answer, so the grant is posted again before the Bluetooth
    // request.
    userGrants()
    val bt = js.call("BluetoothModule", "requestBluetoothPermissionsWithDialog", "[]").value as ReadableMap
    assertTrue(bt.getBoolean("userGranted"))
  }
}
