/*
 * Defines every event the recorder device layer can report as one sealed hierarchy. The groups
 * cover connection, device info, modes, recording control, files, USB disk and RTC, OTA, audio and
 * upload channels, raw notifications, timeouts and keys. Because the class is sealed, a `when`
 * over a DeviceEvent can be checked for exhaustiveness. Each payload is an immutable data class or
 * a singleton object. Equality and hashing come from the data class, so a class holding a
 * ByteArray compares that array by reference, not by its contents.
 */
package com.zalneto.qhsdr.airecorderk.service.device

import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderFileItem
import com.zalneto.qhsdr.airecorderk.sdk.DeviceInfoSnapshot
import com.zalneto.qhsdr.airecorderk.sdk.RecordInfo

/**
 * 设备事件。
 */
sealed class DeviceEvent {

    // -------- 连接与底层 --------
    object Connected : DeviceEvent()
    data class Disconnected(val status: Int, val fromUser: Boolean) : DeviceEvent()
    data class ServicesReady(val success: Boolean) : DeviceEvent()
    /**
     * data is nullable, so a write result can carry no bytes and still report success or failure.
     */
    data class CommandWrite(val data: ByteArray?, val success: Boolean) : DeviceEvent()
    /**
     * cause is nullable, so an error can be raised from a message alone without a Throwable.
     */
    data class Error(val data: ByteArray?, val message: String, val cause: Throwable?) : DeviceEvent()

    // -------- 基础信息/电量/能力 --------
    data class Version(val version: String) : DeviceEvent()
    data class BatteryPercent(val percent: Int) : DeviceEvent()
    data class DeviceInfo(val info: DeviceInfoSnapshot) : DeviceEvent()
    data class WifiInfo(val info: String) : DeviceEvent()
    /**
     * The sizes are Longs in KB; for example, 512 used of 1024 total gives 50% usage.
     */
    data class DiskUsage(val fileCount: Int, val diskUsedKB: Long, val diskTotalKB: Long) : DeviceEvent()
    /**
     * The 50-byte block may be null, and its contents are not interpreted here.
     */
    data class FactoryData(val typeName: String, val reserved50Bytes: ByteArray?) : DeviceEvent()

    // -------- 模式/参数 --------
    data class GainSetResult(val success: Boolean) : DeviceEvent()
    data class GainQueryResult(val mainGain: Int, val mcuGain: Int) : DeviceEvent()
    data class WorkModeResult(val mode: Byte, val success: Boolean) : DeviceEvent()
    data class RecordModeSwitchResult(val mode: Byte, val success: Boolean) : DeviceEvent()
    data class RecordModeQueryResult(val success: Boolean, val mode: Byte) : DeviceEvent()
    /**
     * Both fields are nullable, so a null value is distinct from a reported off or false.
     */
    data class WifiSwitchResult(val onOffOrNull: Byte?, val successOrNull: Boolean?) : DeviceEvent()

    // -------- 录音控制/状态 --------
    data class RecordControlResult(val success: Boolean, val info: RecordInfo) : DeviceEvent()
    data class StartRecordResult(val success: Boolean, val info: RecordInfo) : DeviceEvent()
    data class RecordStateSnapshot(val success: Boolean, val info: RecordInfo) : DeviceEvent()
    data class NotifyRecordState(val info: RecordInfo) : DeviceEvent()

    // -------- 文件 --------
    data class FileListPage(val page: List<AiRecorderFileItem>) : DeviceEvent()
    /**
     * total is nullable; with total 2000 and bytes 500 progress is 25%, and with null no
     * percentage can be formed.
     */
    data class FileTransferProgress(val fileName: String, val bytes: Long, val total: Long?) : DeviceEvent()
    data class FileTransferDone(val fileName: String, val success: Boolean) : DeviceEvent()
    data class FileDeleteResult(val fileName: String, val success: Boolean) : DeviceEvent()
    data class FileRenameResult(val index: Int, val newName: String, val success: Boolean) : DeviceEvent()

    // -------- U 盘 / RTC --------
    data class UdiskResult(val success: Boolean, val on: Boolean) : DeviceEvent()
    object RtcSynced : DeviceEvent()

    // -------- OTA/升级 --------
    data class OtaPrepareResult(val ready: Boolean) : DeviceEvent()
    data class OtaFileCheckResult(val ok: Boolean) : DeviceEvent()
    /**
     * successOrNull keeps an ack with no success flag apart from a failed one.
     */
    data class TriggerOtaAck(val target: Byte, val successOrNull: Boolean?) : DeviceEvent()
    object SoftRebootAck : DeviceEvent()
    object FactoryResetAck : DeviceEvent()

    // -------- 音频/上传通道 --------
    data class ChannelSwitchResult(val success: Boolean, val channel: Byte) : DeviceEvent()
    /**
     * Chunks pass through unparsed, and two events with equal bytes are not equal.
     */
    data class RecordingStream(val chunk: ByteArray) : DeviceEvent()
    data class AudioUploadChunk(val chunk: ByteArray) : DeviceEvent()                  // 音频
    data class LogUploadChunk(val chunk: ByteArray) : DeviceEvent()                    // 日志

    // -------- 日志控制 --------
    data class LogControlResult(val phase: String, val success: Boolean) : DeviceEvent()

    // -------- 上传通道结果 --------
    data class UploadChannelResult(val channel: Byte, val success: Boolean) : DeviceEvent()

    // -------- 原始通知/超时 --------
    data class RawNotification(val op: Byte, val payload: ByteArray) : DeviceEvent()
    /**
     * Carries the DeviceCommand itself so a listener can tell which request timed out.
     */
    data class CommandTimeout(val command: DeviceCommand) : DeviceEvent()

    // -------- 按键/标签 --------
    data class AiKeyEvent(val pressed: Boolean) : DeviceEvent()
    /**
     * Keeps the raw bytes alongside the decoded content string.
     */
    data class ButtonTagReport(val content: String, val raw: ByteArray) : DeviceEvent()
}
