/*
 * Drives the device detail page end to end under Robolectric. Each test binds a device on the
 * backend, stores its row in the local database and opens the page through its launcher. It then
 * acts on the page's views and popups and checks the result in three places: the views, the
 * database and backend, and the events emitted to the JavaScript side. Tests with a recorder
 * advertise it, and one also connects it over Bluetooth before the page opens. open touches the
 * lazy js property first so no event is missed, and stopRecorder tears any Bluetooth session down
 * after every test.
 */
package com.fenrivia.chinawisdom.ui.device

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.R
import com.fenrivia.chinawisdom.ble3.Ble3Info
import com.fenrivia.chinawisdom.core.http.DeviceHttp
import com.fenrivia.chinawisdom.core.room.DeviceInfoRepository
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.fenrivia.chinawisdom.testing.BackendTest
import com.fenrivia.chinawisdom.testing.Wait
import com.qihoo.smartvox.device.SmartVox
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.stub.RecorderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The device page started through its entity launcher, over the stored row, the backend and recorder stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DevicePageJobsTest : BackendTest() {
  /**
   * A getter, so it is read on each access and always gives the application of the running test.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Built once per test instance on first use. The page bridge module is initialised and a
   * listener is added through addListener, as JavaScript would do, so that events the page emits
   * later can be read back through js.events().
   */
  private val js by lazy {
    JsSide((app as ReactApplication).reactNativeHost).apply {
      module("NativePageBridge").initialize() // as the bridge's instance does once its modules are built
      call("NativePageBridge", "addListener", "[\"DeviceStatusChanged\"]") // as JS's emitter subscribes
    }
  }
  private val http = DeviceHttp()
  private val repo by lazy { DeviceInfoRepository(app) }
  /**
   * Set by open. batteryLevelPicksItsIconBand later rewrites its deviceInfo and passes it to
   * repo.update, which is why open writes the inserted id back onto it.
   */
  private lateinit var row: DeviceInfoEntity
  /**
   * Only the tests that use a recorder assign it, so the teardown's close call is skipped while it
   * stays null.
   */
  private var rec: RecorderStandIn? = null

  /**
   * Runs after every test, passing or failing. The service is shut down and the session
   * disconnected before the recorder itself is closed.
   */
  @After
  fun stopRecorder() { // as RecorderTestBase: the SDK would keep this test's Bluetooth adapter for the next
    RecorderServiceBridge.currentService()?.shutdown()
    SmartVox.disconnect()
    rec?.close()
  }

  /** [sn] bound on the backend and stored as the app keeps it, its page opened through the entity launcher. */
  private fun open(sn: String = "SN1", status: Int = 0, usb: Boolean = true): DeviceInfo1Activity {
    // Forces the lazy JavaScript set-up before the page exists, so events from the page's first
    // moment are captured.
    js
    // The token is fetched first because the binding call on the next line needs it; the binding
    // then returns the device number the backend assigned.
    val token = Wait.forResult<String> { cb -> http.fetchDeviceToken(null, "ailin_juxing") { cb.accept(it) } }
    val deviceNo = Wait.forResult<String> { cb -> http.addBineDevice(null, "Desk", sn, "ailin_juxing", token, "red") { cb.accept(it) } }
    // The row is marked as the current device, and its status and usbEnabled flag come from the
    // parameters. deviceInfo is the JSON that the page reads its firmware, battery and storage
    // from.
    row = DeviceInfoEntity().apply {
      userStaff = "s1"; this.deviceNo = deviceNo; deviceSn = sn; name = "Desk"; color = "red"; deviceStatus = status; isCurrentDevice = true
      deviceInfo = """{"version":"2025.01.01","batteryPercent":80,"diskUsedKB":1024,"diskTotalKB":2048,"usbEnabled":$usb}"""
    }
    // The id returned by insert is written back onto row so that later repo.update calls match
    // this stored row.
    row.id = Wait.forResult<Long> { cb -> repo.insert(row) { cb.accept(it) } }
    // startThisActivity needs a running activity to start from. The intent it sends is recorded by
    // the shadow application and replayed into a real page on the following line.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    DeviceInfo1Activity.startThisActivity(host, row)
    val page = Robolectric.buildActivity(DeviceInfo1Activity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    // The page fills its views asynchronously from the stored row, so the serial number appearing
    // is the sign that it has loaded.
    Wait.until { page.text(R.id.tv_serial_number) == sn }
    return page
  }

  private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
  private fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
  private fun Activity.shows(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
  /**
   * The main looper is idled after the click so that posted work, such as a popup being shown, has
   * run before the test looks.
   */
  private fun Activity.click(id: Int) { findViewById<View>(id)!!.performClick(); ShadowLooper.idleMainLooper() }
  /**
   * Returns the most recently created dialog, which is the popup the last click opened.
   */
  private fun popup(): Dialog = ShadowDialog.getLatestDialog()
  /**
   * Takes every event sent to the JavaScript side, keeps those whose type matches and returns the
   * data map of the last one. A later event of the same type therefore wins, and the call throws
   * if none matches.
   */
  private fun lastEvent(type: String) = js.events().map { it.data as ReadableMap }.last { it.getString("type") == type }.getMap("data")!!
  /**
   * Lists the device names the backend holds. records is read by reflection. An error becomes a
   * one-item list holding the message, so the assertion fails with that message instead of the
   * wait hanging.
   */
  private fun serverNames() = Wait.forResult<List<String>> { cb -> http.getDeviceList(object : com.syvivel.xyhttp.impl.OnXyTListener<DeviceHttp.DevicePageResponse>(DeviceHttp.DevicePageResponse::class.java) {
    override fun onSuccess(data: DeviceHttp.DevicePageResponse) { cb.accept(ReflectionHelpers.getField<List<DeviceHttp.RecordDevice>>(data, "records").map { it.name }) }
    override fun onError(msg: String?, e: Exception?) { cb.accept(listOf("error: $msg")) }
  }) }

  @Test
  fun showsTheStoredDeviceAndRenamesItEverywhere() {
    val page = open()
    assertEquals("Desk", page.text(R.id.tv_device_name))
    assertEquals("2025.01.01", page.text(R.id.tv_firmware_version))
    // Storage is computed from the stored JSON: 1024 KB used and 2048 KB total, each divided by
    // 1024, give 1.00MB/2.00MB.
    assertEquals("1.00MB/2.00MB", page.text(R.id.tv_storage))

    page.click(R.id.lly_name)
    popup().findViewById<EditText>(R.id.et_input)!!.setText("书房")
    popup().findViewById<View>(R.id.tv_right)!!.performClick()
    // The new name is polled for on the page, then checked in the database row and in the
    // backend's list.
    Wait.until { page.text(R.id.tv_device_name) == "书房" }
    assertEquals("书房", Wait.forResult<DeviceInfoEntity> { cb -> repo.getByDeviceSn("SN1") { cb.accept(it) } }.name)
    assertEquals(listOf("书房"), serverNames())
    // A second of main-looper time is run first, so anything the page posts with a delay of up to
    // a second has run before the event is read.
    shadowOf(page.mainLooper).idleFor(Duration.ofSeconds(1))
    val renamed = lastEvent("DeviceBindChanged")
    assertEquals("SN1" to "书房", renamed.getString("deviceSn") to renamed.getString("deviceName"))
  }

  @Test
  fun unbindAfterConfirmRemovesTheDeviceEverywhereAndCloses() {
    val page = open()
    val tasks = TaskRecordRepository(app)
    // A task record for the same serial number, which the unbind is expected to delete as well.
    Wait.forResult<Long> { cb -> tasks.insert(TaskRecordEntity().apply { userStaff = "s1"; deviceSn = "SN1"; fileName = "a.opus" }) { cb.accept(it) } }
    page.click(R.id.btn_unbind)
    // Unbinding asks for confirmation first, and the popup's content is the unbind warning.
    assertEquals(page.getString(R.string.unbind_device_message), popup().text(R.id.tv_content))
    popup().findViewById<View>(R.id.tv_right)!!.performClick()
    Wait.until { page.isFinishing }
    assertEquals(page.getString(R.string.device_unbind_success), ShadowToast.getTextOfLatestToast())
    assertEquals(emptyList<String>(), serverNames())
    // Both local deletions are polled rather than asserted once, since the page may finish before
    // they complete.
    Wait.until { Wait.forResult<DeviceInfoEntity?> { cb -> repo.getByDeviceSn("SN1") { cb.accept(it) } } == null }
    Wait.until { Wait.forResult<List<TaskRecordEntity>> { cb -> tasks.getAll { cb.accept(it) } }.isEmpty() }
    assertEquals("SN1" to "unbound", lastEvent("DeviceBindChanged").let { it.getString("deviceSn") to it.getString("status") })
  }

  @Test
  fun liveRecorderTakesTheUDiskSwitchAndIsOfferedNewFirmwareUntilItDisconnects() {
    // Advertising makes the recorder visible to the Bluetooth scan. Assigning it to the field lets
    // the teardown close it.
    val rec = RecorderStandIn("RP3SN00000000001", "AiRec1", 1).also { rec = it; it.advertise() }
    // The connection is opened from the JavaScript side before the page exists, so the page finds
    // a live session when it opens.
    js.call("BluetoothModule", "connect", """["${rec.serial}","token"]""")
    Wait.until { Ble3Info.isDeviceConnected }
    // The published firmware version is what the page later offers against the stored version.
    backend.publishFirmware("ailin_juxing", "v2025.06.01")
    // Status 2 and usbEnabled false describe the stored row; the switch click further down turns
    // U-disk access on.
    val page = open(rec.serial, status = 2, usb = false)
    // Connected: the press animation and the settings show, unbind is hidden, the page asks the recorder for its info.
    assertTrue(page.shows(R.id.lly_conn_press) && page.shows(R.id.cv_device_settings1) && !page.shows(R.id.btn_unbind))
    // After 300 ms of main-looper time, the page's request must already be in the recorder's heard
    // list.
    shadowOf(page.mainLooper).idleFor(Duration.ofMillis(300))
    Wait.until { "24" in rec.heard }

    page.click(R.id.switch_usb_read)
    // The recorder's udisk flag is polled because the command travels over the link
    // asynchronously.
    Wait.until { rec.udisk }
    page.click(R.id.lly_firmware_upgrade)
    // The offer names the stored firmware version first and the published version second.
    Wait.until { popup().isShowing && popup().text(R.id.tv_content) == page.getString(R.string.firmware_update_message, "2025.01.01", "v2025.06.01") }
    // OTA is the first commit's stub (OTAUtils.startOta reports an error at once): update_now ends in upgrade_failed.
    popup().findViewById<View>(R.id.tv_right)!!.performClick()
    // The update ends with the failure text shown in the same popup.
    Wait.until { popup().text(R.id.tv_content) == page.getString(R.string.upgrade_failed) }
    shadowOf(page.mainLooper).idleFor(Duration.ofSeconds(1)) // the fades
    // After the fades, no dialog titled for the update may be left showing.
    assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(R.id.tv_title)?.text == page.getString(R.string.ota_update_title) })

    js.call("BluetoothModule", "disconnect", """["${rec.serial}"]""")
    Wait.until { !Ble3Info.isDeviceConnected }
    page.click(R.id.lly_firmware_upgrade)
    // With no connection, the upgrade entry only shows a toast and opens no popup.
    assertEquals(page.getString(R.string.device_not_connected_upgrade), ShadowToast.getTextOfLatestToast())
    page.click(R.id.switch_usb_read) // no session: the switch goes back on
    assertTrue(page.findViewById<CheckBox>(R.id.switch_usb_read)!!.isChecked)
  }

  @Test
  fun batteryAndModeTextsExplainThemselvesAndTryConnectWithNoRecorderGoesBack() {
    // The scan runs with the Bluetooth permissions granted and the default adapter enabled.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val page = open()
    page.click(R.id.tv_battery_level)
    // Tapping the battery text opens the popup that lists five bands.
    assertEquals(5, popup().findViewById<ViewGroup>(R.id.ll_battery_items)!!.childCount)
    page.click(R.id.tv_connection_status)
    assertEquals(page.getString(R.string.connection_status_title), popup().text(R.id.tv_title))
    page.click(R.id.btn_try_connect)
    // While connecting, the connecting view replaces the status group and the try-connect button
    // is disabled.
    assertTrue(page.shows(R.id.lly_connecting) && !page.shows(R.id.lly_status_group))
    assertFalse(page.findViewById<View>(R.id.btn_try_connect)!!.isEnabled)
    // the scan finds no recorder in its 20 s (the SDK's clock)
    Wait.until(25) { page.shows(R.id.lly_status_group) && !page.shows(R.id.lly_connecting) }
    assertTrue(page.findViewById<View>(R.id.btn_try_connect)!!.isEnabled)
  }

  @Test
  fun tryConnectReachesTheRecorderInRange() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val rec = RecorderStandIn("RP3SN00000000002", "AiRec2", 1).also { rec = it; it.advertise() }
    val page = open(rec.serial)
    page.click(R.id.btn_try_connect)
    // Connecting switches the page to its connected layout; both that view and the session flag
    // are polled.
    Wait.until { page.shows(R.id.lly_conn_press) && Ble3Info.isDeviceConnected }
    assertEquals(rec.serial, Ble3Info.deviceSession!!.serialNumber)
    assertTrue(rec.link.connected && page.shows(R.id.cv_device_settings1))
    // Battery and firmware still come from the stored JSON, so batteryPercent 80 is shown as 80%.
    assertEquals("80%" to "2025.01.01", page.text(R.id.tv_battery_level) to page.text(R.id.tv_firmware_version))
  }

  @Test
  fun batteryLevelPicksItsIconBand() {
    val page = open()
    // The band edges are: 100 and above use the full icon, 75 to 99 the high icon, 40 to 74
    // medium, 5 to 39 low, and 0 to 4 the charge icon. The value 101 checks that an over-range
    // level falls into the full band.
    val icons = listOf(100 to R.drawable.icon_mdl_sb_small, 99 to R.drawable.icon_gdl_sb_small,
      75 to R.drawable.icon_gdl_sb_small, 74 to R.drawable.icon_zddl_sb_small, 40 to R.drawable.icon_zddl_sb_small,
      39 to R.drawable.icon_zddl_sb_small_2, 5 to R.drawable.icon_zddl_sb_small_2, 4 to R.drawable.icon_xycd_sb_small, 0 to R.drawable.icon_xycd_sb_small, 101 to R.drawable.icon_mdl_sb_small)
    for ((level, icon) in icons) {
      // Only batteryPercent is written. The open page picks up the updated row, which the wait
      // below polls for.
      row.deviceInfo = """{"batteryPercent":$level}"""
      Wait.forResult<Int> { cb -> repo.update(row) { cb.accept(it) } }
      // The shown text is capped at 100, so a level of 101 appears as 100%.
      Wait.until { page.text(R.id.tv_battery_level) == "${minOf(level, 100)}%" }
      val shown = page.findViewById<TextView>(R.id.tv_battery_level)!!.compoundDrawables[0]
      // The level is passed as the failure message, so a failure names the band that went wrong.
      assertEquals("$level%", icon, shadowOf(shown).createdFromResId)
    }
  }
}
