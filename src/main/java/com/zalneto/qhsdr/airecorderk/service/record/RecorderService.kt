/*
 * Keeps one DeviceSession per device serial number and hangs three optional per-serial resources
 * off it: a Wi-Fi sync context, an open Wi-Fi socket pair, and a command scheduler. Sessions come
 * from getOrCreateSession, and the scan coordinator only refreshes the descriptors of sessions
 * that already exist. A session's onRelease callback tears down its Wi-Fi sync and scheduler
 * entries and then notifies listeners, so remove, shutdown and any release reached inside
 * DeviceSession all share one cleanup path. For Wi-Fi, connectWifiChannel opens the data and
 * command sockets ahead of time, and startWifiSync or requestFileViaChannel then reuse them and
 * skip the socket setup. Commands go through a lazily created per-device scheduler, and its
 * results plus matched session events are merged into one shared flow for all devices.
 */
package com.zalneto.qhsdr.airecorderk.service.record

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.qihoo.smartvox.device.util.logD
import com.qihoo.smartvox.device.util.logE
import com.qihoo.smartvox.device.util.logI
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandResult
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandScheduler
import com.zalneto.qhsdr.airecorderk.service.device.DeviceDescriptor
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.airecorderk.service.scan.DeviceScanCoordinator
import com.zalneto.qhsdr.airecorderk.service.scan.DeviceScanEngine
import com.zalneto.qhsdr.airecorderk.service.scan.DeviceScanRequest
import com.zalneto.qhsdr.airecorderk.service.scan.RecorderScanSession
import com.zalneto.qhsdr.airecorderk.service.wifi.AiRecorderWifiProtocol
import com.zalneto.qhsdr.airecorderk.service.wifi.DeviceCommandChannel
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiFileSyncManager
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiSyncCoordinator
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiSyncRequest
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiSyncState
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiTransportManager
import com.zalneto.qhsdr.device.SyncTask
import com.zalneto.qhsdr.model.response.FileInfo
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Service层协调器：负责管理设备会话、扫描流程以及后续Wi-Fi能力的编排。
 */
class RecorderService(context: Context) {

    /**
     * Both callbacks default to no-ops, so a listener overrides only what it needs; they run
     * synchronously on whichever thread creates or releases the session.
     */
    interface ServiceListener {
        fun onSessionAdded(session: DeviceSession) = Unit
        fun onSessionRemoved(session: DeviceSession) = Unit
    }

    /**
     * Only the application context is stored and handed to sessions and Wi-Fi components, so this
     * service never keeps the caller's context.
     */
    private val appContext = context.applicationContext
    /**
     * Null on hardware without Bluetooth; in that case every attempt to create a new session
     * throws IllegalArgumentException.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Keyed by DeviceDescriptor.serialNumber, which is the "sn" taken by every public method here.
     */
    private val sessions = ConcurrentHashMap<String, DeviceSession>()
    /**
     * A copy-on-write set lets listeners register or unregister while a notification loop is
     * running; adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<ServiceListener>()

    /**
     * Each area (scan, Wi-Fi, commands) gets its own scope with a SupervisorJob, so one failing
     * child does not cancel its siblings; shutdown cancels all three scopes.
     */
    private val scanScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val wifiScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Discovery results only update sessions that already exist; a device seen during a scan with
     * no session gets none created here.
     */
    private val scanCoordinator = DeviceScanCoordinator(
        engine = DeviceScanEngine(appContext, scanScope),
        onDeviceDiscovered = { descriptor -> sessions[descriptor.serialNumber]?.also { it.updateDescriptor(descriptor) } }
    )

    /**
     * Bundles a running sync with its state flow and the monitor coroutine that drops the entry
     * from wifiSyncs once a terminal state arrives.
     */
    private data class WifiSyncContext(
        val coordinator: WifiSyncCoordinator,
        val states: SharedFlow<WifiSyncState>,
        val monitorJob: Job
    )

