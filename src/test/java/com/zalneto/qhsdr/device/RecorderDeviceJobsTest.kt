/*
 * Runs OTAManager, DeviceSettingsManager and direct session queries against the recorder from
 * RecorderTestBase. Each result is checked in the app's callbacks or the session's last values and
 * again on the recorder's side. An OTA file carries its target, the image on disk and the image's
 * MD5 in lowercase hex. The transfer reports progress per chunk and a finalize result, after which
 * triggerUpgrade installs the image. A recorder set silent shows that a command with no reply ends
 * with a timeout error.
 */
package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.DeviceBindManager
import com.zalneto.qhsdr.airecorderk.CommandUtils
import com.zalneto.qhsdr.airecorderk.sdk.OtaTarget
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandResult
import com.zalneto.qhsdr.airecorderk.service.device.DeviceEvent
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.stub.RecorderStandIn
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** OTA through OTAManager, settings and queries through DeviceSettingsManager and the session, and a silent device. */
class RecorderDeviceJobsTest : RecorderTestBase() {

    /**
     * 1730 bytes of a fixed pattern, not a multiple of the 500-byte steps seen in progress, so the
     * last chunk is 230 bytes.
     */
    private val image = ByteArray(1730) { (it * 13 + 5).toByte() }

    private fun otaFile() = OTAManager.OtaFile(
        OtaTarget.MCU,
        File(app.filesDir, "mcu.bin").apply { writeBytes(image) },
        MessageDigest.getInstance("MD5").digest(image).joinToString("") { "%02x".format(it) }
    )

    @Test
    fun otaSendsChunksPassesFinalizeAndTriggersTheUpgrade() {
        val rec = recorder()
        connect()
        val progress = CopyOnWriteArrayList<Long>()
        var finalized: Boolean? = null
        val listener = object : OTAManager.SimpleListener() {
            override fun onTransferProgress(target: OtaTarget, bytesSent: Long, totalBytes: Long, fileIndex: Int, totalFiles: Int) {
                progress += bytesSent
            }

            override fun onFinalizeResult(target: OtaTarget, success: Boolean, fileIndex: Int, totalFiles: Int) {
                finalized = success
            }
        }
        // offMain returns a Result, and getOrThrow rethrows any failure from the transfer or the
        // trigger.
        offMain {
            OTAManager().apply {
                transferFiles(rec.serial, listOf(otaFile()), listener)
                triggerUpgrade(rec.serial, listOf(OtaTarget.MCU))
            }
        }.getOrThrow()
        // Progress climbs in 500-byte steps to 1500, then the 230-byte remainder brings it to
        // 1730, which is reported twice.
        assertEquals(listOf(500L, 1000, 1500, 1730, 1730), progress)
        assertEquals(true, finalized)
        assertArrayEquals(image, rec.installed[1])
    }

    @Test
    fun refusedOtaPrepareSendsNoChunks() {
        // One percent below the recorder's OTA minimum, so the recorder refuses the prepare.
        val rec = recorder().apply { battery = RecorderStandIn.OTA_MIN_BATTERY - 1 }
        connect()
        val result = offMain { OTAManager().transferFiles(rec.serial, listOf(otaFile())) }
        assertEquals("ota prepare failed", result.exceptionOrNull()?.message)
        // No chunk bytes reach the recorder after a refused prepare.
        assertEquals(0, rec.otaBytes)
    }

    @Test
    fun udiskModeDeviceInfoVersionBatteryAndDiskUsage() {
        val rec = recorder(recordingName(1) to opus(1, 300_000), recordingName(2) to opus(2, 5_000))
        val session = connect()
        DeviceSettingsManager.enableUSBMode(true)
        // The recorder's flag and the session's last reported mode must both change.
        until("U-disk on") { rec.udisk && session.lastUdiskMode() == true }
        DeviceSettingsManager.enableUSBMode(false)
        until("U-disk off") { !rec.udisk && session.lastUdiskMode() == false }

        var read: DeviceSession? = null
        DeviceSettingsManager.readSettings({ read = it }, { throw it })
        // readSettings hands back the session, and its last device-info snapshot supplies battery
        // and storage.
        val info = await("device info") { read }.lastDeviceInfoSnapshot()!!
        assertEquals(rec.battery, info.batteryPercent)
        assertEquals(rec.usedKb, info.storage?.usedKb)
        assertEquals(RecorderStandIn.CAPACITY_KB, info.storage?.totalKb)

        // As the device page asks them, straight on the session.
        session.queryVersion()
        session.queryBattery()
        until("version and battery") { session.lastVersion() == rec.version && session.lastBatteryPercent() == rec.battery }

        var usage: DeviceEvent.DiskUsage? = null
        // The callback receives the DeviceCommandResult. Only a Success carries the DiskUsage.
        CommandUtils.submitAndLog(MainScope(), service, rec.serial, DeviceCommand.QueryDiskUsage) {
            if (it is DeviceCommandResult.Success) usage = it.data as DeviceEvent.DiskUsage
        }
        val disk = await("disk usage") { usage }
        // The first field is 2 here, matching the two recordings on the recorder.
        assertEquals(DeviceEvent.DiskUsage(2, rec.usedKb, RecorderStandIn.CAPACITY_KB), disk)
        // The session also keeps a text form of the same reading.
        assertEquals("3MB/30GB", session.lastDiskUsage())
    }

    @Test
    fun factoryResetKeepsTheRecordingsAndClearAllRecordingsEmptiesTheDevice() {
        val rec = recorder(recordingName(1) to opus(1, 5_000), recordingName(2) to opus(2, 5_000))
        connect()
        DeviceSettingsManager.enableUSBMode(true)
        until("U-disk on") { rec.udisk }
        var done = 0
        DeviceSettingsManager.factoryReset({ done++ }, { throw it })
        until("reset") { done == 1 }
        // After the reset, U-disk mode is off and both recordings remain.
        assertEquals(false to 2, rec.udisk to rec.recordings().size)
        DeviceSettingsManager.clearAllRecordings({ done++ }, { throw it })
        until("cleared") { done == 2 }
        assertTrue(rec.recordings().isEmpty())

        DeviceBindManager.disconnect(rec.serial)
        until("disconnected") { DeviceBindManager.connectedSession() == null }
        var error: Exception? = null
        DeviceSettingsManager.clearAllRecordings({}, { error = it })
        // The error is asserted without waiting, so with no connected device the failure callback
        // runs before clearAllRecordings returns.
        assertEquals("no device is connected!", error?.message)
    }

    @Test
    fun silentDeviceEndsTheCommandWithATimeout() {
        val rec = recorder()
        connect()
        rec.silent = true
        var error: Exception? = null
        DeviceSettingsManager.readSettings({}, { error = it })
        // await is given 6000 ms for this wait, and the error message must mention the timeout.
        assertTrue(await("timeout", 6000) { error }.message!!.contains("timeout"))
    }

    @Test
    fun silentDeviceFailsTheUdiskSwitch() {
        val rec = recorder()
        connect()
        rec.silent = true
        var switched: Boolean? = null
        var error: Exception? = null
        DeviceSettingsManager.enableUSBMode(true, { switched = it }, { error = it })
        assertTrue(await("timeout", 6000) { error }.message!!.contains("timeout"))
        // The success callback never ran.
        assertEquals(null, switched)
    }
}
