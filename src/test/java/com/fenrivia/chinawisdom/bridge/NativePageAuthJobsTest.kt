/*
 * Drives the app's React Native bridges through JsSide, which calls a module method with a JSON
 * array of arguments and records both the reply and every event sent to JS. Tests put rows into
 * the device and task tables with saveDevice and saveTask, log in through Stores, and then read
 * bridge replies or the DeviceStatusChanged events the observer sends. The main looper is idled so
 * posted and delayed sends go out. tearDown stops the NativeDataObserver singleton, clears the
 * stores and shuts the recorder SDK, so no state carries into the next test.
 */
package com.fenrivia.chinawisdom.bridge

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.core.room.DeviceInfoRepository
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.fenrivia.chinawisdom.testing.Stores
import com.fenrivia.chinawisdom.testing.Wait
import com.qihoo.smartvox.device.SmartVox
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.stub.RecorderStandIn
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** AuthBridge, NativePageBridge and NativeDataObserver: JS calls and the events they send from the Room tables. */
@RunWith(RobolectricTestRunner::class)
class NativePageAuthJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * JsSide sits on the application's own React Native host, so the calls reach the modules the app
   * registers.
   */
  private val js = JsSide((app as ReactApplication).reactNativeHost)

  @After
  fun tearDown() {
    NativeDataObserver.getInstance().stopObserving()
    Stores.reset()
    // the next test's MainApplication.onCreate starts the recorder SDK afresh, on its own Bluetooth adapter
    RecorderServiceBridge.currentService()?.shutdown()
    SmartVox.disconnect()
  }

  private fun saveDevice(sn: String, current: Boolean, status: Int, recording: Int) {
    // getDeviceDetail later reads battery 80, version 1.2.0 and 1000 KB total disk from this JSON,
    // and the name Recorder SN1 from the constructor.
    val e = DeviceInfoEntity(0, "s1", "{\"version\":\"1.2.0\",\"batteryPercent\":80,\"diskUsedKB\":100,\"diskTotalKB\":1000}",
      "NO-$sn", sn, status, "wifi", "red", "Recorder $sn", "tok", current, recording)
    val repo = DeviceInfoRepository(app)
    // Blocks until the insert callback returns the row id.
    Wait.forResult<Long> { cb -> repo.insert(e) { cb.accept(it) } }
  }

  private fun saveTask(file: String, step: Int, status: Int) {
    val t = TaskRecordEntity()
    t.userStaff = "s1"; t.deviceSn = "SN1"; t.fileName = file; t.currentStep = step; t.stepStatus = status
    t.createTime = System.currentTimeMillis()
    val repo = TaskRecordRepository(app)
    Wait.forResult<Long> { cb -> repo.insert(t) { cb.accept(it) } }
  }

  /** Native page events reach JS as DeviceStatusChanged {type, data}. */
  private fun pageEvent(type: String): ReadableMap {
    // Stays null until a matching event arrives.
    var found: ReadableMap? = null
    Wait.until {
      // Each poll moves the main looper on by 10 ms, so delayed sends get their turn.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      // Keeps only DeviceStatusChanged events, takes the newest one of the wanted type and returns
      // its data map, so a later event of the same type wins.
      found = js.events().filter { it.name == "DeviceStatusChanged" }.map { it.data as ReadableMap }
        .lastOrNull { it.getString("type") == type }?.getMap("data")
      found != null
    }
    return found!!
  }

  @Test
  fun deviceDetailFromTheStoredDevice() {
    saveDevice("SN1", true, 2, 0)
    // Arguments go in as a JSON array string, and the reply's value holds a detail map.
    val detail = (js.call("NativePageBridge", "getDeviceDetail", "[\"SN1\"]").value as ReadableMap).getMap("detail")!!
    assertEquals("Recorder SN1", detail.getMap("deviceInfo")!!.getString("deviceName"))
    assertEquals(80, detail.getInt("batteryLevel"))
    assertEquals("1.2.0", detail.getString("romVersion"))
    assertEquals(1000.0, detail.getMap("storage")!!.getDouble("totalKb"), 0.0)
    // Comes back false for this row, even though the row is stored as current, because no recorder
    // is connected in this test.
    assertEquals(false, detail.getBoolean("isConnected"))

    val missing = js.call("NativePageBridge", "getDeviceDetail", "[\"SN9\"]")
    // An unknown serial is rejected with the code DEVICE_NOT_FOUND instead of being resolved with
    // a value.
    assertEquals("DEVICE_NOT_FOUND", missing.code)
  }

  @Test
  fun loginStartsTheObserversAndLogoutStopsThem() {
    // a phone up for a while: the page's event limiter counts its first window from boot (uptime)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // Before login, getLoginStatus reports false.
    assertEquals(false, (js.call("AuthBridge", "getLoginStatus", "[]").value as ReadableMap).getBoolean("isLoggedIn"))
    Stores.login("tok", "corp", "s1", "alias-1")
    saveDevice("SN1", true, 1, 1)
    // One task with status 0 and one with status 2. That makes two files in total, which
    // getSyncStatus splits into one pending and one completed.
    saveTask("a.opus", 1, 0)
    saveTask("b.opus", 2, 2)

    js.call("NativePageBridge", "addListener", "[\"DeviceStatusChanged\"]") // JS subscribes to the native page's events
    val login = js.call("AuthBridge", "onUserLogin", "[{\"userId\":\"u1\"}]")
    assertEquals(true, (login.value as ReadableMap).getBoolean("success"))
    // The first Auth event sent is the login status change.
    assertEquals("AuthLoginStatusChanged", js.events().first { it.name.startsWith("Auth") }.name)
    val loginStatus = js.call("AuthBridge", "getLoginStatus", "[]").value as ReadableMap
    // Both the flag and the alias are checked in one assertion by comparing pairs.
    assertEquals(true to "alias-1", loginStatus.getBoolean("isLoggedIn") to loginStatus.getMap("userInfo")!!.getString("aliasId"))

    // 2 s later on the UI queue: NativePageBridge.onLogin, the observers over device_info and task_record
    assertEquals("bound", pageEvent("DeviceBindChanged").getString("status"))
    assertEquals("SN1", pageEvent("DeviceBindChanged").getString("deviceSn"))
    // totalFilesCount counts both saved tasks.
    assertEquals(2, pageEvent("SyncStatusChanged").getInt("totalFilesCount"))
    assertEquals("recording", pageEvent("RecordingStatusChanged").getString("status"))
    assertEquals(80, pageEvent("BluetoothChanged").getInt("batteryLevel"))
    assertTrue(NativeDataObserver.getInstance().isObserving())
    val status = (js.call("NativePageBridge", "getSyncStatus", "[]").value as ReadableMap).getMap("sync")!!
    assertEquals(1, status.getInt("pendingFilesCount"))
    assertEquals(1, status.getInt("completedFilesCount"))

    js.call("AuthBridge", "onUserLogout", "[{}]")
    // Logout stops the observer asynchronously, so the looper is advanced until isObserving turns
    // false.
    Wait.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); !NativeDataObserver.getInstance().isObserving() }
    // The last sync event sent after logout reports stopped.
    assertEquals("stopped", pageEvent("SyncStatusChanged").getString("status"))
    // the old user's rows change: nothing reaches JS any more
    val sent = js.events().size
    saveTask("c.opus", 1, 0)
    // The device row changes as well, so both observed tables are touched after logout.
    Wait.forResult<Int> { cb -> DeviceInfoRepository(app).updateDeviceStatusBySn("SN1", 2) { cb.accept(it) } }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) // past the page's 10 s event limiter
    Thread.sleep(300) // Room's invalidation check
    // A last idle runs anything the invalidation check posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(emptyList<String>(), js.events().drop(sent).map { it.name })
  }

  @Test
  fun nativeListenerStartBeforeLoginAnswers() {
    val r = js.call("NativePageBridge", "startNativeListener", "[]")
    // Before login the start call answers with success false. The safe call lets a null value fail
    // the comparison instead of throwing.
    assertEquals(false, (r.value as ReadableMap?)?.getBoolean("success"))
  }

  @Test
  fun startRecordingStartsTheConnectedRecorderAndIsRejectedWithoutOne() {
    val r = js.call("NativePageBridge", "startRecording", "[\"SN1\"]")
    // With no recorder connected, the call is rejected with START_RECORD_FAILED and never
    // resolves.
    assertEquals("START_RECORD_FAILED", r.code)
    assertFalse(r.resolved)

    // connected through BluetoothModule, which puts the live session in Ble3Info
    val rec = RecorderStandIn("RP3SN00000000101", "AiRec101", 1, emptyMap(), "C0:FE:E0:00:01:01").also { it.advertise() }
    // The recorder advertises before the connect call so the connect can find it. The finally
    // block disconnects and closes it even if an assertion fails.
    try {
      assertTrue(js.call("BluetoothModule", "connect", """["${rec.serial}","token"]""").resolved)
      // the page resolves 1 s after the command; JsSide idles the main looper meanwhile
      val started = js.call("NativePageBridge", "startRecording", """["${rec.serial}"]""")
      assertEquals(true, (started.value as ReadableMap).getBoolean("success"))
      // The recorder's record state becomes 1 once the start command reaches it.
      Wait.until { rec.recState == 1 }
    } finally {
      js.call("BluetoothModule", "disconnect", """["${rec.serial}"]""")
      rec.close()
    }
  }
}