    // Wi-Fi 通道状态（用于浅断开优化）
    data class WifiChannelContext(
        val commandChannel: DeviceCommandChannel,
        val fileSyncManager: WifiFileSyncManager,
        val isConnected: Boolean = false
    )

    /**
     * At most one sync per serial; entries are removed by cancellation, by a terminal state, by
     * session release or by shutdown.
     */
    private val wifiSyncs = ConcurrentHashMap<String, WifiSyncContext>()
    /**
     * Entries are added only by a successful connectWifiChannel and removed only by
     * connectWifiChannel and disconnectWifiChannel.
     */
    private val wifiChannels = ConcurrentHashMap<String, WifiChannelContext>()

    private data class CommandSchedulerContext(
        val scheduler: DeviceCommandScheduler,
        val resultJob: Job,
        val eventJob: Job
    )

    private val commandScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With replay 0, results emitted while nobody collects are dropped, and late subscribers see
     * nothing earlier; once 128 results are buffered for a slow subscriber, the forwarding
     * coroutines suspend instead of dropping.
     */
    private val commandResultsFlow = MutableSharedFlow<DeviceCommandResult>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    /**
     * One scheduler per serial number, created on the first submitCommand and removed by
     * cancelCommands, session release or shutdown.
     */
    private val commandSchedulers = ConcurrentHashMap<String, CommandSchedulerContext>()

    fun registerListener(listener: ServiceListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: ServiceListener) {
        listeners.remove(listener)
    }

    /**
     * Returns a live view of the map, so later additions and removals show through it.
     */
    fun currentSessions(): Collection<DeviceSession> = sessions.values

    fun getSession(sn: String): DeviceSession? = sessions[sn]

    /**
     * The device is resolved from the adapter before the map is checked; when a session for this
     * serial already exists, that device is ignored and the existing session is returned.
     * getRemoteDevice itself throws IllegalArgumentException for a malformed address.
     */
    fun getOrCreateSession(descriptor: DeviceDescriptor): DeviceSession {
        val device = bluetoothAdapter?.getRemoteDevice(descriptor.address)
            ?: throw IllegalArgumentException("Invalid address ${descriptor.address}")
        return getOrCreateSession(descriptor, device)
    }

    /**
     * 连接设备（触发蓝牙重连）
     * @param sn 设备 SN
     * @return 对应的 Session，未找到则 null
     */
    fun connect(sn: String): DeviceSession? {
        logE("重连到这个地方了")
        // Returns null and does nothing when no session exists for the serial.
        return getSession(sn)?.also { it.connect() }
    }

    fun openScanSession(
        scope: CoroutineScope,
        request: DeviceScanRequest = DeviceScanRequest()
    ): RecorderScanSession = scanCoordinator.openSession(scope, request)

    fun disconnect(sn: String) {
        // Unlike remove, the session stays in the map, so it can be reconnected later with
        // connect.
        sessions[sn]?.disconnect()
    }

    /**
     * release() also runs the onRelease teardown for Wi-Fi sync and commands.
     */
    fun remove(sn: String) {
        // The session's onRelease also tries to remove it from the map, which is then a harmless
        // no-op.
        sessions.remove(sn)?.release()
    }

    /**
     * Tears everything down in a fixed order: scanning stops first, then Wi-Fi syncs and
     * schedulers are cancelled and their maps cleared, then the scopes are cancelled, and sessions
     * are released last.
     */
    fun shutdown() {
        scanCoordinator.shutdown("service_shutdown")
        scanScope.cancel()
        wifiSyncs.values.forEach {
            it.coordinator.cancel("service_shutdown")
            it.monitorJob.cancel()
        }
        wifiSyncs.clear()
        commandSchedulers.values.forEach {
            it.scheduler.cancelAll()
            it.scheduler.shutdown()
            it.resultJob.cancel()
            it.eventJob.cancel()
        }
        commandSchedulers.clear()
        wifiScope.cancel()
        commandScope.cancel()
        // Releases a snapshot list because each release runs onRelease, which removes the session
        // from the map being iterated. By this point wifiSyncs and commandSchedulers are already
        // empty, so onRelease only notifies listeners.
        sessions.values.toList().forEach { it.release() }
        sessions.clear()
    }

