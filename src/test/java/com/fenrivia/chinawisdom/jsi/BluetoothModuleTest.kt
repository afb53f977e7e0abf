/*
 * Calls BluetoothModule's methods through JsSide against the recorder that RecorderTestBase's
 * recorder() sets up, checking both the replies and the events the module emits. The recorder's
 * link, bound flag, heard commands and streamed packet count show what actually reached it. until
 * polls a condition under a label, with an optional timeout, and is used wherever the module
 * finishes work after its reply. The flows covered are permission checks and the permission
 * dialog, scanning, connecting by serial or by address, binding, raw commands, file pull over BLE,
 * and live ASR, where the recorder's audio leads to recognizer events.
 */
package com.fenrivia.chinawisdom.jsi

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.zalneto.qhsdr.device.RecorderTestBase
import com.zalneto.qhsdr.stub.RecorderStandIn
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowNetworkCapabilities

/** BluetoothModule's jobs called from JS, against the recorder stand-in. */
class BluetoothModuleTest : RecorderTestBase() {

    /**
     * Lazy, so the JsSide is built on the first call from a test body.
     */
    private val js by lazy { JsSide((app as ReactApplication).reactNativeHost) }

    /**
     * Every call goes to BluetoothModule; args is the JSON array of arguments, empty by default.
     */
    private fun call(method: String, args: String = "[]") = js.call("BluetoothModule", method, args)

    /**
     * Used only on replies expected to resolve with a map; the cast throws on anything else.
     */
    private fun map(r: JsSide.Reply) = r.value as ReadableMap

    /**
     * The data of every emitted event with that name, in emission order; the data is nullable
     * because an event may carry none.
     */
    private fun events(name: String) = js.events().filter { it.name == name }.map { it.data as ReadableMap? }

    @Test
    fun adapterAndPermissionState() {
        recorder()
        // Before any grant, the check reports no permission; granting BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN turns it true.
        assertEquals(false, map(call("checkBluetoothPermissions")).getBoolean("hasPermission"))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(true, map(call("checkBluetoothPermissions")).getBoolean("hasPermission"))
        assertEquals(true, map(call("isBluetoothEnabled")).getBoolean("enabled"))
        assertEquals(5, map(call("getBluetoothState")).getInt("state"))
    }

