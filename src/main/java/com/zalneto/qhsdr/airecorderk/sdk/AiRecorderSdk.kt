/*
 * Wraps a Bluetooth LE recorder link behind one object: each public command method builds a frame
 * of opcode plus payload through buildCommand or buildStringCommand and hands it to sendCommand,
 * which logs it and writes it through BleTransport. Transport events come back through the
 * BleTransport.Listener overrides and are forwarded to AiRecorderCallbacks. Notifications on the
 * feedback characteristic are parsed by their first byte into typed callbacks, while the
 * recording, upload and log characteristics pass their bytes through untouched. Transfer, delete
 * and rename keep the last requested target in a pending field, so the reply can be reported
 * against the name or index that was requested.
 */
package com.zalneto.qhsdr.airecorderk.sdk

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.qihoo.smartvox.device.util.logE
import com.qihoo.smartvox.device.util.logI
import com.qihoo.smartvox.device.util.toHexString
import java.util.UUID

/**
 * AiRecorder 蓝牙 SDK
 *
 * - App 调用 [connect]、[sendCommand] 等 → SDK 转给 [BleTransport]
 * - BLE 通知 → 解析 → 通过 [AiRecorderCallbacks] 通知 App
 */
class AiRecorderSdk(
    ctx: Context,
    private val cb: AiRecorderCallbacks
) : BleTransport.Listener {

    // ══════════════════════════════════════════════════════════
    // 内部组件
    // ══════════════════════════════════════════════════════════

    private val transport = BleTransport(ctx, this)

    // ══════════════════════════════════════════════════════════
    // 连接接口（入栈 O）
    // ══════════════════════════════════════════════════════════

    /** 连接指定设备 */
    fun connect(device: BluetoothDevice) = transport.connect(device)

    /** 主动断开连接 */
    fun disconnect() = transport.disconnect()

    /** 设备是否已就绪 */
    fun isReady(): Boolean = transport.isReady()

    // ══════════════════════════════════════════════════════════
    // 命令发送接口（O 入栈 → 转给 transport 写 BLE）
    // ══════════════════════════════════════════════════════════

    // ── 0x01 启动录音 ────────────────────────────────────────
    fun startRecording(timeoutSeconds: Int = 0) {
        // The timeout goes through requireUInt16 before framing, so the default of 0 is sent as a
        // real value, not left out.
        sendCommand(buildCommand(BleConstants.CMD_START_RECORD, requireUInt16(timeoutSeconds, "timeoutSeconds")))
    }

    // ── 0x02 录音控制（停止/暂停/继续）────────────────────────
    fun stopRecording() {
        // Stop, pause and resume share opcode 0x02 and differ only in the one-byte RecordControl
        // code. handleRecordControl uses the code echoed back to choose the resulting RecordState.
        controlRecording(RecordControl.STOP)
    }

    fun pauseRecording() {
        controlRecording(RecordControl.PAUSE)
    }

    fun resumeRecording() {
        controlRecording(RecordControl.RESUME)
    }

    /**
     * Public so callers can pass any RecordControl directly. The three wrappers above are
     * shortcuts for it.
     */
    fun controlRecording(control: RecordControl) {
        sendCommand(buildCommand(BleConstants.CMD_RECORD_CONTROL, byteArrayOf(control.code)))
    }

    // ── 0x03 获取文件列表 ────────────────────────────────────
    private var pendingTransferFile: String? = null

    fun requestFileList() {
        // The reply arrives as opcode 0x03 and is decoded by handleFileList into a single
        // onFileListPage call.
        sendCommand(buildCommand(BleConstants.CMD_LIST_FILES))
    }

    // ── 0x04 请求文件数据（传输）──────────────────────────────
    fun requestFileData(fileName: String) {
        // Only one transfer is tracked. A second call before the reply replaces the name, and the
        // earlier request's reply is reported under the newer name.
        pendingTransferFile = fileName
        sendCommand(buildStringCommand(BleConstants.CMD_FETCH_FILE, fileName))
    }

    // ── 0x05 删除文件 ───────────────────────────────────────
    private var pendingDeleteFile: String? = null

    fun deleteFile(fileName: String) {
        // As with transfers, a later deleteFile call before the reply replaces this name.
        // handleDeleteFile clears it after reporting.
        pendingDeleteFile = fileName
        sendCommand(buildStringCommand(BleConstants.CMD_DELETE_FILE, fileName))
    }

    // ── 0x06 修改文件名 ─────────────────────────────────────
    private var pendingRename: Pair<Int, String>? = null

    /**
     * Builds [index byte][UTF-8 name]. For example, index 3 and name "ab" give payload 03 61 62.
     * An empty name is rejected before any state changes.
     */
    fun renameFile(index: Int, newName: String) {
        val indexByte = requireUInt8(index, "fileIndex")
        val nameBytes = newName.toByteArray(Charsets.UTF_8)
        require(nameBytes.isNotEmpty()) { "File name cannot be empty" }
        val payload = ByteArray(1 + nameBytes.size)
        payload[0] = indexByte.toByte()
        System.arraycopy(nameBytes, 0, payload, 1, nameBytes.size)
        // The pending pair is set only after validation passes, so a rejected call leaves any
        // earlier pending rename in place.
        pendingRename = index to newName
        sendCommand(buildCommand(BleConstants.CMD_RENAME_FILE, payload))
    }

    // ── 0x08 AI 按键事件 ────────────────────────────────────
    fun sendAiKeyEvent(pressed: Boolean) {
        // Booleans are encoded as 0x01 for true and 0x00 for false. The bind, U-disk and WiFi
        // setters use the same encoding.
        sendCommand(buildCommand(BleConstants.CMD_AI_KEY_EVENT, byteArrayOf(if (pressed) 0x01 else 0x00)))
    }

    // ── 0x09 软件复位 ──────────────────────────────────────
    fun softReboot() {
        // The device acknowledges with opcode 0x09. handleSoftRebootAck reports the ack without
        // reading any payload.
        sendCommand(buildCommand(BleConstants.CMD_SOFT_REBOOT))
    }

    // ── 0x0A 设置上传通道 ──────────────────────────────────
    fun setUploadChannel(channel: UploadChannel) {
        // The device echoes the channel code and a result byte. handleUploadChannel reports both.
        sendCommand(buildCommand(BleConstants.CMD_SET_UPLOAD_CHANNEL, byteArrayOf(channel.code)))
    }

    // ── 0x0B 绑定设备 ──────────────────────────────────────
    fun bindDevice(bind: Boolean) {
        sendCommand(buildCommand(BleConstants.CMD_BIND, byteArrayOf(if (bind) 0x01 else 0x00)))
    }

    // ── 0x0D 切换录音模式 ──────────────────────────────────
    fun setRecordMode(mode: RecordMode) {
        // The reply is opcode 0x0D with [mode][result]. The query below replies with opcode 0x0E
        // and the two bytes in the opposite order, [result][mode].
        sendCommand(buildCommand(BleConstants.CMD_SET_RECORD_MODE, byteArrayOf(mode.code)))
    }

    // ── 0x0E 查询录音模式 ──────────────────────────────────
    fun queryRecordMode() {
        sendCommand(buildCommand(BleConstants.CMD_QUERY_RECORD_MODE))
    }

    // ── 0x0F 设置/查询录音增益 ─────────────────────────────
    fun setRecordGain(mainGain: Int, mcuGain: Int) {
        // Each gain is sent as one byte. Query replies may carry two 16-bit values instead;
        // handleGain handles both widths.
        sendCommand(buildCommand(BleConstants.CMD_SET_GAIN, byteArrayOf(requireUInt8(mainGain, "mainGain"), requireUInt8(mcuGain, "" ))))
    }

    fun queryRecordGain() {
        sendCommand(buildCommand(BleConstants.CMD_QUERY_GAIN))
    }

    // ── 0xE1 查询电池电量 ─────────────────────────────────
    fun queryBattery() {
        sendCommand(buildCommand(BleConstants.CMD_QUERY_BATTERY))
    }

    // ── 0xE3 查询版本号 ──────────────────────────────────
    fun queryVersion() {
        sendCommand(buildCommand(BleConstants.CMD_QUERY_VERSION))
    }

    // ── 0xE4 查询/设置 U 盘模式 ───────────────────────────
    fun queryUdiskMode() {
        // Query and set share opcode 0xE4. The query sends no payload, and the setter below sends
        // one flag byte.
        sendCommand(buildCommand(BleConstants.CMD_UDISK))
    }

    fun setUdiskMode(on: Boolean) {
        sendCommand(buildCommand(BleConstants.CMD_UDISK, byteArrayOf(if (on) 0x01 else 0x00)))
    }

    // ── 0xE5 同步时间 ──────────────────────────────────────
    fun syncRtc(epochSeconds: Long) {
        // The epoch seconds are packed into four bytes by toUint32Bytes.
        sendCommand(buildCommand(BleConstants.CMD_SYNC_RTC, epochSeconds.toUint32Bytes()))
        // onRtcSynced fires as soon as the write is handed to the transport. It does not wait for
        // any device reply.
        cb.onRtcSynced()
    }

    // ── 0xE6 触发 OTA ──────────────────────────────────────
    fun triggerOta(target: OtaTarget) {
        // The reply is opcode 0xE6 with the target byte and, when present, a can-upgrade flag.
        sendCommand(buildCommand(BleConstants.CMD_TRIGGER_OTA, byteArrayOf(target.code)))
    }

    // ── 0xE8 获取剩余空间 ─────────────────────────────────
    fun queryDiskUsage() {
        sendCommand(buildCommand(BleConstants.CMD_QUERY_DISK))
    }

    // ── 0x24 查询设备信息 ──────────────────────────────────
    fun queryDeviceInfo() {
        // The reply is opcode 0x24 and is decoded by handleDeviceInfo.
        sendCommand(buildCommand(BleConstants.CMD_DEVICE_INFO))
    }

    // ── 0xE9 恢复出厂设置 ──────────────────────────────────
    fun factoryReset(clearFiles: Boolean) {
        // Both reset variants use opcode 0xE9 and differ only in the payload byte: 0xFF when
        // clearFiles is true, otherwise 0x00. Every 0xE9 reply maps to onFactoryResetAck without
        // reading its payload.
        sendCommand(buildCommand(BleConstants.CMD_FACTORY_RESET, byteArrayOf(if (clearFiles) 0xFF.toByte() else 0x00)))
    }

    fun clearUdiskUserData() {
        sendCommand(buildCommand(BleConstants.CMD_FACTORY_RESET, byteArrayOf(BleConstants.PAYLOAD_CLEAR_UDISK_FILES)))
    }

    // ── 0xF3 WiFi 开关 / 查询 ─────────────────────────────
    fun setWifiEnabled(enabled: Boolean) {
        // As with U-disk mode, sending a payload means set and sending none means query.
        sendCommand(buildCommand(BleConstants.CMD_WIFI_SWITCH, byteArrayOf(if (enabled) 0x01 else 0x00)))
    }

    fun queryWifiEnabled() {
        sendCommand(buildCommand(BleConstants.CMD_WIFI_SWITCH))
    }

    // ── 0xF5 设置工作模式 ──────────────────────────────────
    fun setWorkMode(mode: WorkMode) {
        sendCommand(buildCommand(BleConstants.CMD_WORK_MODE, byteArrayOf(mode.code)))
    }

    // ── 0xF6 准备升级（预检）─────────────────────────────
    fun otaPrepare(target: OtaTarget, md5: ByteArray) {
        // Builds a 17-byte payload: one target byte followed by the 16-byte digest. The target
        // bytes 0x00, 0x01 and 0x04 come back as the sub-codes that handleOtaFileFlow reports
        // through onOtaPrepareResult.
        require(md5.size == 16) { "MD5 checksum must be 16 bytes" }
        val preByte = when (target) {
            OtaTarget.MCU -> 0x00.toByte()
            OtaTarget.MAIN -> 0x01.toByte()
            OtaTarget.WIFI -> 0x04.toByte()
        }
        val payload = ByteArray(1 + md5.size)
        payload[0] = preByte
        System.arraycopy(md5, 0, payload, 1, md5.size)
        sendCommand(buildCommand(BleConstants.CMD_OTA_FILE, payload))
    }

    // ── 0xF6 OTA 升级完成上报 ───────────────────────────
    fun otaFinalize() {
        // Sub-code 0x02 on the same 0xF6 opcode. The reply with first byte 0x02 is reported as
        // onOtaFileCheckResult(true).
        sendCommand(buildCommand(BleConstants.CMD_OTA_FILE, byteArrayOf(0x02)))
    }

    // ── 0xF6 查询启动文件状态 ─────────────────────────────
    fun queryBootFileState() {
        // Sub-code 0x03. Its reply is reported as onOtaFileCheckResult(false), because only 0x02
        // counts as true there.
        sendCommand(buildCommand(BleConstants.CMD_OTA_FILE, byteArrayOf(0x03)))
    }

    // ── 0xF7 开启/切换频道模式 ─────────────────────────────
    fun setChannelMode(mode: ChannelMode) {
        sendCommand(buildCommand(BleConstants.CMD_CHANNEL_MODE, byteArrayOf(mode.code)))
    }

    // ── 0xF8 开启/关闭日志 ─────────────────────────────
    fun setLogEnabled(enabled: Boolean) {
        // Opcode 0xF8 carries [sub-op][value]. Sub-op 0x00 is the toggle, which handleLogControl
        // labels "toggle" when the device replies.
        sendCommand(buildCommand(BleConstants.CMD_LOG_CONTROL, byteArrayOf(0x00, if (enabled) 0x01 else 0x00)))
    }

    // ── 0xF8 上传日志文件 ─────────────────────────────
    fun requestLogUpload() {
        // Sub-op 0x01 with value 0x01 asks for an upload. Replies with sub-op 0x01 are labelled
        // "upload".
        sendCommand(buildCommand(BleConstants.CMD_LOG_CONTROL, byteArrayOf(0x01, 0x01)))
    }

    // ── 0xF8 获取故障信息 ─────────────────────────────
    fun queryCoredump() {
        // Sends the log opcode with an empty payload. A reply with sub-op 0x02 or 0x03 is labelled
        // "coredump" or "coredump-finished".
        sendCommand(buildCommand(BleConstants.CMD_LOG_CONTROL, byteArrayOf()))
    }

    // ── 0xF9 获取工厂类型 ─────────────────────────────
    fun requestFactoryType() {
        // Sub-code 0x01 selects factory type text. handleFactoryData decodes a reply whose second
        // byte is 0x01 as UTF-8.
        sendCommand(buildCommand(BleConstants.CMD_FACTORY_DATA, byteArrayOf(0x01)))
    }

    // ── 0xF9 获取工厂预留信息 ─────────────────────────────
    fun requestFactoryReserved() {
        // Sub-code 0x02 selects reserved data. Its reply reaches onFactoryData as raw bytes
        // labelled "reserved".
        sendCommand(buildCommand(BleConstants.CMD_FACTORY_DATA, byteArrayOf(0x02)))
    }

    // ── 原始命令发送 ────────────────────────────────────────
    fun sendCommand(bytes: ByteArray) {
        // Every command method funnels through here, so each outgoing frame is logged in hex
        // exactly once before it is written.
        logI("32", "${toHexString(bytes)}")
        transport.writeCommand(bytes)
    }

    // ── OTA 数据块写入 ────────────────────────────
    fun sendOtaChunk(data: ByteArray) {
        // OTA data uses a separate transport write path and skips the hex logging that sendCommand
        // applies.
        transport.writeOtaChunk(data)
    }

    // ══════════════════════════════════════════════════════════
    // BleTransport.Listener 实现 — 把所有回调转发给 App
    // ══════════════════════════════════════════════════════════

    override fun onConnected() {
        // Connection events are forwarded to the app unchanged.
        cb.onConnected()
    }

    override fun onDisconnected(status: Int, fromUser: Boolean) {
        cb.onDisconnected(status, fromUser)
    }

    override fun onServicesReady(ok: Boolean) {
        // A false result reports an onError with no data first, and then onServicesReady(false),
        // so listeners see the cause before the state.
        if (!ok) {
            cb.onError(null, "services: Missing required characteristics", null)
            cb.onServicesReady(false)
        } else {
            cb.onServicesReady(true)
        }
    }

    override fun onWriteDone(data: ByteArray?, ok: Boolean) {
        // onCommandWrite is always delivered, whatever the outcome. A failed write additionally
        // raises onError with the same bytes.
        cb.onCommandWrite(data, ok)
        if (!ok) {
            cb.onError(data, "Write failed", null)
        }
    }

    override fun onError(data: ByteArray?, msg: String, t: Throwable?) {
        cb.onError(data, msg, t)
    }

    override fun onTransportResetRequested(reason: String) {
        cb.onTransportResetRequested(reason)
    }

    override fun onNotification(charUuid: UUID, data: ByteArray) {
        // Only the feedback characteristic is parsed here. The recording, upload and log
        // characteristics hand their raw chunks to the app, and any other UUID is reported as an
        // error.
        when (charUuid) {
            BleConstants.CHAR_DEVICE_FEEDBACK -> {
                logI("32", "收到设备数据：${toHexString(data)}")
                // ★ 在 SDK 内部解析 notification byte[] → 结构化数据
                handleFeedbackNotification(data)
            }
            BleConstants.CHAR_RECORDING_DATA -> {
                cb.onRecordingStream(data)
            }
            BleConstants.CHAR_AUDIO_FILE_UPLOAD -> {
                cb.onAudioUploadChunk(data)
            }
            BleConstants.CHAR_LOG_UPLOAD -> {
                cb.onLogUploadChunk(data)
            }
            else -> {
                cb.onError(data, "notify: Unhandled characteristic $charUuid", null)
            }
        }
    }

    // ══════════════════════════════════════════════════════════
    // Notification byte[] → 结构化数据 解析
    // ══════════════════════════════════════════════════════════

    private fun handleFeedbackNotification(data: ByteArray) {
        // An empty notification is dropped before the raw broadcast, so onRawNotify always
        // receives at least an opcode byte.
        if (data.isEmpty()) return
        // The byte is masked to 0..255 so opcodes at 0x80 and above compare correctly against the
        // unsigned literals below.
        val opcode = data[0].toInt() and 0xFF
        // 通用原始广播：任何命令通知都会额外发一次，App 可选择性监听
        cb.onRawNotify(data[0], data)
        // 特殊帧：按键打点上报帧固定以 0xFF 0xAA 头开头，不是标准 [opcode][status][payload]，单独走一条解析路径。
        if (opcode == 0xFF && data.getOrNull(1)?.toInt()?.and(0xFF) == 0xAA && data.size >= 4) {
            // The tag frame shares the 0xFF first byte with handlePoint. It is detected by the
            // 0xAA second byte and a size of at least 4, and returns before the opcode dispatch.
            handleButtonTagReport(data)
            return
        }
        // Any exception thrown inside a handler is caught here and reported as a parse error with
        // the original frame, so one bad frame does not stop later notifications.
        try {
            when (opcode) {
                0x00 -> {
                    logI("AiRecorderSdk", "📹 收到 0x00 录音状态通知!")
                    handleRecordStateBroadcast(data)
                }
                0x01 -> handleStartRecord(data)
                0x24 -> handleDeviceInfo(data)
                0x02 -> handleRecordControl(data)
                0x03 -> handleFileList(data)
                0x04 -> handleFileTransfer(data)
                0x05 -> handleDeleteFile(data)
                0x06 -> handleRenameFile(data)
                0x08 -> handleAiKeyEvent(data)
                0x09 -> handleSoftRebootAck(data)
                0x0A -> handleUploadChannel(data)
                0x0D -> handleSwitchRecordMode(data)
                0x0E -> handleQueryRecordMode(data)
                0x0F -> handleGain(data)
                0xE1 -> handleBattery(data)
                0xE3 -> handleVersion(data)
                0xE4 -> handleUdisk(data)
                0xE6 -> handleTriggerOta(data)
                0xE8 -> handleDiskUsage(data)
                0xE9 -> cb.onFactoryResetAck()
                0xF3 -> handleWifiSwitch(data)
                0xF4 -> handleWifiInfo(data)
                0xF5 -> handleWorkMode(data)
                0xF6 -> handleOtaFileFlow(data)
                0xF7 -> handleChannelMode(data)
                0xF8 -> handleLogControl(data)
                0xF9 -> handleFactoryData(data)
                // Reached by 0xFF frames without the 0xAA tag header. handlePoint does nothing
                // with them.
                0xFF -> handlePoint(data)
                else -> { /* 未知 opcode，忽略 */ }
            }
        } catch (t: Throwable) {
            cb.onError(data, "parse: Failed to parse notification", t)
        }
    }

    // ── 回包解析 ──────────────────────────────────────────

    private fun handlePoint(frame: ByteArray) {}

    private fun handleStartRecord(frame: ByteArray) {
        // Layout after the opcode: [result][state][UTF-8 file name]. A result of 1 means success,
        // and the name is empty when the body is two bytes or shorter.
        val body = frame.copyOfRange(1, frame.size)
        val result = body.getOrNull(0) ?: return
        val success = result.toInt() == 1
        val state = RecordState.from(body.getOrNull(1))
        val fileName = if (body.size > 2) {
            body.toUtf8String(2, body.size - 2)
        } else {
            ""
        }
        val info = RecordInfo(state = state!!, duration = 0, fileName = fileName)
        // The same RecordInfo goes to the general state listener and to the start-specific result,
        // in that order. Duration is always 0 for this reply.
        cb.onNotifyRecordState(success, info)
        cb.onStartRecordResult(success, info)
    }

    private fun handleDeviceInfo(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        // Payloads shorter than 7 bytes are ignored with no callback. Bytes 0 through 6 are fixed
        // fields, and anything after them is a storage text.
        if (payload.size < 7) {
            return
        }
        val loweredCoord = payload[0].toInt() == 1
        val nciMode = payload[1].toInt() == 1
        val recordState = RecordState.from(payload.getOrNull(2))
        val platformStatus = payload.getOrNull(3)?.toInt()?.and(0xFF)
        val systemStatus = payload.getOrNull(4)?.toInt()?.and(0xFF)
        val micMain = payload.getOrNull(5)?.toInt()?.and(0xFF)
        val micMcu = payload.getOrNull(6)?.toInt()?.and(0xFF)
        // Bytes from index 7 onward are decoded as text and trimmed. This text can carry an
        // optional file name in front of used/total numbers.
        val storageRaw = if (payload.size > 7) payload.toUtf8String(7, payload.size - 7).trimEnd(*charArrayOf()).trim() else ""

        var currentFileName: String? = null
        var storage: DeviceStorageStatus? = null
        if (storageRaw.isNotEmpty()) {
            // Example: "abc12/100" splits into "abc12" and "100". The regex then yields the name
            // "abc" and the digits "12", which rebuild "12/100" as usedKb 12 and totalKb 100.
            val parts = storageRaw.split("/", limit = 2)
            if (parts.size == 2) {
                val logicPart = parts[0].trim()
                val match = Regex("^(.*?)(\\d+)$").find(logicPart)
                // 未匹配到文件名时退回整段（非空时）
                currentFileName = match?.groupValues?.getOrNull(1)?.takeIf { it.isNotEmpty() }
                    ?: logicPart.takeIf { it.isNotEmpty() }
                val digits = match?.groupValues?.getOrNull(2)?.takeIf { it.isNotEmpty() } ?: ""
                val numeric = listOf(digits, parts[1].trim()).filter { it.isNotEmpty() }.joinToString("/")
                storage = numeric.takeIf { it.isNotEmpty() }?.split("/", limit = 2)?.let { numbers ->
                    DeviceStorageStatus(
                        usedKb = numbers.getOrNull(0)?.trim()?.toLongOrNull(),
                        totalKb = numbers.getOrNull(1)?.trim()?.toLongOrNull(),
                        raw = numeric
                    )
                }
            } else {
                // With no slash, the whole text is one number. For example, "500" gives usedKb 500
                // and totalKb null, keeping the raw text.
                val numbers = storageRaw.split("/", limit = 2)
                storage = DeviceStorageStatus(
                    usedKb = numbers.getOrNull(0)?.trim()?.toLongOrNull(),
                    totalKb = numbers.getOrNull(1)?.trim()?.toLongOrNull(),
                    raw = storageRaw
                )
            }
        }

        // The fields map by position: byte 0 to wifiEnabled, 1 to usbEnabled, 2 to recordState, 3
        // to batteryPercent, 4 to chargingState, and 5 and 6 to the gains. romVersion is always
        // null from this reply.
        cb.onDeviceInfo(
            DeviceInfoSnapshot(
                wifiEnabled = loweredCoord,
                usbEnabled = nciMode,
                recordState = recordState,
                batteryPercent = platformStatus,
                chargingState = systemStatus,
                micGain = MicGainStatus(micMain, micMcu),
                storage = storage,
                romVersion = null,
                currentFileName = currentFileName
            )
        )
    }

    private fun handleRecordControl(frame: ByteArray) {
        val body = frame.copyOfRange(1, frame.size)
        // Layout: [control][result][2-byte elapsed][name]. A missing result byte defaults to 0,
        // which counts as failure.
        val controlCode = body.getOrNull(0) ?: return
        val resultCode: Byte = body.getOrNull(1) ?: 0
        val success = resultCode.toInt() == 1
        var elapsedSeconds: Int? = null
        var fileName = ""
        // Only STOP replies with at least 4 body bytes carry a duration and name. For example,
        // body 00 01 00 3C 61 would yield toUint16Msb over 00 3C and the name "a", assuming STOP's
        // code is 0x00.
        if (controlCode == RecordControl.STOP.code && body.size >= 4) {
            elapsedSeconds = toUint16Msb(body, 2)
            val nameLen = body.size - 4
            if (nameLen > 0) {
                fileName = body.toUtf8String(4, nameLen)
            }
        }
        // 结果码为 2 的停止回包，时长按 0 处理
        if (!success && resultCode.toInt() == 2 && controlCode == RecordControl.STOP.code) {
            // This forces the duration to 0 even when bytes 2-3 held a value. success stays false
            // for this reply.
            elapsedSeconds = 0
        }

        val control = RecordControl.from(controlCode)
        // The control code echoed back picks the new state: STOP becomes IDLE, RESUME becomes
        // RECORDING and PAUSE becomes PAUSED.
        val state = when (control) {
            RecordControl.STOP -> RecordState.IDLE
            RecordControl.RESUME -> RecordState.RECORDING
            RecordControl.PAUSE -> RecordState.PAUSED
            null -> null
        }
        val result = RecordInfo(
            state = state!!,
            duration = elapsedSeconds ?: 0,
            fileName = fileName,
            control = control
        )
        cb.onNotifyRecordState(success, result)
        cb.onStopPauseResumeResult(success, result)
    }

    private fun handleFileList(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.isEmpty()) {
            cb.onFileListPage(emptyList())
            return
        }
        // The first byte is an unsigned entry count. A count of 0 or an empty payload still
        // produces one callback, with an empty list.
        val count = payload[0].toInt() and 0xFF
        if (count == 0) {
            cb.onFileListPage(emptyList())
            return
        }
        val items = mutableListOf<AiRecorderRawFileItem>()
        var index = 1
        // Each entry is [type][2-byte id][name length][name][optional 4-byte size]. For a 12-byte
        // payload 01 T I I 03 a b c S S S S, the type sits at 1, the id at 2-3, the length at 4,
        // the name at 5-7 and the size at 8-11.
        repeat(count) {
            if (index >= payload.size) return@repeat
            val recordType = payload.getOrNull(index) ?: return@repeat
            index += 1
            if (index + 1 >= payload.size) return@repeat
            val deviceId = toUint16Msb(payload, index)
            index += 2
            val nameLen = payload.getOrNull(index)?.toInt() ?: return@repeat
            index += 1
            // A name that runs past the end moves index to the end, so every later repetition
            // returns at the first check. The list can therefore be shorter than count.
            if (index + nameLen > payload.size) {
                index = payload.size
                return@repeat
            }
            val fileName = payload.toUtf8String(index, nameLen)
            index += nameLen
            // When fewer than 4 bytes remain, the size is 0 and index jumps to the end, ending the
            // walk after this entry.
            val sizeBytes = if (payload.size - index >= 4) toUint32Msb(payload, index) else 0L
            index = if (payload.size - index >= 4) index + 4 else payload.size
            items.add(
                AiRecorderRawFileItem(
                    index = it,
                    name = fileName,
                    sizeBytes = sizeBytes,
                    durationSeconds = null
                )
            )
        }
        cb.onFileListPage(items)
    }

    private fun handleFileTransfer(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        val status = payload.getOrNull(0)?.toInt() ?: return
        val targetFile = pendingTransferFile
        // Status 2 reports success and status 0 reports failure, and both clear the pending name.
        // Status 1 reports progress with 0 bytes and keeps the name. Any other value is ignored.
        when (status) {
            2 -> {
                cb.onTransferFileDone(targetFile ?: "", true)
                pendingTransferFile = null
            }
            1 -> {
                cb.onTransferFileProgress(targetFile ?: "", 0L, null)
            }
            0 -> {
                cb.onTransferFileDone(targetFile ?: "", false)
                pendingTransferFile = null
            }
        }
    }

    private fun handleDeleteFile(frame: ByteArray) {
        // Only the first body byte is read, and a value of 1 is success. A missing byte counts as
        // failure.
        val success = frame.copyOfRange(1, frame.size).getOrNull(0)?.toInt() == 1
        val fileName = pendingDeleteFile ?: ""
        cb.onDeleteFileResult(fileName, success)
        pendingDeleteFile = null
    }

    private fun handleRenameFile(frame: ByteArray) {
        val success = frame.copyOfRange(1, frame.size).getOrNull(0)?.toInt() == 1
        // With no pending rename, the reply is reported with index -1 and an empty name.
        val (index, newName) = pendingRename ?: (-1 to "")
        cb.onRenameFileResult(index, newName, success)
        pendingRename = null
    }

    private fun handleAiKeyEvent(frame: ByteArray) {
        val success = frame.copyOfRange(1, frame.size).getOrNull(0)?.toInt() == 1
        cb.onAiKeyEvent(success)
    }

    private fun handleSoftRebootAck(frame: ByteArray) {
        cb.onSoftRebootAck()
    }

    // 0xFF 0xAA 打点上报帧：FF AA tagLenLSB tagLenMSB [tag]
    // 不是标准回包格式，单独解析
    private fun handleButtonTagReport(frame: ByteArray) {
        if (frame.size < 4) return
        // The tag length is little-endian in bytes 2-3 and is capped at the bytes actually
        // present. For example, FF AA 05 00 followed by three bytes gives 5 capped to 3.
        val tagLen = ((frame[2].toInt() and 0xFF) or ((frame[3].toInt() and 0xFF) shl 8)).coerceAtMost(frame.size - 4)
        if (tagLen <= 0) {
            cb.onButtonTagReport("", ByteArray(0))
            return
        }
        val tagBytes = frame.copyOfRange(4, 4 + tagLen)
        val tagName = tagBytes.toUtf8String(0, tagBytes.size).trimEnd(*charArrayOf())
        cb.onButtonTagReport(tagName, tagBytes)
    }

    private fun handleUploadChannel(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.size < 2) return
        // Layout: [channel][result]. The channel byte is passed through raw.
        cb.onSetUploadChannelResult(payload[0], payload[1].toInt() == 1)
    }

    private fun handleSwitchRecordMode(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.size < 2) return
        cb.onSwitchRecordModeResult(payload[0], payload[1].toInt() == 1)
    }

    private fun handleQueryRecordMode(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.size < 2) return
        // The order here is the reverse of the switch reply: byte 0 is the success flag and byte 1
        // is the mode.
        cb.onQueryRecordModeResult(payload[0].toInt() == 1, payload[1])
    }

    private fun handleGain(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.isEmpty()) return
        // Payload length decides the reply kind. One byte is a set result, four or more bytes are
        // two 16-bit gains, and two or three bytes are two single-byte gains.
        if (payload.size == 1) {
            cb.onSetGainResult(payload[0].toInt() == 1)
            return
        }
        if (payload.size >= 4) {
            val mainGain = toUint16Msb(payload, 0)
            val mcuGain = toUint16Msb(payload, 2)
            cb.onQueryGainResult(mainGain, mcuGain)
            return
        }
        val mainGain = payload.getOrNull(0)?.toInt()?.and(0xFF)
        val mcuGain = payload.getOrNull(1)?.toInt()?.and(0xFF)
        if (mainGain != null || mcuGain != null) {
            cb.onQueryGainResult(mainGain ?: 0, mcuGain ?: 0)
        }
    }

    private fun handleBattery(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        val percent = payload.getOrNull(0) ?: return
        // The byte is masked, so it reaches the app as 0..255.
        cb.onBatteryPercent(percent.toInt() and 0xFF)
    }

    private fun handleVersion(frame: ByteArray) {
        if (frame.size <= 1) return
        // Everything after the opcode is the version text, decoded as UTF-8 with no length prefix.
        val versionText = String(frame, 1, frame.size - 1, Charsets.UTF_8)
        cb.onVersionString(versionText)
    }

    private fun handleUdisk(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        // A single byte is treated as a query reply carrying the state. Two or more bytes are
        // [is-query flag][state].
        when (payload.size) {
            0 -> return
            1 -> cb.onUdiskQueryOrSet(true, payload[0].toInt() == 1)
            else -> cb.onUdiskQueryOrSet(payload[0].toInt() == 1, payload[1].toInt() == 1)
        }
    }

    private fun handleTriggerOta(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        val target = payload.getOrNull(0)
        // canUpgrade is null when the reply has only the target byte.
        val canUpgrade = payload.getOrNull(1)?.toInt()?.let { it == 1 }
        if (target != null) {
            cb.onTriggerOtaAck(target, canUpgrade)
        }
    }

    private fun handleDiskUsage(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.isEmpty()) return
        // Layout: [text length][status][text "total/available"]. For example, "1000/400" reports
        // used 600 and total 1000. Text that cannot be parsed reports -1 for both.
        val totalLen = payload[0].toInt() and 0xFF
        val status = payload[1].toInt() and 0xFF
        // The text length is clamped to the bytes left after the two header bytes.
        val dataStr = payload.toUtf8String(2, minOf(totalLen, payload.size - 2))
        try {
            val parts = dataStr.split("/")
            val total = parts[0].toLong()
            val available = parts[1].toLong()
            // The callback takes (fileCount, usedKb, totalKb).
            cb.onDiskUsage(status, total - available, total)
        } catch (_: Throwable) {
            cb.onDiskUsage(status, -1L, -1L)
        }
    }

    private fun handleWifiSwitch(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        // One byte means no result flag was sent, so null is passed. Any other length is ignored.
        when (payload.size) {
            1 -> cb.onWifiSwitchResult(payload[0], null)
            2 -> cb.onWifiSwitchResult(payload[0], payload[1].toInt() == 1)
            else -> return
        }
    }

    private fun handleWifiInfo(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.isEmpty()) return
        // The text is length-prefixed, and the prefix is clamped to the bytes actually present.
        val len = payload[0].toInt() and 0xFF
        val value = payload.toUtf8String(1, minOf(len, payload.size - 1))
        cb.onWifiInfo(value)
    }

    private fun handleWorkMode(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.isEmpty()) return
        val rawMode = payload[0]
        // A reply without a result byte is treated as success.
        val success = payload.getOrNull(1)?.toInt()?.let { it == 1 } ?: true
        cb.onWorkModeResult(rawMode, success)
    }

    private fun handleOtaFileFlow(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.isEmpty()) return
        // Sub-codes 0x00, 0x01 and 0x04 answer otaPrepare and succeed when byte 1 is 0x01.
        // Sub-codes 0x02 and 0x03 answer otaFinalize and queryBootFileState.
        when (payload[0].toInt() and 0xFF) {
            0x00,
            0x01,
            0x04 -> cb.onOtaPrepareResult(payload.getOrNull(1)?.toInt() == 0x01)
            0x02,
            0x03 -> cb.onOtaFileCheckResult(payload[0].toInt() == 0x02)
            else -> return
        }
    }

    private fun handleChannelMode(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.size < 2) return
        // The payload order is [mode][result], but the callback takes the success flag first.
        cb.onChannelSwitchResult(payload[1].toInt() == 1, payload[0])
    }

    private fun handleLogControl(frame: ByteArray) {
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.isEmpty()) return
        // The first byte selects the operation label, and any unmapped value becomes "unknown".
        // The flag is true only when byte 1 is 1.
        val op = when (payload[0].toInt() and 0xFF) {
            0x00 -> "toggle"
            0x01 -> "upload"
            0x02 -> "coredump"
            0x03 -> "coredump-finished"
            0x04 -> "log-full"
            else -> "unknown"
        }
        val value = payload.getOrNull(1)?.toInt() == 1
        cb.onLogControl(op, value)
    }

    /**
     * 工厂数据：frame[2..13] 按 UTF-8 解码，其中第 9 个字符为颜色码（'1'/'2'/'3'，其余为 0）；
     * 不足 14 字节时颜色按 0 回调。
     * payload 首字节 0x01 为工厂类型文本，0x02 为预留数据。
     */
    private fun handleFactoryData(frame: ByteArray) {
        if (frame.size < 14) {
            // Short frames report color 0 and return here, so onFactoryData is never called for
            // them.
            cb.onColor(0)
            return
        }
        // Twelve bytes, frame[2] through frame[13], are decoded regardless of the selector byte.
        // The color is taken from the decoded string, not from a raw byte.
        val block = String(frame.copyOfRange(2, 14), Charsets.UTF_8)
        val colorChar = block.getOrNull(8)
        val color = when (colorChar) {
            '1' -> 1
            '2' -> 2
            '3' -> 3
            else -> 0
        }
        logE("TAG","解析到的颜色: " + color)
        cb.onColor(color)

        // The selector is frame[1]. The color callback above has already fired before
        // onFactoryData is considered.
        val payload = frame.copyOfRange(1, frame.size)
        if (payload.isEmpty()) return
        val body = if (payload.size > 1) payload.copyOfRange(1, payload.size) else ByteArray(0)
        when (payload[0].toInt() and 0xFF) {
            0x01 -> cb.onFactoryData(body.toUtf8String(0, body.size).trimEnd(*charArrayOf()), null)
            0x02 -> cb.onFactoryData("reserved", body)
            else -> return
        }
    }

    private fun handleRecordStateBroadcast(data: ByteArray) {
        logI("AiRecorderSdk", "📹 handleRecordStateBroadcast 被调用, data=${toHexString(data)}")
        // Layout after the opcode: [state][2-byte elapsed][name]. The duration is 0 when only the
        // state byte is present.
        val stateData = data.copyOfRange(1, data.size)
        val state = stateData.getOrNull(0)
        val recordState = RecordState.from(state)
        val elapsedSeconds = if (stateData.size > 1) toUint16Msb(stateData, 1) else 0
        val fileName = if (stateData.size > 3) stateData.toUtf8String(3, stateData.size - 3) else ""
        logI("AiRecorderSdk", "$recordState, duration=$elapsedSeconds, fileName=$fileName")
        // This unsolicited broadcast is always reported as success and goes only to
        // onNotifyRecordState.
        cb.onNotifyRecordState(
            true,
            RecordInfo(
                state = recordState!!,
                duration = elapsedSeconds,
                fileName = fileName
            )
        )
    }
}