    /**
     * The lambda runs only when no session exists for the serial, and a device passed in takes
     * priority over one looked up through the adapter.
     */
    private fun getOrCreateSession(
        descriptor: DeviceDescriptor,
        bluetoothDevice: BluetoothDevice? = null
    ): DeviceSession = sessions.getOrPut(descriptor.serialNumber) {
        val device = bluetoothDevice
            ?: bluetoothAdapter?.getRemoteDevice(descriptor.address)
            ?: throw IllegalArgumentException("Invalid address ${descriptor.address}")
        createSession(descriptor, device)
    }

    private fun createSession(
        descriptor: DeviceDescriptor,
        bluetoothDevice: BluetoothDevice
    ): DeviceSession {
        // The onRelease callback is the single teardown path for a session's Wi-Fi sync and
        // scheduler entries, whatever triggered the release.
        val session = DeviceSession(
            context = appContext,
            device = bluetoothDevice,
            descriptor = descriptor,
            onRelease = { released ->
                sessions.remove(released.serialNumber)
                wifiSyncs.remove(released.serialNumber)?.let { context ->
                    context.coordinator.cancel("session_removed")
                    context.monitorJob.cancel()
                }
                commandSchedulers.remove(released.serialNumber)?.let { context ->
                    context.scheduler.cancelAll()
                    context.scheduler.shutdown()
                    context.resultJob.cancel()
                    context.eventJob.cancel()
                }
                notifySessionRemoved(released)
            }
        )
        // Listeners are told before getOrPut stores the session, so during onSessionAdded a call
        // to getSession for the same serial still returns null.
        notifySessionAdded(session)
        return session
    }

    private fun notifySessionAdded(session: DeviceSession) {
        listeners.forEach { it.onSessionAdded(session) }
    }

    private fun notifySessionRemoved(session: DeviceSession) {
        listeners.forEach { it.onSessionRemoved(session) }
    }

