/*
 * Describes the commands the app can send to the recorder. Each command carries an opcode byte
 * from BleConstants, a reply timeout in milliseconds (3000 by default) and a flag for whether a
 * reply is expected. Many subtypes share one opcode, so only the subtype and its fields tell
 * commands apart. Any code that encodes these commands must branch on the type, not on cmd.
 */
package com.zalneto.qhsdr.airecorderk.service.device

import com.zalneto.qhsdr.airecorderk.sdk.BleConstants
import com.zalneto.qhsdr.airecorderk.sdk.ChannelMode
import com.zalneto.qhsdr.airecorderk.sdk.OtaTarget
import com.zalneto.qhsdr.airecorderk.sdk.RecordControl
import com.zalneto.qhsdr.airecorderk.sdk.RecordMode
import com.zalneto.qhsdr.airecorderk.sdk.UploadChannel
import com.zalneto.qhsdr.airecorderk.sdk.WorkMode

/**
 * timeoutMillis and hasResponse are open, so a subtype can replace them by declaring its own
 * constructor properties.
 */
sealed class DeviceCommand(
    val cmd: Byte,
    open val timeoutMillis: Long = 3_000,
    open val hasResponse: Boolean = true
) {
    data class StartRecording(val timeoutSeconds: Int = 0) : DeviceCommand(BleConstants.CMD_START_RECORD)
    /**
     * StopRecording, PauseRecording, ResumeRecording and ControlRecording all send
     * CMD_RECORD_CONTROL and differ only by subtype.
     */
    object StopRecording : DeviceCommand(BleConstants.CMD_RECORD_CONTROL)
    object PauseRecording : DeviceCommand(BleConstants.CMD_RECORD_CONTROL)
    object ResumeRecording : DeviceCommand(BleConstants.CMD_RECORD_CONTROL)
    data class ControlRecording(val control: RecordControl) : DeviceCommand(BleConstants.CMD_RECORD_CONTROL)
    /**
     * The caller's timeout both overrides the property and reaches the base constructor, so the
     * two values stay equal.
     */
    data class RequestFileList(override val timeoutMillis: Long) : DeviceCommand(BleConstants.CMD_LIST_FILES, timeoutMillis)
    data class DeleteFile(val fileName: String) : DeviceCommand(BleConstants.CMD_DELETE_FILE)
    data class RenameFile(val index: Int, val newName: String) : DeviceCommand(BleConstants.CMD_RENAME_FILE)
    /**
     * No reply is awaited here, though the default timeout of 3000 ms is kept.
     */
    data class RequestFileData(val fileName: String) : DeviceCommand(BleConstants.CMD_FETCH_FILE, hasResponse = false)
    data class SendAiKeyEvent(val pressed: Boolean) : DeviceCommand(BleConstants.CMD_AI_KEY_EVENT)
    object SoftReboot : DeviceCommand(BleConstants.CMD_SOFT_REBOOT)
    data class BindDevice(val bind: Boolean) : DeviceCommand(BleConstants.CMD_BIND, hasResponse = false)
    data class SetRecordMode(val mode: RecordMode) : DeviceCommand(BleConstants.CMD_SET_RECORD_MODE)
    object QueryRecordMode : DeviceCommand(BleConstants.CMD_QUERY_RECORD_MODE)
    data class SetRecordGain(val mainGain: Int, val mcuGain: Int) : DeviceCommand(BleConstants.CMD_SET_GAIN)
    object QueryRecordGain : DeviceCommand(BleConstants.CMD_QUERY_GAIN)
    object QueryDeviceInfo : DeviceCommand(BleConstants.CMD_DEVICE_INFO)
    object QueryVersion : DeviceCommand(BleConstants.CMD_QUERY_VERSION)
    object QueryUdiskMode : DeviceCommand(BleConstants.CMD_UDISK)
    data class SetUdiskMode(val enabled: Boolean) : DeviceCommand(BleConstants.CMD_UDISK)
    object QueryBattery : DeviceCommand(BleConstants.CMD_QUERY_BATTERY)
    /**
     * Chunks are sent with a timeout of 0 and no reply expected. In a data class, a ByteArray
     * field is compared by identity in equals and hashCode, and the same holds for md5 in
     * OtaPrepare.
     */
    data class SendOtaChunk(val data: ByteArray) : DeviceCommand(BleConstants.CMD_OTA_SEND_FILE_DATA, 0L, false)
    object QueryBootFileState : DeviceCommand(BleConstants.CMD_OTA_FILE)
    data class OtaPrepare(val target: OtaTarget, val md5: ByteArray) : DeviceCommand(BleConstants.CMD_OTA_FILE)
    object OtaFinalize : DeviceCommand(BleConstants.CMD_OTA_FILE)
    /**
     * Both values are overridden as properties but are not passed up, so the base constructor
     * keeps 3000 and true. Reads through a DeviceCommand reference still return the caller's
     * values.
     */
    data class TriggerOta(
        val target: OtaTarget,
        override val timeoutMillis: Long,
        override val hasResponse: Boolean
    ) : DeviceCommand(BleConstants.CMD_TRIGGER_OTA)
    data class SyncRtc(val epochSeconds: Long) : DeviceCommand(BleConstants.CMD_SYNC_RTC, hasResponse = false)
    data class SetWorkMode(val mode: WorkMode) : DeviceCommand(BleConstants.CMD_WORK_MODE)
    data class SetUploadChannel(val channel: UploadChannel) : DeviceCommand(BleConstants.CMD_SET_UPLOAD_CHANNEL)
    data class SetChannelMode(val mode: ChannelMode) : DeviceCommand(BleConstants.CMD_CHANNEL_MODE)
    /**
     * The two factory-data queries share an opcode, and so do the three CMD_LOG_CONTROL commands
     * below.
     */
    object QueryFactoryReserved : DeviceCommand(BleConstants.CMD_FACTORY_DATA)
    object QueryFactoryType : DeviceCommand(BleConstants.CMD_FACTORY_DATA)
    object QueryCoredump : DeviceCommand(BleConstants.CMD_LOG_CONTROL)
    object QueryDiskUsage : DeviceCommand(BleConstants.CMD_QUERY_DISK)
    data class SetLogEnabled(val enabled: Boolean) : DeviceCommand(BleConstants.CMD_LOG_CONTROL)
    object RequestLogUpload : DeviceCommand(BleConstants.CMD_LOG_CONTROL)
    /**
     * FactoryReset, ClearAllRecordings and ClearUdiskUserData share CMD_FACTORY_RESET. Of the
     * three, only ClearUdiskUserData expects no reply.
     */
    data class FactoryReset(val clearFiles: Boolean) : DeviceCommand(BleConstants.CMD_FACTORY_RESET)
    object ClearAllRecordings : DeviceCommand(BleConstants.CMD_FACTORY_RESET)
    object ClearUdiskUserData : DeviceCommand(BleConstants.CMD_FACTORY_RESET, hasResponse = false)
    /**
     * Setting and querying Wi-Fi share one opcode, just as the U-disk pair above does.
     */
    data class SetWifiEnabled(val enabled: Boolean) : DeviceCommand(BleConstants.CMD_WIFI_SWITCH)
    object QueryWifiEnabled : DeviceCommand(BleConstants.CMD_WIFI_SWITCH)
}
