/*
 * Declares the listener through which the SDK reports recorder events: connection state, live
 * audio, recording control, firmware update, Wi‑Fi, storage, file transfer, logs, gain and key
 * events. Every method has an empty default body, so an implementation overrides only the events
 * it needs and the rest are silently ignored.
 */
package com.zalneto.qhsdr.airecorderk.sdk

interface AiRecorderCallbacks {
    // 基础连接（Service/GATT）
    fun onConnected() {}
    fun onServicesReady(success: Boolean) {}
    fun onDisconnected(status:Int, fromUser: Boolean) {}
    /** 需要上层执行 BLE 连接治理（reset/refresh + 重连退避）时触发。该回调仅通知，不负责连接恢复。 */
    fun onTransportResetRequested(reason: String) {}
    /**
     * data and t are nullable, so an error may arrive without the bytes or the exception that
     * caused it.
     */
    fun onError(data: ByteArray?, message: String, t: Throwable?) {}

    // 实时音频
    fun onRecordingStream(chunk: ByteArray) {}

    // 录音（ASR）相关
    fun onStartRecordResult(success: Boolean, info: RecordInfo) {}
    fun onRecordState(success: Boolean, info: RecordInfo) {}
    fun onStopPauseResumeResult(success: Boolean, info: RecordInfo) {}
    /**
     * The argument order here is mode then success, the reverse of onQueryRecordModeResult; keep
     * the positions when overriding.
     */
    fun onSwitchRecordModeResult(mode: Byte, success: Boolean) {}
    fun onQueryRecordModeResult(success: Boolean, mode: Byte) {}

    // 固件更新
    fun onOtaFileCheckResult(ok: Boolean) {}
    fun onOtaPrepareResult(ready: Boolean) {}
    /**
     * successOrNull can be null, so handle the absent case as well as true and false.
     */
    fun onTriggerOtaAck(target: Byte, successOrNull: Boolean?) {}

    // Wi‑Fi
    fun onWifiInfo(info: String) {}
    /**
     * Both arguments are nullable and may arrive independently.
     */
    fun onWifiSwitchResult(onOffOrNull: Byte?, successOrNull: Boolean?) {}

    // UDisk
    fun onUdiskQueryOrSet(success: Boolean, on: Boolean) {}

    // 设备信息 / 电量
    fun onDeviceInfo(info: DeviceInfoSnapshot) {}
    fun onBatteryPercent(percent: Int) {}
    fun onVersionString(version: String) {}

    // RTC / 杂项指令
    fun onRtcSynced() {}
    fun onCommandWrite(data: ByteArray?, success: Boolean) {}
    fun onNotifyRecordState(success: Boolean, info: RecordInfo) {}
    fun onColor(color: Int) {}

    // 文件传输
    fun onFileListPage(page: List<AiRecorderRawFileItem>) {}
    /**
     * total may be null, so check it before computing a percentage from bytes.
     */
    fun onTransferFileProgress(fileName: String, bytes: Long, total: Long?) {}
    fun onTransferFileDone(fileName: String, success: Boolean) {}

    fun onRenameFileResult(index: Int, newName: String, success: Boolean) {}
    fun onButtonTagReport(content: String, raw: ByteArray) {}

    // 删除结果
    fun onDeleteFileResult(fileName: String, success: Boolean) {}

    // === 模式与开关 ===
    fun onWorkModeResult(mode: Byte, success: Boolean) {}

    // === 增益/通道 ===
    fun onSetGainResult(success: Boolean) {}

    // === 日志输出 ===
    fun onLogControl(phase: String, success: Boolean) {}
    fun onLogUploadChunk(chunk: ByteArray) {}

    // === 恢复出厂等杂项（留作上层扩展）===
    fun onFactoryResetAck() {}
    fun onSoftRebootAck() {}

    /**
     * Disk figures are in kilobytes, unlike sizeBytes on file items.
     */
    fun onDiskUsage(fileCount: Int, diskUsedKB: Long, diskTotalKB: Long) {}  // 可用于磁盘容量

    fun onQueryGainResult(mainGain: Int, mcuGain: Int) {}
    fun onSetUploadChannelResult(channel: Byte, success: Boolean) {}
    /**
     * success comes before channel here, the reverse of onSetUploadChannelResult.
     */
    fun onChannelSwitchResult(success: Boolean, channel: Byte) {}
    fun onAudioUploadChunk(chunk: ByteArray) {}

    fun onRawNotify(op: Byte, payload: ByteArray) {} // 原始透传
    /**
     * reserved50Bytes may be null, so check it before reading.
     */
    fun onFactoryData(typeName: String, reserved50Bytes: ByteArray?) {}      // 出厂数据查询

    fun onAiKeyEvent(pressed: Boolean) {}   // AI PRESS(down) / RELEASE(up)
}