    /**
     * Returns null without side effects when files is empty, when the session is missing or when
     * it is not ready; otherwise any running sync for the device is replaced, and the caller gets
     * the new coordinator's state flow.
     */
    fun startWifiSync(
        sn: String,
        files: List<SyncTask>,
        ssidHint: String? = null,
        outputDir: File? = null,
        skipHotspotPreparation: Boolean = true  // ✅ 默认跳过热点准备
    ): SharedFlow<WifiSyncState>? {
        logI("RecorderService: startWifiSync called sn=$sn, files=${files.size}, ssidHint=$ssidHint, outputDir=$outputDir, skipHotspotPreparation=$skipHotspotPreparation")

        if (files.isEmpty()) {
            logI("RecorderService: startWifiSync - files is empty, returning null")
            return null
        }

        val session = sessions[sn]
        if (session == null) {
            logI("RecorderService: startWifiSync - session not found for sn=$sn, returning null")
            return null
        }

        if (!session.isReady) {
            logI("RecorderService: startWifiSync - session not ready for sn=$sn, returning null")
            return null
        }
        logI("RecorderService: startWifiSync - session is ready")

        val password = session.wifiPswd
        logI("RecorderService: startWifiSync - password retrieved")

        // 取消该设备已有的同步
        val existingContext = wifiSyncs.remove(sn)
        existingContext?.let {
            logI("RecorderService: startWifiSync - cancelling existing wifi sync for sn=$sn")
            it.coordinator.cancel("restart")
            it.monitorJob.cancel()
        }

        // ✅ 检查是否有已建立的 Wi-Fi 通道（浅断开状态）
        val existingChannel = wifiChannels[sn]
        val channelOpen: Boolean
        
        val commandChannel: DeviceCommandChannel
        val fileSyncManager: WifiFileSyncManager
        
        // A stored channel is reused only when it is flagged connected; every context that
        // connectWifiChannel stores carries isConnected = true, so in practice this branch is
        // taken whenever an entry exists.
        if (existingChannel != null && existingChannel.isConnected) {
            // 复用已建立的 Wi-Fi 通道
            logI("RecorderService: startWifiSync - reusing existing WiFi channel")
            commandChannel = existingChannel.commandChannel
            fileSyncManager = existingChannel.fileSyncManager
            channelOpen = true
        } else {
            // 创建新连接
            logI("RecorderService: startWifiSync - creating new components...")
            // Components built here are passed only to the coordinator and are never stored in
            // wifiChannels, so a later sync cannot reuse them.
            commandChannel = DeviceCommandChannel(
                host = AiRecorderWifiProtocol.HOST,
                port = AiRecorderWifiProtocol.CONTROL_PORT,
                scope = wifiScope
            )
            fileSyncManager = WifiFileSyncManager(
                context = appContext,
                commandChannel = commandChannel,
                scope = wifiScope
            )
            channelOpen = false
        }

        // A new transport manager is built on every call, even when the socket channel is reused.
        val wifiManager = WifiTransportManager(appContext, wifiScope)

        val coordinator = WifiSyncCoordinator(
            session = session,
            transportManager = wifiManager,
            commandChannel = commandChannel,
            fileSyncManager = fileSyncManager,
            scope = wifiScope
        )
        logI("RecorderService: startWifiSync - coordinator created, skipSocketConnection=$channelOpen")

        // The monitor removes the sync entry on Completed, Failed or Cancelled and then cancels
        // its own coroutine to stop collecting; any other state leaves the entry in place.
        val monitorJob = wifiScope.launch {
            logI("RecorderService: startWifiSync - monitorJob started")
            coordinator.states.collect { state ->
                logI("RecorderService: startWifiSync - state received: $state")
                when (state) {
                    is WifiSyncState.Completed,
                    is WifiSyncState.Failed,
                    is WifiSyncState.Cancelled -> {
                        wifiSyncs.remove(sn)
                        cancel()
                    }
                    else -> Unit
                }
            }
        }

        val syncContext = WifiSyncContext(coordinator, coordinator.states, monitorJob)
        // Stored before start is called, so cancelWifiSync and wifiSyncStates can already see this
        // sync while it is starting.
        wifiSyncs[sn] = syncContext

        // outputDir falls back to filesDir/wifi_sync/<sn>. The skipHotspotPreparation argument is
        // passed unchanged as skipHotspotPreparation.
        val request = WifiSyncRequest(
            files = files,
            password = password,  // ✅ 使用从 Service 获取的 Wi-Fi 密码
            ssidHint = ssidHint,
            outputDir = outputDir ?: defaultOutputDirectory(sn),
            skipHotspotPreparation = skipHotspotPreparation,  // ✅ 外部控制热点准备
            skipSocketConnection = channelOpen  // ✅ 通道已打开时跳过
        )
        logI("RecorderService: startWifiSync - starting coordinator with request: files=${request.files.size}, skipSocketConnection=${request.skipSocketConnection}")
        coordinator.start(request)
        logI("RecorderService: startWifiSync - coordinator started, returning states flow")
        // The same flow object is kept in the stored context, so wifiSyncStates(sn) returns it too
        // while the sync is registered.
        return syncContext.states
    }

    /**
     * Does nothing when no sync is registered for the serial; the reason string is passed through
     * to the coordinator.
     */
    fun cancelWifiSync(serialNumber: String, reason: String = "cancelled") {
        wifiSyncs.remove(serialNumber)?.let {
            it.coordinator.cancel(reason)
            it.monitorJob.cancel()
        }
    }

    fun wifiSyncStates(serialNumber: String): SharedFlow<WifiSyncState>? =
        wifiSyncs[serialNumber]?.states

