/*
 * Wraps one Bluetooth recorder around an AiRecorderSdk instance and turns the SDK callbacks into
 * cached values, StateFlows and DeviceEvent values. Callbacks write the volatile caches and state
 * flows first. They then queue an event on one of two unlimited channels, and a collector
 * coroutine re-emits it in order on events or on fileEvents. Tracked commands go through
 * executeCommand, which records them in a bounded FIFO with one timeout job each before calling
 * the SDK. matchAndPollCommand then pairs incoming events with those commands and cancels or
 * restarts their timers. lastCommands and commandTimeouts are only touched under lastCommandsLock,
 * and release ends the session for good by cancelling the scope and closing both channels.
 */
package com.zalneto.qhsdr.airecorderk.service.device

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log

import com.qihoo.smartvox.device.util.logD
import com.qihoo.smartvox.device.util.logE
import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderCallbacks
import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderRawFileItem
import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderSdk
import com.zalneto.qhsdr.airecorderk.sdk.ChannelMode
import com.zalneto.qhsdr.airecorderk.sdk.DeviceInfoSnapshot
import com.zalneto.qhsdr.airecorderk.sdk.MicGainStatus
import com.zalneto.qhsdr.airecorderk.sdk.OtaTarget
import com.zalneto.qhsdr.airecorderk.sdk.RecordControl
import com.zalneto.qhsdr.airecorderk.sdk.RecordInfo
import com.zalneto.qhsdr.airecorderk.sdk.RecordMode
import com.zalneto.qhsdr.airecorderk.sdk.UploadChannel
import com.zalneto.qhsdr.airecorderk.sdk.WorkMode
import com.zalneto.qhsdr.airecorderk.sdk.toFileItem

import java.util.ArrayDeque
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.ceil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * onRelease receives this session from release, after the SDK is disconnected and the scope
 * cancelled. descriptor only seeds descriptorRef and can be replaced later.
 */
