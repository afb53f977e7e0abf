package com.fenrivia.chinawisdom.ui.device

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.R
import com.fenrivia.chinawisdom.core.http.DeviceHttp
import com.fenrivia.chinawisdom.core.room.DeviceInfoRepository
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.fenrivia.chinawisdom.testing.BackendTest
import com.fenrivia.chinawisdom.testing.Wait
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** The device page started through its entity launcher, over the stored row and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DevicePageJobsTest : BackendTest() {

  @Test
  fun showsTheStoredDeviceAndRenamesItEverywhere() {
    val app = RuntimeEnvironment.getApplication()
    val js = JsSide((app as ReactApplication).reactNativeHost)
    js.module("NativePageBridge").initialize() // as the bridge's instance does once its modules are built
    js.call("NativePageBridge", "addListener", "[\"DeviceStatusChanged\"]") // as JS's emitter subscribes
    val http = DeviceHttp()
    val token = Wait.forResult<String> { cb -> http.fetchDeviceToken(null, "ailin_juxing") { cb.accept(it) } }
    val deviceNo = Wait.forResult<String> { cb -> http.addBineDevice(null, "Desk", "SN1", "ailin_juxing", token, "red") { cb.accept(it) } }
    val repo = DeviceInfoRepository(app)
    val row = DeviceInfoEntity().apply {
      userStaff = "s1"; this.deviceNo = deviceNo; deviceSn = "SN1"; name = "Desk"; color = "red"
      deviceInfo = """{"version":"2025.01.01","batteryPercent":80,"diskUsedKB":1024,"diskTotalKB":2048,"usbEnabled":true}"""
    }
    Wait.forResult<Long> { cb -> repo.insert(row) { cb.accept(it) } }

    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    DeviceInfo1Activity.startThisActivity(host, row)
    val page = Robolectric.buildActivity(DeviceInfo1Activity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    fun text(id: Int) = page.findViewById<TextView>(id)!!.text.toString()
    Wait.until { ShadowLooper.idleMainLooper(); text(R.id.tv_serial_number) == "SN1" }
    assertEquals("Desk", text(R.id.tv_device_name))
    assertEquals("2025.01.01", text(R.id.tv_firmware_version))
    assertEquals("1.00MB/2.00MB", text(R.id.tv_storage))

    page.findViewById<View>(R.id.lly_name)!!.performClick()
    ShadowLooper.idleMainLooper()
    val popup: Dialog = ShadowDialog.getLatestDialog()
    popup.findViewById<EditText>(R.id.et_input)!!.setText("书房")
    popup.findViewById<View>(R.id.tv_right)!!.performClick()
    Wait.until { ShadowLooper.idleMainLooper(); text(R.id.tv_device_name) == "书房" }
    assertEquals("书房", Wait.forResult<DeviceInfoEntity> { cb -> repo.getByDeviceSn("SN1") { cb.accept(it) } }.name)
    assertEquals("书房", Wait.forResult<String> { cb -> http.getDeviceList(object : com.syvivel.xyhttp.impl.OnXyTListener<DeviceHttp.DevicePageResponse>(DeviceHttp.DevicePageResponse::class.java) {
      override fun onSuccess(data: DeviceHttp.DevicePageResponse) { cb.accept(org.robolectric.util.ReflectionHelpers.getField<List<DeviceHttp.RecordDevice>>(data, "records")[0].name) }
      override fun onError(msg: String?, e: Exception?) { cb.accept("error: $msg") }
    }) })
    shadowOf(page.mainLooper).idleFor(Duration.ofSeconds(1))
    val renamed = js.events().map { it.data as ReadableMap }.last { it.getString("type") == "DeviceBindChanged" }.getMap("data")!!
    assertEquals("SN1" to "书房", renamed.getString("deviceSn") to renamed.getString("deviceName"))
  }
}