    /**
     * Returns false for a missing or not-ready session; true only means the command was handed to
     * the scheduler, not that it ran or succeeded.
     */
    fun submitCommand(serialNumber: String, command: DeviceCommand): Boolean {
        val session = sessions[serialNumber] ?: run {
            logD("submitCommand: session is null for sn: $serialNumber" )
            return false
        }
        if(!session.isReady) {
            logD("submitCommand: session:$serialNumber is not ready!")
            return false
        }
        logD("RecorderService: submitCommand: $command sn:$serialNumber")
        // The first command for a device creates its scheduler and two forwarding coroutines, and
        // later commands reuse them until cancelCommands or release removes them.
        val context = commandSchedulers.getOrPut(serialNumber) {
            createCommandScheduler(session)
        }
        context.scheduler.submit(command)
        return true
    }

    /**
     * Does nothing when no scheduler exists; the next submitCommand for the serial creates a new
     * one.
     */
    fun cancelCommands(serialNumber: String) {
        commandSchedulers.remove(serialNumber)?.let { context ->
            context.scheduler.cancelAll()
            context.scheduler.shutdown()
            context.resultJob.cancel()
            context.eventJob.cancel()
        }
    }

    /**
     * Results from every device arrive on this one read-only flow, so subscribers that care about
     * one device must filter by it.
     */
    fun commandResults(): SharedFlow<DeviceCommandResult> = commandResultsFlow.asSharedFlow()

    /**
     * Starts two collectors in commandScope: one forwards the scheduler's own results, and the
     * other forwards results that the session matches against incoming device events. Both feed
     * commandResultsFlow.
     */
    private fun createCommandScheduler(session: DeviceSession): CommandSchedulerContext {
        val scheduler = DeviceCommandScheduler(session, commandScope)
        val resultJob = commandScope.launch {
            scheduler.results.collect { result ->
                logD("RecordService: on collect scheduler.results: $result")
                try {
                    // May suspend while the buffer is full; an exception here is logged, and
                    // collection carries on with the next result.
                    commandResultsFlow.emit(result)
                    logD("RecordService: successfully emitted scheduler result")
                } catch (e: Exception) {
                    logE("RecordService: failed to emit scheduler result: ${e.message}")
                }
            }
        }
        val eventJob = commandScope.launch {
            session.events.collect { event ->
                val results = session.matchAndPollCommand(event)
                logD("RecordService: on collect event: $event, matches: ${results.size}")
                results.forEach { result ->
                    try {
                        commandResultsFlow.emit(result)
                        logD("RecordService: successfully emitted event match result")
                    } catch (e: Exception) {
                        logE("RecordService: failed to emit event match result: ${e.message}")
                    }
                }
            }
        }
        return CommandSchedulerContext(scheduler, resultJob, eventJob)
    }

