/*
 * Covers DeviceBindManager's link lifecycle against the recorder from RecorderTestBase. A scan
 * yields a descriptor whose serial, name, colour and address are read from the advertisement and
 * the device. Connecting reaches READY and sets the recorder's clock, and a user disconnect is not
 * followed by a reconnect. Bind is followed by unbind with clean type 1. scanFor starts a scan
 * through the manager and returns a probe that await polls. The second scan test delivers a
 * hand-built ScanResult to every callback held by Robolectric's scanner shadow.
 */
package com.zalneto.qhsdr.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import com.qihoo.smartvox.device.BindState
import com.qihoo.smartvox.device.DeviceBindManager
import com.qihoo.smartvox.device.DeviceConnectionState
import com.qihoo.smartvox.device.OnDeviceScanListener
import com.zalneto.qhsdr.airecorderk.service.device.ConnectionState
import com.zalneto.qhsdr.airecorderk.service.device.DeviceBindState
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.airecorderk.service.scan.ScanDevice
import com.zalneto.qhsdr.stub.RecorderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** Scan, connect / disconnect, bind / unbind: DeviceBindManager against the recorder stand-in. */
class RecorderLinkJobsTest : RecorderTestBase() {

    @Test
    fun scanFindsTheRecorderWithItsSerialNameAndColour() {
        val rec = recorder()
        // The probe returns null until a match arrives, and await waits on that.
        val found = scanFor { it.descriptor.serialNumber == rec.serial }
        val descriptor = await("scan", probe = found).descriptor
        assertEquals(rec.name, descriptor.name)
        assertEquals(rec.color, descriptor.color)
        assertEquals(rec.address, descriptor.address)
    }

    @Test
    fun scanFindsARecorderAdvertisingOnlyItsSerial() {
        recorder()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The device is matched by this address below. Its name is set on the device shadow and is
        // not part of the record.
        val remote = adapter.getRemoteDevice("C0:FE:E0:00:01:00")
        Shadow.extract<ShadowBluetoothDevice>(remote).setName("AiRecX")
        // Flags and the manufacturer block, then the raw record's zero padding.
        val ad = (RecorderStandIn.CLIENT_ID + "RP3SN00000000100").toByteArray()
        // The first structure is length 2, type 1 (flags), value 6. The second is length ad.size +
        // 1, type 0xFF (manufacturer specific), then ad. copyOf(31) pads the record to 31 bytes.
        val record = (byteArrayOf(2, 1, 6, (ad.size + 1).toByte(), 0xFF.toByte()) + ad).copyOf(31)
        val result = ScanResult(remote, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos())
        val found = scanFor { it.descriptor.address == remote.address }
        // The result is delivered again on every poll, so it reaches the scan callback whenever
        // that callback registers.
        val descriptor = await("scan") {
            Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).scanCallbacks
                .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            found()
        }.descriptor
        // The serial is parsed from the manufacturer data, and the name comes from the device.
        assertEquals("RP3SN00000000100" to "AiRecX", descriptor.serialNumber to descriptor.name)
    }

    @Test
    fun connectReachesReadyAndDisconnectEndsTheLink() {
        val rec = recorder()
        val session = connect()
        assertEquals(ConnectionState.READY, session.connectionState.value)
        until("READY posted") { DeviceBindManager.connectionState.state == DeviceConnectionState.READY }
        // The recorder's RTC, in seconds, is within 3 s of now, so connecting set its clock.
        assertEquals(System.currentTimeMillis() / 1000.0, rec.rtc.toDouble(), 3.0)
        // Connecting alone leaves the recorder's hotspot down.
        assertFalse(rec.hotspot.up)

        assertTrue(DeviceBindManager.disconnect(rec.serial))
        until("link down") { !rec.link.connected }
        // The app does not come back on its own after a user's disconnect.
        pumpFor(2600)
        assertFalse(rec.link.connected)
        // The recorder saw exactly one connection during the whole test.
        assertEquals(1, rec.link.connections)
    }

    @Test
    fun bindThenUnbindWithCleanType1ClearsTheUdiskData() {
        val rec = recorder()
        var bound: DeviceSession? = null
        DeviceBindManager.bind(rec.serial, "token", onSuccess = { bound = it })
        val session = await("bind") { bound }
        // The bind write is acknowledged before the recorder's worker has handled it.
        until("bound on the recorder") { rec.bound }
        assertEquals(DeviceBindState.BOUND, session.deviceBindState.value)
        until("BOUND posted") { DeviceBindManager.getBindState() == BindState.BOUND }

        var unbound = false
        // Clean type 1 is the case under test. The wait also requires the link to drop after
        // unbind.
        DeviceBindManager.unbind(rec.serial, 1, onSuccess = { unbound = true })
        until("unbind") { unbound && !rec.link.connected }
        assertFalse(rec.bound)
        // A U-disk user-data size of 0 shows that type 1 cleared that data.
        assertEquals(0L, rec.udiskUserKb)
    }

    /** Starts a 2 s scan; the returned probe gives the first device found that matches. */
    private fun scanFor(match: (ScanDevice) -> Boolean): () -> ScanDevice? {
        var found: ScanDevice? = null
        DeviceBindManager.scanDevice(object : OnDeviceScanListener {
            override fun onDeviceFound(devices: List<ScanDevice>) {
                // Keeps the first match, so later batches never replace it.
                found = found ?: devices.firstOrNull(match)
            }

            override fun onTimeout() = Unit
        }, 2000)
        // The probe reads the captured variable, so it also sees matches found after scanFor has
        // returned.
        return { found }
    }
}
