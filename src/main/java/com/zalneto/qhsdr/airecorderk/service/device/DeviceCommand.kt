package com.zalneto.qhsdr.airecorderk.service.device

import com.zalneto.qhsdr.airecorderk.sdk.ChannelMode
import com.zalneto.qhsdr.airecorderk.sdk.OtaTarget
import com.zalneto.qhsdr.airecorderk.sdk.RecordControl
import com.zalneto.qhsdr.airecorderk.sdk.RecordMode
import com.zalneto.qhsdr.airecorderk.sdk.UploadChannel
import com.zalneto.qhsdr.airecorderk.sdk.WorkMode

/**
 * cmd is the opcode byte. Several commands share one opcode (0x02, 0x0F, 0xF6, 0xF8, 0xF9, 0xE9,
 * 0xF3, 0xE4), so cmd alone does not identify a command. Unless overridden, a command waits 3000
 * ms for a reply.
 */
sealed class DeviceCommand(
    val cmd: Byte,
    open val timeoutMillis: Long = 3_000,
    open val hasResponse: Boolean = true
) {
    data class StartRecording(val timeoutSeconds: Int = 0) : DeviceCommand(0x01)
    object StopRecording : DeviceCommand(0x02)
    object PauseRecording : DeviceCommand(0x02)
    object ResumeRecording : DeviceCommand(0x02)
    data class ControlRecording(val control: RecordControl) : DeviceCommand(0x02)
    /**
     * The caller sets the wait for the file list in place of the 3000 ms default.
     */
    data class RequestFileList(override val timeoutMillis: Long) : DeviceCommand(0x03, timeoutMillis)
    data class DeleteFile(val fileName: String) : DeviceCommand(0x05)
    data class RenameFile(val index: Int, val newName: String) : DeviceCommand(0x06)
    data class RequestFileData(val fileName: String) : DeviceCommand(0x04, hasResponse = false)
    data class SendAiKeyEvent(val pressed: Boolean) : DeviceCommand(0x08)
    object SoftReboot : DeviceCommand(0x09)
    data class BindDevice(val bind: Boolean) : DeviceCommand(0x0B, hasResponse = false)
    data class SetRecordMode(val mode: RecordMode) : DeviceCommand(0x0D)
    object QueryRecordMode : DeviceCommand(0x0E)
    data class SetRecordGain(val mainGain: Int, val mcuGain: Int) : DeviceCommand(0x0F)
    object QueryRecordGain : DeviceCommand(0x0F)
    object QueryDeviceInfo : DeviceCommand(0x24)
    /**
     * Opcodes above 0x7F need toByte() because Byte is signed, so 0xE3.toByte() is -29.
     */
    object QueryVersion : DeviceCommand(0xE3.toByte())
    object QueryUdiskMode : DeviceCommand(0xE4.toByte())
    data class SetUdiskMode(val enabled: Boolean) : DeviceCommand(0xE4.toByte())
    object QueryBattery : DeviceCommand(0xE1.toByte())
    /**
     * Each chunk has a zero timeout and expects no response.
     */
    data class SendOtaChunk(val data: ByteArray) : DeviceCommand(0xFF.toByte(), 0L, false)
    object QueryBootFileState : DeviceCommand(0xF6.toByte())
    data class OtaPrepare(val target: OtaTarget, val md5: ByteArray) : DeviceCommand(0xF6.toByte())
    object OtaFinalize : DeviceCommand(0xF6.toByte())
    /**
     * Both the wait and whether a reply is expected are chosen per call.
     */
    data class TriggerOta(
        val target: OtaTarget,
        override val timeoutMillis: Long,
        override val hasResponse: Boolean
    ) : DeviceCommand(0xE6.toByte())
    data class SyncRtc(val epochSeconds: Long) : DeviceCommand(0xE5.toByte(), hasResponse = false)
    data class SetWorkMode(val mode: WorkMode) : DeviceCommand(0xF5.toByte())
    data class SetUploadChannel(val channel: UploadChannel) : DeviceCommand(0x0A)
    data class SetChannelMode(val mode: ChannelMode) : DeviceCommand(0xF7.toByte())
    object QueryFactoryReserved : DeviceCommand(0xF9.toByte())
    object QueryFactoryType : DeviceCommand(0xF9.toByte())
    object QueryCoredump : DeviceCommand(0xF8.toByte())
    object QueryDiskUsage : DeviceCommand(0xE8.toByte())
    data class SetLogEnabled(val enabled: Boolean) : DeviceCommand(0xF8.toByte())
    object RequestLogUpload : DeviceCommand(0xF8.toByte())
    data class FactoryReset(val clearFiles: Boolean) : DeviceCommand(0xE9.toByte())
    object ClearAllRecordings : DeviceCommand(0xE9.toByte())
    object ClearUdiskUserData : DeviceCommand(0xE9.toByte(), hasResponse = false)
    data class SetWifiEnabled(val enabled: Boolean) : DeviceCommand(0xF3.toByte())
    object QueryWifiEnabled : DeviceCommand(0xF3.toByte())
}
