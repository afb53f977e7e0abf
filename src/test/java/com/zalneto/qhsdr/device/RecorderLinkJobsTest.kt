package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.BindState
import com.qihoo.smartvox.device.DeviceBindManager
import com.qihoo.smartvox.device.DeviceConnectionState
import com.qihoo.smartvox.device.OnDeviceScanListener
import com.zalneto.qhsdr.airecorderk.service.device.ConnectionState
import com.zalneto.qhsdr.airecorderk.service.device.DeviceBindState
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.airecorderk.service.scan.ScanDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Scan, connect / disconnect, bind / unbind: DeviceBindManager against the recorder stand-in. */
class RecorderLinkJobsTest : RecorderTestBase() {

    @Test
    fun scanFindsTheRecorderWithItsSerialNameAndColour() {
        val rec = recorder()
        var found: ScanDevice? = null
        DeviceBindManager.scanDevice(object : OnDeviceScanListener {
            override fun onDeviceFound(devices: List<ScanDevice>) {
                found = found ?: devices.firstOrNull { it.descriptor.serialNumber == rec.serial }
            }

            override fun onTimeout() = Unit
        }, 2000)
        val descriptor = await("scan") { found }.descriptor
        assertEquals(rec.name, descriptor.name)
        assertEquals(rec.color, descriptor.color)
        assertEquals(rec.address, descriptor.address)
    }

    @Test
    fun connectReachesReadyAndDisconnectEndsTheLink() {
        val rec = recorder()
        val session = connect()
        assertEquals(ConnectionState.READY, session.connectionState.value)
        until("READY posted") { DeviceBindManager.connectionState.state == DeviceConnectionState.READY }
        assertEquals(System.currentTimeMillis() / 1000.0, rec.rtc.toDouble(), 3.0)
        assertFalse(rec.hotspot.up)

        assertTrue(DeviceBindManager.disconnect(rec.serial))
        until("link down") { !rec.link.connected }
        // The app does not come back on its own after a user's disconnect.
        pumpFor(2600)
        assertFalse(rec.link.connected)
        assertEquals(1, rec.link.connections)
    }

    @Test
    fun bindThenUnbindWithCleanType1ClearsTheUdiskData() {
        val rec = recorder()
        var bound: DeviceSession? = null
        DeviceBindManager.bind(rec.serial, "token", onSuccess = { bound = it })
        val session = await("bind") { bound }
        assertTrue(rec.bound)
        assertEquals(DeviceBindState.BOUND, session.deviceBindState.value)
        until("BOUND posted") { DeviceBindManager.getBindState() == BindState.BOUND }

        var unbound = false
        DeviceBindManager.unbind(rec.serial, 1, onSuccess = { unbound = true })
        until("unbind") { unbound && !rec.link.connected }
        assertFalse(rec.bound)
        assertEquals(0L, rec.udiskUserKb)
    }
}