    /**
     * Example: sn "A1" gives filesDir/wifi_sync/A1, with parent folders created on the first call.
     */
    private fun defaultOutputDirectory(sn: String): File {
        val dir = File(appContext.filesDir, "wifi_sync/$sn")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    // ==========================================
    // Wi-Fi 通道级管理（用于浅断开优化）
    // ==========================================

    /**
     * 建立 Wi-Fi 命令通道和文件同步通道连接（不开始传输）。
     *
     * 在 Wi-Fi 连接成功后调用，以便后续传输可以立即开始。
     * 连接建立后，可调用 [requestFileViaChannel] 发起文件传输。
     *
     * @param sn 设备 SN
     * @return 是否成功建立连接
     */
    suspend fun connectWifiChannel(sn: String): Boolean {
        // Returns false when no session exists; otherwise it replaces any stored channel for the
        // serial and returns true only after both sockets have opened.
        logI("RecorderService: connectWifiChannel called sn=$sn")

        val session = sessions[sn] ?: run {
            logI("RecorderService: connectWifiChannel - session not found for sn=$sn")
            return false
        }

        // 关闭已有的连接
        wifiChannels.remove(sn)?.let { context ->
            logI("RecorderService: connectWifiChannel - closing existing channel for sn=$sn")
            // The previous channel is closed and released before the new sockets are opened, so
            // the two never run at the same time for one device.
            context.commandChannel.close()
            context.fileSyncManager.release()
        }

        // 创建新的连接
        val commandChannel = DeviceCommandChannel(
            host = AiRecorderWifiProtocol.HOST,
            port = AiRecorderWifiProtocol.CONTROL_PORT,
            scope = wifiScope
        )
        val fileSyncManager = WifiFileSyncManager(
            context = appContext,
            commandChannel = commandChannel,
            scope = wifiScope
        )

        // Steps run in order: a 1000 ms wait for the hotspot, the data socket, a 50 ms gap, then
        // the command channel with a 60 000 ms timeout. An exception at any step, including
        // cancellation during a delay, closes both objects and returns false without storing
        // anything.
        return try {
            // 等待 Wi-Fi 热点连接稳定
            logI("RecorderService: connectWifiChannel - waiting 1000ms for hotspot connection to stabilize...")
            delay(1000L)
            
            // ========== 步骤1：先打开 3005 Data Socket ==========
            logI("RecorderService: connectWifiChannel - opening data socket (3005)...")
            fileSyncManager.openDataSocket()
            logI("RecorderService: connectWifiChannel - data socket (3005) opened")
            
            logI("RecorderService: connectWifiChannel - waiting 50ms before opening command channel...")
            delay(50L)
            
            // ========== 步骤2：打开 3006 命令通道 ==========
            logI("RecorderService: connectWifiChannel - opening command channel (3006)...")
            commandChannel.open(timeoutMs = 60_000)
            logI("RecorderService: connectWifiChannel - command channel (3006) opened")
            
            // 注意：0A 01（准备传输）由 downloadFile 流程发送
            logI("RecorderService: connectWifiChannel - channel ready, 0A 01 will be sent later in downloadFile flow")
            val channelContext = WifiChannelContext(
                commandChannel = commandChannel,
                fileSyncManager = fileSyncManager,
                isConnected = true
            )
            // Stored only after both sockets are open, so any stored context always refers to
            // opened sockets.
            wifiChannels[sn] = channelContext
            logI("RecorderService: connectWifiChannel - success for sn=$sn")
            true
        } catch (e: Exception) {
            logI("RecorderService: connectWifiChannel - failed: ${e.message}")
            commandChannel.close()
            fileSyncManager.release()
            false
        }
    }

    /**
     * 断开 Wi-Fi 通道连接。
     *
     * @param sn 设备 SN
     */
    fun disconnectWifiChannel(sn: String) {
        logI("RecorderService: disconnectWifiChannel called sn=$sn")
        // close runs later in wifiScope while release runs immediately on the caller's thread, so
        // release does not wait for the command channel to finish closing.
        wifiChannels.remove(sn)?.let { context ->
            wifiScope.launch {
                context.commandChannel.close()
            }
            context.fileSyncManager.release()
            logI("RecorderService: disconnectWifiChannel - channel closed for sn=$sn")
        }
    }

    /**
     * 检查 Wi-Fi 通道是否已连接。
     *
     * @param sn 设备 SN
     * @return 是否已连接
     */
    fun isWifiChannelConnected(sn: String): Boolean {
        // False both for an unknown serial and for a stored context flagged as not connected.
        return wifiChannels[sn]?.isConnected == true
    }

    /**
     * 获取 Wi-Fi 通道上下文（内部使用）。
     *
     * @param sn 设备 SN
     * @return Wi-Fi 通道上下文，不存在返回 null
     */
    internal fun getWifiChannel(sn: String): WifiChannelContext? = wifiChannels[sn]

    /**
     * 通过已建立的 Wi-Fi 通道发起文件传输请求。
     *
     * 调用此方法前，需先调用 [connectWifiChannel] 建立连接。
     * 已有同步时复用其 WifiSyncCoordinator，否则新建一个。
     *
     * @param sn 设备 SN
     * @param fileName 文件名（包含扩展名）
     * @param fileSize 文件总大小（字节）
     * @param curLength 续传时的偏移量（字节），0 表示完整传输
     * @param outputDir 输出目录
     * @return Flow<WifiSyncState> 用于接收同步状态，如果通道不可用则返回 null
     */
    suspend fun requestFileViaChannel(
        sn: String,
        fileName: String,
        fileSize: Long,
        curLength: Long,
        outputDir: File
    ): SharedFlow<WifiSyncState>? {
        // Returns null unless a connected channel and a session both exist. The file is described
        // only by name and size, with a duration of 0, and curLength is the resume offset: for
        // example, fileSize 1_000_000 with curLength 400_000 asks for the remaining 600_000 bytes.
        logI("RecorderService: requestFileViaChannel called sn=$sn, fileName=$fileName, fileSize=$fileSize, curLength=$curLength")
        val channelContext = wifiChannels[sn]?.takeIf { it.isConnected } ?: run {
            logI("RecorderService: requestFileViaChannel - no channel or not connected for sn=$sn")
            return null
        }

        val session = sessions[sn] ?: run {
            logI("RecorderService: requestFileViaChannel - session not found for sn=$sn")
            return null
        }

        // 1. 构建 FileInfo
        val targetFile = FileInfo(
            deviceSN = sn,
            fileSize = fileSize,
            fileName = fileName,
            durationSeconds = 0L
        )
        // 2. 创建 SyncTask（第一个参数是 FileInfo 对象）并设置 curLength（用于续传）
        val syncTask = SyncTask(targetFile, isComplete = false).apply {
            this.curLength = curLength
        }

        // 3. 创建或复用 coordinator
        val context = wifiSyncs[sn]
        // Reuses whatever coordinator is registered for the serial, including one started by
        // startWifiSync with its own components, and then calls start on it again with the new
        // request.
        val coordinator = if (context != null) {
            logI("RecorderService: requestFileViaChannel - reusing existing coordinator")
            context.coordinator
        } else {
            logI("RecorderService: requestFileViaChannel - creating new coordinator")
            val wifiManager = WifiTransportManager(appContext, wifiScope)
            // A new coordinator is wired to the stored channel's command channel and file sync
            // manager, so no new sockets are opened.
            val coord = WifiSyncCoordinator(
                session = session,
                transportManager = wifiManager,
                commandChannel = channelContext.commandChannel,
                fileSyncManager = channelContext.fileSyncManager,
                scope = wifiScope
            )
            // 监听状态变化
            val monitorJob = wifiScope.launch {
                coord.states.collect { state ->
                    logI("RecorderService: requestFileViaChannel - state: $state")
                    when (state) {
                        is WifiSyncState.Completed,
                        is WifiSyncState.Failed,
                        is WifiSyncState.Cancelled -> {
                            wifiSyncs.remove(sn)
                            cancel()
                        }
                        else -> Unit
                    }
                }
            }
            wifiSyncs[sn] = WifiSyncContext(coord, coord.states, monitorJob)
            coord
        }

        // 4. 构建同步请求（使用 SyncTask 列表）
        val password = session.wifiPswd
        val listOf = listOf(
            syncTask
        )
        // Always sends a single task, with skipHotspotPreparation and skipSocketConnection both true,
        // because the sockets were opened by connectWifiChannel.
        val request = WifiSyncRequest(
            files = listOf,
            password = password,  // ✅ 使用从 Service 获取的 Wi-Fi 密码
            ssidHint = null,
            outputDir = outputDir,
            skipHotspotPreparation = true,
            skipSocketConnection = true  // 复用已建立的连接
        )

        logI("RecorderService: requestFileViaChannel - starting coordinator")
        coordinator.start(request)
        // Returns the coordinator's flow directly; when a coordinator was reused, this is the same
        // flow that earlier callers are already collecting.
        return coordinator.states
    }
}
