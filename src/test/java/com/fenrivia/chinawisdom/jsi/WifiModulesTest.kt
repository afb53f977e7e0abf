/*
 * Drives the recorder's Wi-Fi features the way the React Native side does: every step goes through
 * JsSide.call with a JSON argument array, and each check reads either the reply or the events
 * JsSide has recorded. Most tests first call hotspotUp, which connects a recorder holding the
 * given recordings and turns its access point on over BLE. The switch tests then join, query and
 * leave that access point. The transfer tests sync a batch, resume one download, fetch over a
 * channel, or cancel a running sync, and compare the written files byte for byte with the
 * recordings.
 */
package com.fenrivia.chinawisdom.jsi

import android.net.ConnectivityManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.zalneto.qhsdr.airecorderk.CommandUtils
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.device.RecorderTestBase
import com.zalneto.qhsdr.stub.ShadowHotspotConnectivity
import java.io.File
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** WifiSwitchModule (the recorder's access point) and WifiTransferModule (sync, download, channel, cancel), called from JS. */
@Config(shadows = [ShadowHotspotConnectivity::class])
class WifiModulesTest : RecorderTestBase() {

    /**
     * Built on first use, once the test base has set up app, and then shared by every call and
     * event read in the test.
     */
    private val js by lazy { JsSide((app as ReactApplication).reactNativeHost) }

    /**
     * Only replies that resolve with an object carry a ReadableMap. A rejected reply, or one
     * holding a plain value such as isChannelConnected's boolean, would fail this cast.
     */
    private fun map(r: JsSide.Reply) = r.value as ReadableMap

    /**
     * Filters everything JsSide has recorded so far, oldest first, so a later check still sees the
     * earlier events of the same name.
     */
    private fun events(name: String) = js.events().filter { it.name == name }.map { it.data as ReadableMap }

    /** A connected recorder with its hotspot switched on over BLE. */
    private fun hotspotUp(vararg files: Pair<String, ByteArray>) = recorder(*files).also { rec ->
        connect()
        // The hotspot is switched on by a BLE command sent through the service, not through the JS
        // modules, so the Wi-Fi calls under test start with the access point already on the air.
        CommandUtils.submitAndLog(MainScope(), service, rec.serial, DeviceCommand.SetWifiEnabled(true))
        until("hotspot") { rec.hotspot.up }
    }

    @Test
    fun switchJoinsQueriesAndLeavesTheAccessPoint() {
        val rec = hotspotUp()
        // The arguments are the SSID and the password; the reply's ssid must echo the network that
        // was joined.
        val joined = js.call("WifiSwitchModule", "connectToWifi", """["${rec.ssid}","pw123456"]""")
        assertEquals(rec.ssid, map(joined).getString("ssid"))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        assertTrue(cm.boundNetworkForProcess != null)
        assertEquals(true, map(js.call("WifiSwitchModule", "isConnectedToSsid", """["${rec.ssid}"]""")).getBoolean("connected"))
        // Compared with contains rather than equals, because Android can report an SSID wrapped in
        // quotes.
        assertTrue(map(js.call("WifiSwitchModule", "getCurrentSsid", "[]")).getString("ssid")!!.contains(rec.ssid))

        assertEquals(true, map(js.call("WifiSwitchModule", "disconnectWifi", "[]")).getBoolean("success"))
        assertNull(cm.boundNetworkForProcess)
        // Joining and leaving each report two stages, in this order, under one event name.
        assertEquals(listOf("connecting", "connected", "disconnecting", "disconnected"),
            events("WifiSwitchProgress").map { it.getString("stage") })
    }

    @Test
    fun switchRejectsAnAccessPointThatIsNotOnTheAir() {
        // A recorder exists but its hotspot was never switched on, and the SSID asked for is one
        // that nothing broadcasts, so the join is rejected with a code rather than left waiting.
        recorder()
        assertEquals("WIFI_UNAVAILABLE", js.call("WifiSwitchModule", "connectToWifi", """["wisdom_none","pw123456"]""").code)
    }

    @Test
    fun disconnectSettlesAPendingJoin() {
        // No recorder on the air: the network request gets no answer while the call waits.
        val joining = js.call("WifiSwitchModule", "connectToWifi", """["wisdom_none","pw123456"]""")
        // No recorder is on the air here, so the join is still pending when disconnectWifi is
        // called.
        assertEquals(false, joining.settled)
        assertTrue(js.call("WifiSwitchModule", "disconnectWifi", "[]").resolved)
        assertEquals(true, joining.settled)
    }

    @Test
    fun batchSyncFetchesEveryFileWithEvents() {
        // it * 5_000 gives the two recordings different sizes, 35_000 and 40_000 bytes.
        val files = (1..2).map { recordingName(it) to opus(it, 30_000 + it * 5_000) }
        val rec = hotspotUp(*files.toTypedArray())
        val dir = File(app.filesDir, "wifi")
        val list = files.joinToString(",") { (n, b) -> """{"fileName":"$n","fileSize":${b.size}}""" }
        // The argument order is serial, a list of name and size objects, SSID and target folder.
        // The call resolves when the sync is started, and completion arrives later as an event.
        assertTrue(js.call("WifiTransferModule", "startWifiSync", """["${rec.serial}",[$list],"${rec.ssid}","$dir"]""").resolved)
        until("sync", 20_000) { events("WifiSyncCompleted").isNotEmpty() }

        files.forEach { (n, b) -> assertArrayEquals(b, File(dir, n).readBytes()) }
        // One success event per file, in the order of the list that was passed in.
        assertEquals(files.map { it.first }, events("WifiTransferSuccess").map { it.getString("fileName") })
        assertEquals(files.map { File(dir, it.first).absolutePath }, events("WifiTransferSuccess").map { it.getString("filePath") })
        assertTrue(events("WifiTransferProgress").isNotEmpty())
    }

    @Test
    fun downloadFileFetchesOneFileFromItsResumeOffset() {
        val (name, bytes) = recordingName(3) to opus(3, 40_000)
        val rec = hotspotUp(name to bytes)
        val dir = File(app.filesDir, "one").apply { mkdirs() }
        File(dir, "$name.part").writeBytes(bytes.copyOf(10_000))
        // The arguments are serial, name, target path, total size and resume offset. The offset
        // 10000 equals the length of the .part file written just above.
        js.call("WifiTransferModule", "downloadFile", """["${rec.serial}","$name","$dir/$name",${bytes.size},10000]""")
        until("download", 20_000) { events("WifiTransferSuccess").isNotEmpty() }
        assertArrayEquals(bytes, File(dir, name).readBytes())
    }

    @Test
    fun channelModeConnectsRequestsAndDisconnects() {
        val (name, bytes) = recordingName(5) to opus(5, 25_000)
        val rec = hotspotUp(name to bytes)
        val dir = File(app.filesDir, "channel")
        // Asking for a file before connectChannel is rejected with CHANNEL_ERROR.
        assertEquals("CHANNEL_ERROR", js.call("WifiTransferModule", "requestFileViaChannel",
            """["${rec.serial}","$name",${bytes.size},0,"$dir/$name"]""").code)

        assertTrue(js.call("WifiTransferModule", "connectChannel", """["${rec.serial}"]""").resolved)
        assertEquals(true, events("WifiChannelReady").single().getBoolean("ready"))
        // This reply's value is a plain boolean rather than a map, so it is read without map().
        assertEquals(true, js.call("WifiTransferModule", "isChannelConnected", """["${rec.serial}"]""").value)
        assertTrue(js.call("WifiTransferModule", "requestFileViaChannel", """["${rec.serial}","$name",${bytes.size},0,"$dir/$name"]""").resolved)
        until("channel fetch", 20_000) { events("WifiTransferSuccess").isNotEmpty() }
        assertArrayEquals(bytes, File(dir, name).readBytes())

        assertTrue(js.call("WifiTransferModule", "disconnectChannel", """["${rec.serial}"]""").resolved)
        assertEquals(false, js.call("WifiTransferModule", "isChannelConnected", """["${rec.serial}"]""").value)
    }

    @Test
    fun cancelStopsARunningSyncAndStatusFollows() {
        // At 1_500_000 bytes the recording is large enough that the sync is still running when
        // cancelSync arrives.
        val (name, bytes) = recordingName(9) to opus(9, 1_500_000)
        val rec = hotspotUp(name to bytes)
        // An empty file list is rejected before any transfer starts. The SSID argument may be
        // null, as in the next call.
        assertEquals("INVALID_FILES", js.call("WifiTransferModule", "startWifiSync", """["${rec.serial}",[],null,"/x"]""").code)
        js.call("WifiTransferModule", "startWifiSync", """["${rec.serial}",[{"fileName":"$name","fileSize":${bytes.size}}],null,"${app.filesDir}/c"]""")
        // Bytes already sent by the recorder's hotspot show that the transfer is under way before
        // the status is checked.
        until("transfer", 20_000) { rec.hotspot.sent > 0 }
        assertEquals(true, map(js.call("WifiTransferModule", "isTransferring", "[]")).getBoolean("isTransferring"))

        assertTrue(js.call("WifiTransferModule", "cancelSync", "[]").resolved)
        // isTransferring turns false as soon as cancelSync resolves, before the recorder has seen
        // the abort.
        assertEquals(false, map(js.call("WifiTransferModule", "isTransferring", "[]")).getBoolean("isTransferring"))
        until("abort", 10_000) { rec.hotspot.aborted }
        // The abort must land before the whole recording was sent.
        assertTrue(rec.hotspot.sent < bytes.size)
    }
}