    @Test
    fun permissionDialogSettlesWithTheUsersAnswer() {
        recorder()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The dialog is requested through a resumed host activity, so one is built and handed to
        // the React context first.
        js.context().onHostResume(activity)
        val asked = call("requestBluetoothPermissionsWithDialog")
        // The call stays pending until the permission result is handed back to the module.
        assertTrue(!asked.settled)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1009, request.requestCode)
        // The result is delivered with the same request code and permissions that were asked for,
        // all granted.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // MainActivity.onRequestPermissionsResult hands the result on by class: the bridge finds a
        // module by class through its @ReactModule name.
        val name = BluetoothModule::class.java.getAnnotation(ReactModule::class.java)!!.name
        (js.module(name) as BluetoothModule).handlePermissionResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The pending call now resolves, and userGranted is true because every requested
        // permission came back granted.
        assertEquals(true, (asked.value as ReadableMap).getBoolean("userGranted"))
    }

    @Test
    fun scanReportsTheRecorderAsFoundThenInTheFinalList() {
        val rec = recorder()
        // startScan resolves at once; the found and end-of-scan events follow later, so the test
        // waits up to 10 s for them.
        assertTrue(call("startScan", "[1500]").resolved)
        // Found while scanning, then again in the whole list when the scan ends.
        until("scan end", 10_000) { events("BluetoothDeviceFound").size >= 2 }
        // Each event carries a devices array, whose first entry is the recorder.
        val found = events("BluetoothDeviceFound").map { e -> e!!.getArray("devices")!!.getMap(0)!! }
        found.forEach { assertEquals(rec.serial, it.getString("deviceSn")) }
        assertEquals(rec.name, found[0].getString("deviceName"))
        assertEquals(rec.address, found[0].getString("macAddress"))
        // A scan that found a device ends without a BluetoothScanTimeout event.
        assertTrue(events("BluetoothScanTimeout").isEmpty())
    }

    @Test
    fun scanWithNothingOnTheAirTimesOut() {
        // No recorder() call in this test, so nothing is found and the scan ends in a timeout
        // event.
        assertTrue(call("startScan", "[500]").resolved)
        until("timeout", 10_000) { events("BluetoothScanTimeout").isNotEmpty() }
        assertTrue(events("BluetoothDeviceFound").isEmpty())
    }

    @Test
    fun connectReportsStateAndDisconnectEndsTheLink() {
        val rec = recorder()
        // connect resolves with the recorder's MAC address.
        val done = call("connect", """["${rec.serial}","token"]""")
        assertEquals(rec.address, map(done).getString("macAddress"))
        // The connected state follows asynchronously after connect resolves, so it is polled
        // rather than read once.
        until("READY posted") { map(call("getConnectionState")).getBoolean("isConnected") }
        assertEquals(rec.serial, map(call("getConnectionState")).getString("deviceSn"))

        assertEquals(true, map(call("disconnect", """["${rec.serial}"]""")).getBoolean("success"))
        until("link down") { !rec.link.connected }
        // Exactly two changes were emitted, connected then disconnected, in that order.
        assertEquals(listOf("connected", "disconnected"), events("BluetoothConnectionChanged").map { it!!.getString("status") })
    }

    @Test
    fun connectByAddressReachesTheRecorder() {
        val rec = recorder()
        // connectByAddress resolves with the given MAC and leaves the recorder's link connected.
        val done = call("connectByAddress", """["${rec.serial}","${rec.address}",null]""")
        assertEquals(rec.address, map(done).getString("macAddress"))
        assertTrue(rec.link.connected)
    }

    @Test
    fun connectByAddressRejectsABadAddressAndARefusedLink() {
        recorder()
        // An address not in MAC form rejects with INVALID_ADDRESS.
        assertEquals("INVALID_ADDRESS", call("connectByAddress", """["SN","not-a-mac",null]""").code)
        // A device that turns the link down (GATT error 133), as one out of range does.
        val mac = "C0:FE:E0:00:0F:0F"
        val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        // The interceptor answers the connect attempt from another thread after 50 ms with status
        // 133 and a disconnected state, so the module sees a refused link.
        Shadow.extract<ShadowBluetoothDevice>(remote).setGattConnectionInterceptor { g ->
            Thread { Thread.sleep(50); Shadow.extract<ShadowBluetoothGatt>(g).gattCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED) }.start()
        }
        assertEquals("CONNECT_FAILED", call("connectByAddress", """["RP3SNGONE","$mac",null]""").code)
    }

    @Test
    fun bindThenUnbind() {
        val rec = recorder()
        // Binding resolves with the serial and sets the recorder's bound flag; unbinding clears it
        // again.
        assertEquals(rec.serial, map(call("bindDevice", """["${rec.serial}","token"]""")).getString("deviceSn"))
        assertTrue(rec.bound)
        assertTrue(call("unbindDevice", """["${rec.serial}",1]""").resolved)
        assertTrue(!rec.bound)
        // One bound change and one unbound change are emitted, in that order.
        assertEquals(listOf("bound", "unbound"), events("BluetoothBindChanged").map { it!!.getString("status") })
    }

    @Test
    fun rawCommandReachesTheRecorderAndItsEventsReachJs() {
        val rec = recorder()
        // Before connect there is no session, so sendCommand rejects with SESSION_ERROR.
        assertEquals("SESSION_ERROR", call("sendCommand", """["${rec.serial}","01"]""").code)
        call("connect", """["${rec.serial}","token"]""")
        // The event listener is started before the command so that the recorder's record-state
        // notification reaches JS.
        assertTrue(call("startEventListener", """["${rec.serial}"]""").resolved)
        // The reply echoes the hex command that was sent.
        assertEquals("01", map(call("sendCommand", """["${rec.serial}","01"]""")).getString("command"))
        until("record state") { events("BluetoothDeviceEvent").any { it!!.getString("eventType") == "NotifyRecordState" && it.getString("recordState") == "RECORDING" } }
        // The recorder logged "01", so the command went over the link.
        assertTrue("01" in rec.heard)
    }

    @Test
    fun filePullOverBleWithProgress() {
        // A recording name and its Opus bytes from the base class; the recorder is created holding
        // that file.
        val (name, bytes) = recordingName(4) to opus(4, 6_000)
        val rec = recorder(name to bytes)
        call("connect", """["${rec.serial}","token"]""")
        // The reply gives the local path at once, while the bytes arrive later, tracked by
        // progress events.
        val path = map(call("requestFileTransfer", """["${rec.serial}","$name",${bytes.size}]""")).getString("localPath")!!
        // The pull counts as done when an event reports syncComplete 2; only then is the file
        // compared byte for byte.
        until("pull", 20_000) { events("BluetoothFileSyncProgress").any { it!!.getInt("syncComplete") == 2 } }
        assertArrayEquals(bytes, File(path).readBytes())
        assertTrue(events("BluetoothFileSyncProgress").any { it!!.getInt("syncStatus") == 1 })
    }

    @Test
    fun liveAsrFeedsTheRecordersAudioStreamToTheRecognizer() {
        val rec = recorder()
        // Without a connection, startASR rejects with DEVICE_NOT_CONNECTED.
        assertEquals("DEVICE_NOT_CONNECTED", call("startASR", """["${rec.serial}",{},false]""").code)
        // The tone the recorder hears reaches the recognizer, decoded and denoised, as speech.
        connectAndHearSpeech(rec)
        // Starting live ASR sent command 30 to the recorder; stopping sends 31, which the next
        // lines wait for.
        assertTrue("30" in rec.heard)
        assertTrue(call("stopASR", """["${rec.serial}",false]""").resolved)
        until("stream stopped") { "31" in rec.heard }
        val sent = rec.streamedPackets
        pumpFor(200)
        // After stop, pumping for 200 lets the recorder's packet count grow by at most one, so
        // streaming has ended.
        assertTrue(rec.streamedPackets - sent <= 1)
    }

    @Test
    fun pausedAsrFeedsTheRecognizerOnlySilence() {
        val rec = recorder()
        connectAndHearSpeech(rec)
        // Pausing resolves while the recorder is still streaming; the wait below is long because a
        // segment ends only after enough silence.
        assertTrue(call("pauseASR", """["${rec.serial}"]""").resolved)
        // The recorder keeps streaming its tone; the recognizer hears only silence, so the segment ends.
        until("segment end", 15_000) { js.events().any { it.name == "onSegmentSuccess" } }
        assertTrue(call("stopASR", """["${rec.serial}",false]""").resolved)
    }

    /** Connects the recorder, puts the phone online and starts live ASR until the recognizer hears speech. */
    private fun connectAndHearSpeech(rec: RecorderStandIn) {
        call("connect", """["${rec.serial}","token"]""")
        // The phone is online (the recognizer checks for internet on the active network).
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The same online setup as in the ASR module tests: the active network gains the internet
        // capability.
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The provider and its credentials are chosen by JSON keys in the config.
        val config = """{"provider":"tencent","appId":"1300000000","secretId":"sid","secretKey":"skey"}"""
        assertTrue(call("startASR", """["${rec.serial}",$config,false]""").resolved)
        // An interim slice result shows the recognizer took the recorder's tone for speech.
        until("speech", 10_000) { js.events().any { it.name == "onSliceSuccess" } }
    }
}