@Suppress("unused")
class DeviceSession(
    context: Context,
    val device: BluetoothDevice,
    descriptor: DeviceDescriptor,
    private val onRelease: (DeviceSession) -> Unit = {}
) {
    // Written by onBatteryPercent and by onDeviceInfo when the snapshot carries a battery value.
    // It is null until the first report.
    @Volatile
    private var batteryPercent: Int? = null

    // Set only from DeviceInfoSnapshot.chargingState. It has no StateFlow and is read only through
    // lastChargingState.
    @Volatile
    private var chargingState: Int? = null

    // Only successful push notifications in onNotifyRecordState update this. Snapshots from
    // onRecordState and start or control results leave it unchanged.
    @Volatile
    private var lastRecordState: RecordInfo? = null

    // Updated when a U-disk query or set succeeds, and from the snapshot's usbEnabled field.
    @Volatile
    private var udiskMode: Boolean? = null

    // Changed only when a switch or query result reports success, using RecordMode.from on the raw
    // byte.
    @Volatile
    private var recordMode: RecordMode? = null

    // Holds the main gain clamped to 0..15, while micGainStatus keeps the raw pair.
    @Volatile
    private var recordGain: Int? = null

    @Volatile
    private var micGainStatus: MicGainStatus? = null

    // onChannelSwitchResult writes it, and being internal it can also be written from elsewhere in
    // the module without updating uploadChannelState.
    @Volatile
    internal var uploadChannel: UploadChannel? = null

    // Fed by two sources: a successful Wi-Fi switch result and the snapshot's wifiEnabled field.
    @Volatile
    internal var wifiEnabled: Boolean? = null

    @Volatile
    private var channelMode: ChannelMode? = null

    @Volatile
    private var workMode: WorkMode? = null

    // Display string from buildDiskUsageDisplay. When the reported sizes are invalid the previous
    // string is kept instead of being cleared.
    @Volatile
    private var diskUsage: String? = null

    // Set from onVersionString and from the snapshot's romVersion. Whichever arrives last wins.
    @Volatile
    private var version: String? = null

    // Not volatile, unlike the other caches. onWifiInfo writes it on the SDK's callback thread.
    var wifiInfo: String? = null

    var wifiPswd: String = "WIFI_PASSWORD_PLACEHOLDER"

    @Volatile
    private var lastDeviceInfo: DeviceInfoSnapshot? = null

    // Updated on every disk usage report, even when the size figures are rejected.
    @Volatile
    private var fileAmount: Int? = null

    /**
     * 待处理的命令队列（可能包含等待结果的命令）
     */
    private val lastCommands: ArrayDeque<DeviceCommand> = ArrayDeque()
    // 用于同步 lastCommands 的访问，确保线程安全
    private val lastCommandsLock = Any()

    // 最大追踪的命令数量，防止队列无限增长导致内存泄漏
    private val MAX_TRACKED_COMMANDS = 100

    // An identity map, so two command instances that compare equal still get separate timer
    // entries. It is guarded by lastCommandsLock together with lastCommands.
    private val commandTimeouts: MutableMap<DeviceCommand, Job> = IdentityHashMap()

    // Held atomically so updateSerialNumber can rebuild the descriptor without losing a concurrent
    // update. It must be initialised before _descriptorState, which reads it through getSummary
    // during construction.
    private val descriptorRef = AtomicReference(descriptor)
    // The SupervisorJob keeps one failed child (a timeout, a recovery run) from cancelling the two
    // channel collectors. release cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 事件流：事件经 Channel 排队后按顺序发出
    private val _events = MutableSharedFlow<DeviceEvent>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST  // 缓冲区满时丢弃最旧的事件
    )
    // There is no replay, so subscribers see only events emitted after they subscribe. With
    // DROP_OLDEST and 128 spare slots, emit never suspends: a collector that falls behind by more
    // than 128 events loses the oldest ones.
    val events: SharedFlow<DeviceEvent> = _events.asSharedFlow()
    
    // 事件队列：使用 Channel 来序列化事件处理
    private val eventChannel = Channel<DeviceEvent>(Channel.UNLIMITED)

    companion object {
        private const val FILE_EVENT_BUFFER_CAPACITY = 64
    }
    // Kept apart from eventChannel so file progress and audio chunks never pass through the
    // dropping buffer of _events.
    private val fileTransferChannel = Channel<DeviceEvent>(Channel.UNLIMITED)
    // No replay and no extra buffer, so emit suspends until every subscriber has taken the event.
    // Backlog then builds in the unlimited channel instead of being dropped. With no subscriber at
    // all, the event is discarded immediately.
    private val _fileEvents = MutableSharedFlow<DeviceEvent>()
    val fileEvents: SharedFlow<DeviceEvent> = _fileEvents.asSharedFlow()

    // Each loop drains one channel in arrival order and ends when release closes the channel or
    // cancels the scope.
    init {
        // 启动事件处理协程，从队列中取出事件并emit
        scope.launch {
            for (event in eventChannel) {
                _events.emit(event)
            }
        }
        scope.launch {
            for (event in fileTransferChannel) {
                _fileEvents.emit(event)
            }
        }
    }

    // Every callback below updates its caches and state flows before queueing its event.
    // Collectors that read a StateFlow after receiving the event therefore already see the new
    // value.
    private val sdk = AiRecorderSdk(
        context.applicationContext,
        object : AiRecorderCallbacks {
            // CONNECTED alone does not make isConnected true. That needs READY, which only
            // onServicesReady(true) sets.
            override fun onConnected() {
                _connectionState.value = ConnectionState.CONNECTED
                emit(DeviceEvent.Connected)

            }

            // The state is set to DISCONNECTED before the event is queued, so handlers of
            // Disconnected see the new connection state.
            override fun onDisconnected(status: Int, byUser: Boolean) {
                logD("DeviceSession: onDisconnected called, status=$status, fromUser=$byUser")
                setDisconnectState()
                logD("DeviceSession: emitting Disconnected event")
                emit(DeviceEvent.Disconnected(status, byUser))
                logD("DeviceSession: Disconnected event emitted")
            }

            // A failed service discovery leaves the connection state at whatever it was and only
            // reports the event.
            override fun onServicesReady(success: Boolean) {
                logD("onServicesReady: $success")
                if (success) {
                    _connectionState.value = ConnectionState.READY
                }
                emit(DeviceEvent.ServicesReady(success))
            }

            override fun onVersionString(version: String) {
                // 保存 version 变量，便于 getter 返回
                this@DeviceSession.version = version
                _versionState.value = version
                emit(DeviceEvent.Version(version))
            }

            override fun onRawNotify(op: Byte, payload: ByteArray) {
                emit(DeviceEvent.RawNotification(op, payload))
            }

            override fun onError(data: ByteArray?, msg: String, t: Throwable?) {
                emit(DeviceEvent.Error(data, msg, t))
            }

            // For a write whose first byte is 0x0B, the bind state becomes BOUND only when the
            // first payload byte is 0x01 and the write succeeded; any other combination yields
            // UNBIND. Example: data [0x0B, 0x01] with success=false gives UNBIND. Writes with any
            // other first byte leave the bind state untouched.
            override fun onCommandWrite(data: ByteArray?, success: Boolean) {
                val code = data?.let { it[0].toInt() and 0xFF }
                val payload = data?.copyOfRange(1, data.size)
                if (code != null && code == 0x0B) {
                    _deviceBindState.value = if(payload?.getOrNull(0) == 0x01.toByte() ){
                        if(success){
                            DeviceBindState.BOUND
                        }else{
                            DeviceBindState.UNBIND
                        }
                    }else{
                        DeviceBindState.UNBIND
                    }
                }
                emit(DeviceEvent.CommandWrite(data, success))
            }

            override fun onTransportResetRequested(reason: String) {
                logD("DeviceSession: transport reset requested, reason=$reason")
                requestTransportRecovery(reason)
            }

            override fun onLogUploadChunk(data: ByteArray) {
                emit(DeviceEvent.LogUploadChunk(data))
            }

            // Failed notifications are only logged and produce no event, so the cached record
            // state always comes from a successful report.
            override fun onNotifyRecordState(success: Boolean, info: RecordInfo) {
                val state = info.state
                val duration = info.duration
                val fileName = info.fileName
                logD("DeviceSession: 📹 onNotifyRecordState 被调用, success=$success, state=$state, duration=$duration, fileName=$fileName")
                if (!success) {
                    logD("onNotifyRecordState success:$success info: $info")
                    return
                }
                lastRecordState = info
                _recordState.value = info
                logD("DeviceSession: 📹 发射 NotifyRecordState 事件")
                emit(DeviceEvent.NotifyRecordState(info))
            }

            override fun onRecordState(success: Boolean, info: RecordInfo) {
                emit(DeviceEvent.RecordStateSnapshot(success, info))
            }

            override fun onStartRecordResult(success: Boolean, info: RecordInfo) {
                emit(DeviceEvent.StartRecordResult(success, info))
            }

            override fun onStopPauseResumeResult(success: Boolean, info: RecordInfo) {
                emit(DeviceEvent.RecordControlResult(success, info))
            }

            // Items are tagged with the serial number current at page arrival. Each page is
            // emitted as an event and also pushed to BleFileListManager, with a missing duration
            // sent as 0.
            override fun onFileListPage(page: List<AiRecorderRawFileItem>) {
                val sn = serialNumber
                val mapped = page.map { it.toFileItem(sn) }.toList()
                emit(
                    DeviceEvent.FileListPage(
                        mapped
                    )
                )
                
                // 同步到 BLE 文件列表（带大小信息）
                val legacyItems = mapped.map { 
                    com.zalneto.qhsdr.airecorderk.manager.BleFileListManager.FileItem(
                        it.name,
                        it.sizeBytes,
                        (it.durationSeconds ?: 0)
                    )
                }
                com.zalneto.qhsdr.airecorderk.manager.BleFileListManager.handleFileListPageWithSize(legacyItems)
            }

            // Goes through fileTransferEmit, so it reaches fileEvents rather than events.
            override fun onTransferFileProgress(fileName: String, currentBytes: Long, totalBytes: Long?) {
                fileTransferEmit(DeviceEvent.FileTransferProgress(fileName, currentBytes, totalBytes))
            }

            // The Done event is queued before BleWriteFileManager is finished or failed. Any
            // success=false result is reported to it as an error.
            override fun onTransferFileDone(fileName: String, success: Boolean) {
                fileTransferEmit(DeviceEvent.FileTransferDone(fileName, success))
                if (success) {
                    // 通知 BleWriteFileManager 传输完成
                    com.zalneto.qhsdr.airecorderk.manager.BleWriteFileManager.finish()
                } else {
                    com.zalneto.qhsdr.airecorderk.manager.BleWriteFileManager.error("文件不存在")
                }
            }

            override fun onRecordingStream(data: ByteArray) {
                emit(DeviceEvent.RecordingStream(data))
            }

            // Data is written only when BleWriteFileManager is initialised. The chunk event is
            // queued either way, so a waiting flow still sees it.
            override fun onAudioUploadChunk(data: ByteArray) {
                if (!com.zalneto.qhsdr.airecorderk.manager.BleWriteFileManager.isInitialized()) {
                    logE("DeviceSession: 收到音频数据块但BleWriteFileManager未初始化，忽略数据")
                } else {
                    // 如果已初始化，直接写入数据
                    com.zalneto.qhsdr.airecorderk.manager.BleWriteFileManager.write(data)
                }
                
                fileTransferEmit(DeviceEvent.AudioUploadChunk(data))
            }

            // The event is always emitted, but BleFileDeleteUtils is told only when a file name is
            // present.
            override fun onDeleteFileResult(fileName: String, success: Boolean) {
                emit(DeviceEvent.FileDeleteResult(fileName, success))
                if (!fileName.isEmpty()) {
                    com.zalneto.qhsdr.airecorderk.manager.BleFileDeleteUtils.handleDeleteResult(fileName, success)
                }
            }

            override fun onRenameFileResult(index: Int, newName: String, success: Boolean) {
                emit(DeviceEvent.FileRenameResult(index, newName, success))
            }

            override fun onSoftRebootAck() {
                emit(DeviceEvent.SoftRebootAck)
            }

            // Only caches the value and emits no event, so callers poll getColor.
            override fun onColor(color: Int) {
                this@DeviceSession._color = color
            }

            override fun onSetUploadChannelResult(channel: Byte, success: Boolean) {
                emit(DeviceEvent.UploadChannelResult(channel, success))
            }

            // On failure recordMode and its flow keep the previous mode, and only the event
            // carries the rejected byte.
            override fun onSwitchRecordModeResult(mode: Byte, success: Boolean) {
                if (success) {
                    recordMode = RecordMode.from(mode)
                    _recordModeState.value = recordMode
                }
                emit(DeviceEvent.RecordModeSwitchResult(mode, success))
            }

            override fun onQueryRecordModeResult(success: Boolean, mode: Byte) {
                if (success) {
                    recordMode = RecordMode.from(mode)
                    _recordModeState.value = recordMode
                }
                emit(DeviceEvent.RecordModeQueryResult(success, mode))
            }

            override fun onSetGainResult(success: Boolean) {
                emit(DeviceEvent.GainSetResult(success))
            }

            // Raw values go to micGainStatus while recordGain is clamped. For example mainGain=20
            // stores 20 in the status and 15 in recordGain, and mainGain=-3 gives 0.
            override fun onQueryGainResult(mainGain: Int, mcuGain: Int) {
                val status = MicGainStatus(mainGain, mcuGain)
                micGainStatus = status
                _micGainState.value = status
                val normalizedGain = mainGain.coerceIn(0, 15)
                recordGain = normalizedGain
                _recordGainState.value = normalizedGain
                emit(DeviceEvent.GainQueryResult(mainGain, mcuGain))
            }

            override fun onBatteryPercent(percent: Int) {
                batteryPercent = percent
                _batteryState.value = percent
                emit(DeviceEvent.BatteryPercent(percent))
            }

            override fun onUdiskQueryOrSet(success: Boolean, isOn: Boolean) {
                if (success) {
                    udiskMode = isOn
                    _udiskModeState.value = isOn
                }
                emit(DeviceEvent.UdiskResult(success, isOn))
            }

            override fun onRtcSynced() {
                emit(DeviceEvent.RtcSynced)
            }

            // The encoded value is what getOtaUpdatePrepareResult returns to pollers, until the
            // next ack or a setOtaUpdatePrepareResult call replaces it.
            override fun onTriggerOtaAck(ota: Byte, ack: Boolean?) {
                // 解析并缓存结果：null -> 0, true -> 1, false -> 2
                if(ack!=null) {
                    _OtaUpdatePrepareResult = if (ack) 1 else 2
                }else{
                    _OtaUpdatePrepareResult=0
                }
                emit(DeviceEvent.TriggerOtaAck(ota, ack))
            }

            // Example: usedKb=1536 and totalKb=4194304 give fileAmount set to fileCount and
            // diskUsage "2MB/4GB". totalKb=0 leaves diskUsage at its last value but still emits
            // the event.
            override fun onDiskUsage(fileCount: Int, usedKb: Long, totalKb: Long) {
                // 磁盘使用情况更新
                fileAmount = fileCount
                val display = buildDiskUsageDisplay(usedKb, totalKb)
                if (display != null) {
                    diskUsage = display
                    _diskUsageState.value = display
                }
                emit(DeviceEvent.DiskUsage(fileCount, usedKb, totalKb))
            }

            override fun onFactoryResetAck() {
                emit(DeviceEvent.FactoryResetAck)
            }

            // The cache changes only when ok is true and enable is present. An enable byte of 1
            // means on and any other value means off.
            override fun onWifiSwitchResult(enable: Byte?, ok: Boolean?) {
                if (ok == true && enable != null) {
                    wifiEnabled = enable.toInt() == 1
                    _wifiEnabledState.value = wifiEnabled
                }
                emit(DeviceEvent.WifiSwitchResult(enable, ok))
            }

            override fun onWifiInfo(info: String) {
                // 保存 wifiInfo 变量，便于 getter 返回
                this@DeviceSession.wifiInfo = info
                emit(DeviceEvent.WifiInfo(info))
            }

            override fun onWorkModeResult(mode: Byte, success: Boolean) {
                if (success) {
                    workMode = WorkMode.from(mode)
                    _workModeState.value = workMode
                }
                emit(DeviceEvent.WorkModeResult(mode, success))
            }

            override fun onOtaPrepareResult(ready: Boolean) {
                // 缓存结果：true -> 1, false -> 2
                Log.e("","ota接口: $ready")
                if (ready) {
                    _OtaPrepareResult=1
                }else{
                    _OtaPrepareResult=2
                }
                emit(DeviceEvent.OtaPrepareResult(ready))
            }

            override fun onOtaFileCheckResult(ok: Boolean) {
                // Md5OtaPrepare 结果：true -> 1, false -> 2
                if (ok) {
                    _Md5OtaPrepareResult = 1
                } else {
                    _Md5OtaPrepareResult = 2
                }
                emit(DeviceEvent.OtaFileCheckResult(ok))
            }

            // Byte 0 maps to WIFI and 1 to BLUETOOTH, and any other value, for example 2, also
            // falls back to WIFI. The event keeps the raw byte.
            override fun onChannelSwitchResult(success: Boolean, channel: Byte) {
                if (success) {
                    uploadChannel = when (channel.toInt()) {
                        0 -> UploadChannel.WIFI
                        1 -> UploadChannel.BLUETOOTH
                        else -> UploadChannel.WIFI
                    }
                    _uploadChannelState.value = uploadChannel
                }
                emit(DeviceEvent.ChannelSwitchResult(success, channel))
            }

            override fun onLogControl(status: String, success: Boolean) {
                emit(DeviceEvent.LogControlResult(status, success))
            }

            override fun onFactoryData(data: String, flag: ByteArray?) {
                emit(DeviceEvent.FactoryData(data, flag))
            }

            override fun onAiKeyEvent(isSuccess: Boolean) {
                emit(DeviceEvent.AiKeyEvent(isSuccess))
            }

            override fun onButtonTagReport(type: String, content: ByteArray) {
                emit(DeviceEvent.ButtonTagReport(type, content))
            }

            // Only fields present in the snapshot overwrite their caches, so a partial snapshot
            // keeps earlier values for the rest. The whole snapshot is always stored and emitted.
            override fun onDeviceInfo(info: DeviceInfoSnapshot) {
                lastDeviceInfo = info
                info.wifiEnabled?.let {
                    wifiEnabled = it
                    _wifiEnabledState.value = it
                }
                info.usbEnabled?.let {
                    udiskMode = it
                    _udiskModeState.value = it
                }
                info.batteryPercent?.let {
                    batteryPercent = it
                    _batteryState.value = it
                }
                info.micGain?.let { gain ->
                    micGainStatus = gain
                    _micGainState.value = gain
                    gain.mainGain?.let { main ->
                        val normalized = main.coerceIn(0, 15)
                        recordGain = normalized
                        _recordGainState.value = normalized
                    }
                }
                info.storage?.let {
                    val display = buildDiskUsageDisplay(it.usedKb, it.totalKb)
                    if (display != null) {
                        diskUsage = display
                        _diskUsageState.value = display
                    }
                }
                info.romVersion?.let {
                    version = it
                    _versionState.value = it
                }
                info.chargingState?.let {
                    chargingState = it
                }
                _deviceInfoState.value = info
                emit(DeviceEvent.DeviceInfo(info))
            }
        }
    )

    // 状态流
    private val _connectionState = MutableStateFlow(ConnectionState.INITED)
    // Moves INITED → CONNECTING (connect) → CONNECTED → READY through the callbacks, and
    // DISCONNECTED comes from disconnect or onDisconnected.
    val connectionState = _connectionState.asStateFlow()

    // Set to BINDING or UNBINDING by bindDevice, and to BOUND or UNBIND by onCommandWrite.
    private val _deviceBindState = MutableStateFlow(DeviceBindState.INITED)
    val deviceBindState = _deviceBindState.asStateFlow()

    private val _batteryState = MutableStateFlow<Int?>(null)
    val batteryState = _batteryState.asStateFlow()

    private val _recordState = MutableStateFlow<RecordInfo?>(null)
    val recordState = _recordState.asStateFlow()

    // Starts from the constructor's descriptor and is republished by updateDescriptor and
    // updateSerialNumber.
    private val _descriptorState = MutableStateFlow(getSummary())
    val descriptorState = _descriptorState.asStateFlow()

    private val _udiskModeState = MutableStateFlow<Boolean?>(null)
    val udiskModeState = _udiskModeState.asStateFlow()

    private val _recordModeState = MutableStateFlow<RecordMode?>(null)
    val recordModeState = _recordModeState.asStateFlow()

    private val _recordGainState = MutableStateFlow<Int?>(null)
    val recordGainState = _recordGainState.asStateFlow()

    private val _micGainState = MutableStateFlow<MicGainStatus?>(null)
    val micGainState = _micGainState.asStateFlow()

    private val _uploadChannelState = MutableStateFlow<UploadChannel?>(null)
    val uploadChannelState = _uploadChannelState.asStateFlow()

    private val _wifiEnabledState = MutableStateFlow<Boolean?>(null)
    val wifiEnabledState = _wifiEnabledState.asStateFlow()

    private val _channelModeState = MutableStateFlow<ChannelMode?>(null)
    val channelModeState = _channelModeState.asStateFlow()

    private val _workModeState = MutableStateFlow<WorkMode?>(null)
    val workModeState = _workModeState.asStateFlow()

    private val _diskUsageState = MutableStateFlow<String?>(null)
    val diskUsageState = _diskUsageState.asStateFlow()

    private val _versionState = MutableStateFlow<String?>(null)
    val versionState = _versionState.asStateFlow()

    private val _deviceInfoState = MutableStateFlow<DeviceInfoSnapshot?>(null)
    val deviceInfoState = _deviceInfoState.asStateFlow()

    // Stops a second recovery run from starting while one is in progress. It is cleared in the
    // run's finally block.
    @Volatile
    private var recoveringTransport: Boolean = false

    // Starts at 0, so the first recovery request is never throttled by the cooldown.
    @Volatile
    private var lastTransportRecoveryAt: Long = 0L

    // Minimum gap between the starts of two recovery runs.
    private val transportRecoveryCooldownMs = 5000L

    // Events are enqueued with trySend on the calling thread, so those reported by one thread keep
    // their order (a launch per event let the IO pool reorder them, e.g. file-list pages). On an
    // unlimited channel trySend fails only once the channel is closed.
    private fun emit(event: DeviceEvent) {
        // 将事件加入队列，由专用协程按顺序处理
        // 特殊处理：Disconnected 事件必须立即发送
        if (event is DeviceEvent.Disconnected) {
            logD("DeviceSession: emit Disconnected event, using trySend")
            // When trySend fails, the event is retried with a suspending send in a new coroutine.
            // Other event types get no retry and are dropped.
            val result = eventChannel.trySend(event)
            logD("DeviceSession: trySend result: isSuccess=${result.isSuccess}, isFailure=${result.isFailure}")
            if (result.isFailure) {
                logD("DeviceSession: trySend failed, using async send")
                scope.launch {
                    eventChannel.send(event)
                }
            }
            return
        }
        eventChannel.trySend(event)
    }

    /**
     * One BLE file download's events from [fileEvents], FileTransferProgress, AudioUploadChunk and
     * FileTransferDone, ending after the FileTransferDone. Collect it before the file is requested:
     * [fileEvents] has no replay.
     */
    fun waitBluetoothFileTransferEvent(sessionId: Int, fileSize: Long): Flow<DeviceEvent> =
        fileEvents
            .onStart { logD("DeviceSession: waiting for file transfer events of $sessionId ($fileSize bytes)") }
            .filter {
                // Every other event on fileEvents is dropped. sessionId and fileSize appear only
                // in the log, so progress of any file passes through.
                it is DeviceEvent.FileTransferProgress || it is DeviceEvent.AudioUploadChunk ||
                        it is DeviceEvent.FileTransferDone
            }
            .transformWhile { event ->
                emit(event)
                // transformWhile emits the FileTransferDone before returning false, so the
                // collector receives it and the flow then completes.
                event !is DeviceEvent.FileTransferDone
            }

    // Events are enqueued with trySend on the calling thread, so they keep their order, and the
    // unlimited channel means trySend never waits for the collector.
    private fun fileTransferEmit(event: DeviceEvent) {
        // 文件传输事件在调用线程上按顺序入队，保证完整送达
        fileTransferChannel.trySend(event)
    }

    // Only updates the flow. Pending commands are cleared by disconnect, not by the callback path.
    private fun setDisconnectState() {
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    // Read on each access, so it follows later updateDescriptor and updateSerialNumber calls.
    val serialNumber: String get() = descriptorRef.get().serialNumber

    private fun getAddress(): String = descriptorRef.get().address

    // Falls back to the serial number when the descriptor has no name.
    fun getDisplayName(): String = descriptorRef.get().name ?: serialNumber

    fun getSummary(): DeviceDescriptor = descriptorRef.get()

    // Replaces the whole descriptor and publishes it on descriptorState.
    fun updateDescriptor(descriptor: DeviceDescriptor) {
        descriptorRef.set(descriptor)
        _descriptorState.value = descriptor
    }

    // updateAndGet applies withSerial to the current descriptor atomically, and the published
    // value is the one it produced.
    fun updateSerialNumber(serialNumber: String) {
        val updated = descriptorRef.updateAndGet { it.withSerial(serialNumber) }
        _descriptorState.value = updated
    }

    // These getters return the latest cached values from the callbacks, null until the matching
    // report has arrived.
    fun lastBatteryPercent(): Int? = batteryPercent

    fun lastRecordState(): RecordInfo? = lastRecordState


    fun lastUdiskMode(): Boolean? = udiskMode

    fun lastRecordMode(): RecordMode? = recordMode

    fun lastRecordGain(): Int? = recordGain

    fun lastUploadChannel(): UploadChannel? = uploadChannel

    fun lastWifiEnabled(): Boolean? = wifiEnabled

    fun lastChannelMode(): ChannelMode? = channelMode

    fun lastWorkMode(): WorkMode? = workMode

    fun lastDiskUsage(): String? = diskUsage

    fun lastVersion(): String? = version

    fun lastFileAmount(): Int? = fileAmount

    fun lastMicGainStatus(): MicGainStatus? = micGainStatus

    fun lastChargingState(): Int? = chargingState

    fun lastDeviceInfoSnapshot(): DeviceInfoSnapshot? = lastDeviceInfo

    // Sends the bind request without touching deviceBindState, which onCommandWrite still updates
    // when the write completes.
    fun bindDeviceSilently(status: Boolean) = sdk.bindDevice(status)

    // BINDING or UNBINDING is shown while the write is in flight, and onCommandWrite replaces it
    // with BOUND or UNBIND.
    fun bindDevice(status: Boolean) {
        if (status) {
            _deviceBindState.value = DeviceBindState.BINDING
        } else {
            _deviceBindState.value = DeviceBindState.UNBINDING
        }
        bindDeviceSilently(status)
    }

    // Returns early only in READY. From INITED, CONNECTING, CONNECTED or DISCONNECTED it sets
    // CONNECTING and calls sdk.connect.
    fun connect() {
        if (isConnected) {
            return
        }
        _connectionState.value = ConnectionState.CONNECTING
        sdk.connect(device)
    }

    // DISCONNECTED is set without waiting for the SDK callback. Clearing also cancels every
    // timeout, so no CommandTimeout follows for commands sent before the disconnect.
    fun disconnect() {
        sdk.disconnect()
        setDisconnectState()
        clearPendingCommands()
    }

    // isConnected reflects the READY state flow, while isReady asks the SDK whether its transport
    // is ready; the two can differ.
    val isConnected get() = (_connectionState.value == ConnectionState.READY) // 连接状态为 READY

    val isReady get() = sdk.isReady() // op transport ready

    // 缓存最后写入的 OTA prepare 结果，方便上层轮询获取
    @Volatile
    private var _OtaPrepareResult: Int? = 0
    // 在 SDK 回调中设置，外部可通过此方法查询或重置
    fun getOtaPrepareResult(): Int? = _OtaPrepareResult
    // onOtaPrepareResult overwrites whatever is set here with 1 or 2 on the next result.
    fun setOtaPrepareResult(v: Int) {
        _OtaPrepareResult = v
    }

    // Md5OtaPrepare 结果缓存：0 = 未判断，1 = true，2 = false
    @Volatile
    private var _Md5OtaPrepareResult: Int? = 0
    fun getMd5OtaPrepareResult(): Int? = _Md5OtaPrepareResult
    fun setMd5OtaPrepareResult(v: Int) {
        _Md5OtaPrepareResult = v
    }

    // 缓存设备颜色
    @Volatile
    private var _color: Int? = 0
    // The next onColor callback replaces this value.
    fun setColor(v: Int){
        _color = v
    }
    fun getColor():Int?{
        return _color
    }

    // 缓存最后写入的 TriggerOta 返回结果，0 = 未设置(null)，1 = true，2 = false
    @Volatile
    private var _OtaUpdatePrepareResult: Int? = 0
    fun getOtaUpdatePrepareResult(): Int? = _OtaUpdatePrepareResult
    fun setOtaUpdatePrepareResult(v: Int) {
        _OtaUpdatePrepareResult = v
    }


    // Command passthrough
    fun startRecording(timeoutSeconds: Int = 0) = sdk.startRecording(timeoutSeconds)

    // These passthroughs call the SDK directly without recordCommand, so no pending entry or
    // timeout is kept. Only executeCommand tracks the command.
    fun stopRecording() = sdk.stopRecording()

    fun pauseRecording() = sdk.pauseRecording()

    fun resumeRecording() = sdk.resumeRecording()

    fun controlRecording(control: RecordControl) = sdk.controlRecording(control)

    fun requestFileList() = sdk.requestFileList()

    fun requestFileData(fileName: String) = sdk.requestFileData(fileName)

    fun deleteFile(fileName: String) = sdk.deleteFile(fileName)

    fun renameFile(index: Int, newName: String) = sdk.renameFile(index, newName)

    fun sendAiKeyEvent(active: Boolean) = sdk.sendAiKeyEvent(active)

    fun softReboot() = sdk.softReboot()

    fun setUploadChannel(channel: UploadChannel) = sdk.setUploadChannel(channel)

    fun setRecordMode(mode: RecordMode) = sdk.setRecordMode(mode)

    fun queryRecordMode() = sdk.queryRecordMode()

    fun setRecordGain(mainGain: Int, mcuGain: Int) = sdk.setRecordGain(mainGain, mcuGain)

    fun queryRecordGain() = sdk.queryRecordGain()

    fun queryBattery() = sdk.queryBattery()

    fun queryVersion() = sdk.queryVersion()

    fun queryUdiskMode() = sdk.queryUdiskMode()

    fun setUdiskMode(on: Boolean) = sdk.setUdiskMode(on)

    fun syncRtc(epochSeconds: Long) = sdk.syncRtc(epochSeconds)

    fun triggerOta(target: OtaTarget) = sdk.triggerOta(target)

    fun queryDiskUsage() = sdk.queryDiskUsage()

    fun queryDeviceInfo() = sdk.queryDeviceInfo()

    fun factoryReset(clearFiles: Boolean) = sdk.factoryReset(clearFiles)

    // Equivalent to factoryReset(true).
    fun clearAllRecordings() = sdk.factoryReset(true)

    fun clearUdiskUserData() = sdk.clearUdiskUserData()

    fun setWifiEnabled(enable: Boolean) = sdk.setWifiEnabled(enable)

    fun queryWifiEnabled() = sdk.queryWifiEnabled()

    fun setWorkMode(mode: WorkMode) = sdk.setWorkMode(mode)

    // Raw bytes go straight to the SDK and are never matched against pending commands.
    fun sendCommand(cmdBytes: ByteArray) = sdk.sendCommand(cmdBytes)

    fun otaPrepare(target: OtaTarget, md5: ByteArray) = sdk.otaPrepare(target, md5)

    fun otaFinalize() = sdk.otaFinalize()

    fun queryBootFileState() = sdk.queryBootFileState()

    fun setChannelMode(mode: ChannelMode) = sdk.setChannelMode(mode)

    fun setLogEnabled(on: Boolean) = sdk.setLogEnabled(on)

    fun requestLogUpload() = sdk.requestLogUpload()

    fun queryCoredump() = sdk.queryCoredump()

    fun requestFactoryType() = sdk.requestFactoryType()

    fun requestFactoryReserved() = sdk.requestFactoryReserved()

    fun sendOtaChunk(data: ByteArray) = sdk.sendOtaChunk(data)

    /**
     * 记录已发送的命令，用于后续匹配事件
     * 线程安全：使用锁确保 ArrayDeque 操作的原子性
     */
    internal fun recordCommand(command: DeviceCommand) {
        // At 100 entries the oldest command is dropped before the new one is appended. Its timer
        // is not cancelled here, but handleCommandTimeout finds it missing and emits nothing.
        val count = synchronized(lastCommandsLock) {
            logD("DeviceSession: will record command: $command lastCommands count:${lastCommands.size} ")
            
            // 防止队列无限增长，限制最大追踪命令数
            if (lastCommands.size >= MAX_TRACKED_COMMANDS) {
                val removed = lastCommands.removeFirst()
                logD("DeviceSession: pending commands is overflow, going to remove the first command: $removed")
            }
            lastCommands.addLast(command)
            lastCommands.size
        }
        logD("DeviceSession: did record command: $command lastCommands count:${count} ")
        // Started outside the lock. startCommandTimeout registers the timer only if the command is
        // still pending, so a reply matched in between leaves no timer behind.
        startCommandTimeout(command)
    }

    /**
     * 查看队首的待处理命令（不移除）
     */
    internal fun peekPendingCommand(): DeviceCommand? {
        // Returns the oldest pending command, or null when none is pending.
        return synchronized(lastCommandsLock) {
            lastCommands.firstOrNull()
        }
    }

    /**
     * 移除并返回队首的待处理命令，同时取消其超时
     */
    internal fun pollPendingCommand(): DeviceCommand? {
        // Removes the oldest pending command, then cancels its timer so it cannot report a timeout
        // after being taken.
        val command = synchronized(lastCommandsLock) {
            if (lastCommands.isEmpty()) null else lastCommands.removeFirst()
        }
        command?.let { cancelCommandTimeout(it) }
        return command
    }

    /**
     * 清空所有未完成的命令
     */
    internal fun clearPendingCommands() {
        // Timers are cancelled together with the queue, so cleared commands never produce
        // CommandTimeout events.
        synchronized(lastCommandsLock) {
            lastCommands.clear()
            commandTimeouts.values.forEach { it.cancel() }
            commandTimeouts.clear()
        }
    }

    // Only RequestFileList entries and their timers are removed, and the other commands keep their
    // order and timeouts.
    internal fun clearPendingFileListCommands() {
        synchronized(lastCommandsLock) {
            val iterator = lastCommands.iterator()
            while (iterator.hasNext()) {
                val command = iterator.next()
                if (command is DeviceCommand.RequestFileList) {
                    iterator.remove()
                    commandTimeouts.remove(command)?.cancel()
                }
            }
        }
    }

    /**
     * 尝试匹配收到的事件到对应的命令
     * 匹配后的命令会被移出队列（RequestFileList 匹配成功时除外）
     * 
     * @param event 收到的事件
     * @return 所有匹配到的命令结果列表
     */
    internal fun matchAndPollCommand(event: DeviceEvent): List<DeviceCommandResult> {
        // Every pending command is tested, so one event can complete several commands when the
        // matcher accepts it for each. A successful RequestFileList stays queued and its timer
        // restarts, so it times out only when no further page arrives within timeoutMillis.
        val results = mutableListOf<DeviceCommandResult>()
        val finishedCommands = mutableListOf<DeviceCommand>()
        val keptFileListCommands = mutableListOf<DeviceCommand>()

        synchronized(lastCommandsLock) {
            val iterator = lastCommands.iterator()
            while (iterator.hasNext()) {
                val command = iterator.next()
                val result = DeviceEventMatcher.matchEventToCommand(event, command)
                if (result != null) {
                    results.add(result)

                    if (command is DeviceCommand.RequestFileList) {
                        when (result) {
                            is DeviceCommandResult.Success -> {
                                // 列表请求成功后需要继续等待后续页，保持在队列中并重置超时
                                keptFileListCommands.add(command)
                            }
                            else -> {
                                // 其他结果移除命令，避免重复匹配
                                iterator.remove()
                                finishedCommands.add(command)
                            }
                        }
                    } else {
                        // 其他命令成功/失败均移除，避免重复匹配
                        iterator.remove()
                        finishedCommands.add(command)
                    }
                }
            }
        }

        // Timer changes happen after the loop because cancelCommandTimeout and startCommandTimeout
        // take the lock themselves.
        finishedCommands.forEach { cancelCommandTimeout(it) }
        keptFileListCommands.forEach { resetCommandTimeout(it) }

        return results
    }

    /**
     * 执行命令
     * 记录命令，然后调用对应的 SDK 方法
     */
    internal fun executeCommand(command: DeviceCommand) {
        // 记录命令，用于后续匹配事件
        recordCommand(command)

        // The command was recorded above before the SDK call, so a reply that arrives at once can
        // already be matched. BindDevice goes through bindDevice and so also sets BINDING or
        // UNBINDING.
        when (command) {
            is DeviceCommand.StartRecording -> startRecording(command.timeoutSeconds)
            is DeviceCommand.StopRecording -> stopRecording()
            is DeviceCommand.PauseRecording -> pauseRecording()
            is DeviceCommand.ResumeRecording -> resumeRecording()
            is DeviceCommand.ControlRecording -> controlRecording(command.control)
            is DeviceCommand.RequestFileList -> requestFileList()
            is DeviceCommand.RequestFileData -> requestFileData(command.fileName)
            is DeviceCommand.DeleteFile -> deleteFile(command.fileName)
            is DeviceCommand.RenameFile -> renameFile(command.index, command.newName)
            is DeviceCommand.QueryBattery -> queryBattery()
            is DeviceCommand.QueryVersion -> queryVersion()
            is DeviceCommand.QueryDiskUsage -> queryDiskUsage()
            is DeviceCommand.QueryDeviceInfo -> queryDeviceInfo()
            is DeviceCommand.SyncRtc -> syncRtc(command.epochSeconds)
            is DeviceCommand.QueryRecordMode -> queryRecordMode()
            is DeviceCommand.SetRecordMode -> setRecordMode(command.mode)
            is DeviceCommand.SetRecordGain -> setRecordGain(command.mainGain, command.mcuGain)
            is DeviceCommand.QueryRecordGain -> queryRecordGain()
            is DeviceCommand.SetUploadChannel -> setUploadChannel(command.channel)
            is DeviceCommand.SetWifiEnabled -> setWifiEnabled(command.enabled)
            is DeviceCommand.QueryWifiEnabled -> queryWifiEnabled()
            is DeviceCommand.SetChannelMode -> setChannelMode(command.mode)
            is DeviceCommand.SetWorkMode -> setWorkMode(command.mode)
            is DeviceCommand.SetUdiskMode -> setUdiskMode(command.enabled)
            is DeviceCommand.QueryUdiskMode -> queryUdiskMode()
            is DeviceCommand.FactoryReset -> factoryReset(command.clearFiles)
            is DeviceCommand.ClearAllRecordings -> clearAllRecordings()
            is DeviceCommand.ClearUdiskUserData -> clearUdiskUserData()
            is DeviceCommand.SoftReboot -> softReboot()
            is DeviceCommand.QueryFactoryType -> requestFactoryType()
            is DeviceCommand.QueryFactoryReserved -> requestFactoryReserved()
            is DeviceCommand.BindDevice -> bindDevice(command.bind)
            is DeviceCommand.RequestLogUpload -> requestLogUpload()
            is DeviceCommand.SetLogEnabled -> setLogEnabled(command.enabled)
            is DeviceCommand.QueryCoredump -> queryCoredump()
            is DeviceCommand.TriggerOta -> triggerOta(command.target)
            is DeviceCommand.OtaPrepare -> otaPrepare(command.target, command.md5)
            is DeviceCommand.OtaFinalize -> otaFinalize()
            is DeviceCommand.QueryBootFileState -> queryBootFileState()
            is DeviceCommand.SendOtaChunk -> sendOtaChunk(command.data)
            is DeviceCommand.SendAiKeyEvent -> sendAiKeyEvent(command.pressed)
        }
    }

    // Cancelling the scope stops both collectors, all timeout jobs and any recovery run. Events
    // still queued in the channels are then not delivered, and after the channels close every
    // trySend fails.
    fun release() {
        sdk.disconnect()
        scope.cancel()
        onRelease(this)
        clearPendingCommands()
        // 关闭 Channel，停止接收新事件
        eventChannel.close()
        fileTransferChannel.close()
    }

    // Three guards apply in order: the scope has been cancelled, a run is in progress, or the last
    // start was under 5000 ms ago. Example: a request at 10000 ms after a run started at 7000 ms
    // is 3000 ms apart and is skipped.
    private fun requestTransportRecovery(reason: String) {
        val now = System.currentTimeMillis()
        // 如果 scope 已被取消（例如调用了 release），则跳过恢复
        if (!scope.isActive) {
            return
        }
        if (recoveringTransport) {
            logD("DeviceSession: transport recovery already in progress, skip (reason=$reason)")
            return
        }
        if (now - lastTransportRecoveryAt < transportRecoveryCooldownMs) {
            logD("DeviceSession: transport recovery throttled, last=${now - lastTransportRecoveryAt}ms ago")
            return
        }
        recoveringTransport = true
        lastTransportRecoveryAt = now
        // The run disconnects, waits 600 ms, reconnects, waits 600 ms and then soft-reboots. The
        // flag is reset in finally even if the run fails or is cancelled.
        scope.launch {
            try {
                logD("DeviceSession: disconnecting transport for recovery")
                sdk.disconnect()
                delay(600)
                logD("DeviceSession: reconnecting transport after recovery delay")
                sdk.connect(device)
                delay(600)
                sdk.softReboot()
            } catch (t: Throwable) {
                logE("DeviceSession: transport recovery error: ${t.message}")
            } finally {
                recoveringTransport = false
            }
        }
    }

    // A timeoutMillis of 0 or less means the command never times out. The job is launched first
    // and kept only if the command is still pending; any earlier job for the same instance is
    // cancelled and replaced.
    private fun startCommandTimeout(command: DeviceCommand) {
        val timeoutMs = command.timeoutMillis
        if (timeoutMs <= 0L) return
        val job = scope.launch {
            kotlinx.coroutines.delay(timeoutMs)
            handleCommandTimeout(command)
        }
        val registered = synchronized(lastCommandsLock) {
            if (lastCommands.contains(command)) {
                commandTimeouts.remove(command)?.cancel()
                commandTimeouts[command] = job
                true
            } else {
                false
            }
        }
        if (!registered) {
            job.cancel()
            return
        }
        // The identity check ensures a finished job removes only its own entry, not a newer one
        // installed by resetCommandTimeout.
        job.invokeOnCompletion {
            synchronized(lastCommandsLock) {
                if (commandTimeouts[command] === job) {
                    commandTimeouts.remove(command)
                }
            }
        }
    }

    // Cancel and start are done as two separate locked steps, so the new timer counts from this
    // call.
    private fun resetCommandTimeout(command: DeviceCommand) {
        cancelCommandTimeout(command)
        startCommandTimeout(command)
    }

    private fun cancelCommandTimeout(command: DeviceCommand) {
        synchronized(lastCommandsLock) {
            commandTimeouts.remove(command)?.cancel()
        }
    }

    // Emits only when the command is still pending, so a timer that fires just after the command
    // was matched does nothing. The command itself is not removed here, only its timer entry.
    internal fun handleCommandTimeout(command: DeviceCommand) {
        val shouldEmit = synchronized(lastCommandsLock) {
            if (lastCommands.contains(command)) {
                commandTimeouts.remove(command)
                true
            } else {
                false
            }
        }
        if (shouldEmit) {
            emit(DeviceEvent.CommandTimeout(command))
        }
    }

    // Returns null for a missing or negative used size or a non-positive total, so callers keep
    // their previous string. Units are 1024-based and both figures are rounded up.
    private fun buildDiskUsageDisplay(usedKb: Long?, totalKb: Long?): String? {
        if (usedKb == null || totalKb == null || usedKb < 0 || totalKb <= 0) {
            return null
        }
        val usedGb = usedKb / 1024.0 / 1024.0
        val unit: String
        val value: Double
        // Example: 3,000,000 KB is about 2.86 GB and shows 3GB, while 1536 KB is 1.5 MB and shows
        // 2MB. 512 KB stays in KB.
        if (usedGb >= 1.0) {
            unit = "GB"
            value = usedGb
        } else {
            val usedMb = usedKb / 1024.0
            if (usedMb >= 1.0) {
                unit = "MB"
                value = usedMb
            } else {
                unit = "KB"
                value = usedKb.toDouble()
            }
        }
        val usedNum = ceil(value).toLong()
        // The total is always shown in whole GB rounded up. For example 30,000,000 KB is about
        // 28.6 GB and shows 29GB.
        val totalGb = ceil(totalKb / 1024.0 / 1024.0).toLong()
        return "${usedNum}${unit}/${totalGb}GB"
    }
}
