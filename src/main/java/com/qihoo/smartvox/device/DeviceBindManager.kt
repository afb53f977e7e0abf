/*
 * Connects to, binds and unbinds a recorder device and publishes connection and bind progress
 * through two LiveData values for the UI. connectDevice either starts a 20-second BLE scan and
 * waits for the target serial to get a session, or uses an existing session directly. It then
 * observes that session's connection state, and each change passes through
 * handleConnectionStateChange. Reaching READY syncs the clock and either sends the bind command
 * (when bind set callbacks) or closes the WiFi hotspot. Reaching DISCONNECTED resets state and may
 * schedule up to three automatic reconnects. The mutable fields are shared singleton state, and
 * most work runs on a main-dispatcher scope.
 */
package com.qihoo.smartvox.device

import androidx.lifecycle.MutableLiveData
import com.qihoo.smartvox.device.util.logD
import com.qihoo.smartvox.device.util.logE
import com.qihoo.smartvox.device.util.logI
import com.zalneto.qhsdr.airecorderk.CommandUtils
import com.zalneto.qhsdr.airecorderk.service.device.ConnectionState
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandResult
import com.zalneto.qhsdr.airecorderk.service.device.DeviceEvent
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.airecorderk.service.record.RecorderService
import com.zalneto.qhsdr.airecorderk.service.scan.DeviceScanRequest
import com.zalneto.qhsdr.airecorderk.service.scan.RecorderScanSession
import com.zalneto.qhsdr.airecorderk.service.scan.ScanDevice
import com.zalneto.qhsdr.airecorderk.service.scan.ScanJob
import com.zalneto.qhsdr.airecorderk.service.scan.ScanMedium
import com.zalneto.qhsdr.airecorderk.service.scan.ScanStatus
import com.zalneto.qhsdr.airecorderk.service.scan.ScanUiState
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.device.RecordManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 设备绑定管理器（单例）
 *
 * 负责：
 * - 扫描、连接、绑定 AI 录音笔
 * - 管理设备连接状态（DeviceConnectionState）
 * - 管理绑定状态（BindState）
 * - 提供 LiveData 供 UI 观察
 *
 * 绑定流程：
 * bind 会先连接设备（会话不存在时先扫描），设备就绪后发送绑定命令（需传入 ssn 和 token）
 */
object DeviceBindManager {

    /**
     * Written when a session reaches READY, alongside lastToken.
     */
    private var lastConnectedSn: String? = null
    /**
     * A SupervisorJob means one failing child coroutine (a scan collector, a delayed command) does
     * not cancel the others or the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 自动重连配置 */
    @Volatile
    private var autoReconnectEnabled = false
    /**
     * At most one reconnect is pending; scheduling a new one or disabling auto-reconnect cancels
     * this job.
     */
    private var autoReconnectJob: Job? = null
    /**
     * Incremented only when a scheduled reconnect actually fires, and reset to 0 on READY or when
     * the limit is hit.
     */
    private var autoReconnectAttempts = 0
    /**
     * With the limit 3 and counter starting at 0, three disconnects in a row each schedule a
     * retry; the fourth finds 3 >= 3, schedules nothing and resets the counter to 0.
     */
    private val maxAutoReconnectAttempts = 3
    /**
     * Milliseconds to wait after a disconnect before calling connectDevice again.
     */
    private val autoReconnectDelay = 2000L

    /** 连接状态 LiveData（供 UI 观察） */
    val connectionStateLiveData = MutableLiveData<DeviceConnection>(
        DeviceConnection(DeviceConnectionState.DISCONNECTED)
    )

    /** 绑定状态 LiveData（供 UI 观察） */
    val bindStateLiveData = MutableLiveData<BindState>(BindState.INITED)

    /** 当前连接的会话（对外 API 使用 DeviceSession） */
    private var connectedSession: DeviceSession? = null

    /** 会话上下文（内部使用） */
    private var sessionContext: DeviceSession? = null

    /** 绑定回调 */
    private var onBindSuccess: ((DeviceSession) -> Unit)? = null
    /**
     * Bind callbacks stay set from bind until the bind command resolves or the device disconnects;
     * a non-null onBindSuccess is what marks the bind flow.
     */
    private var onBindError: ((Int, String) -> Unit)? = null

    /** 连接回调 */
    private var onConnectedSuccess: ((DeviceSession) -> Unit)? = null
    /**
     * Plain-connect callbacks, invoked on READY outside the bind flow or dropped on disconnect.
     */
    private var onConnectError: ((Int, String) -> Unit)? = null

    /** 扫描相关 */
    private var scanSession: RecorderScanSession? = null
    /**
     * Collects the active scan session's state; it is cancelled before a new scan starts so two
     * collectors never feed listeners at once.
     */
    private var scanStateJob: Job? = null

    /** 事件监听相关 */
    private var listenerJob: Job? = null

    /** 设备连接状态监听 Job */
    private val sessionConnectionStateJobs = mutableMapOf<String, Job>()

    /** 连接/绑定流程相关 */
    private var lastToken: String = ""

    /** 是否正在绑定流程中（回调是否存在） */
    private val isInBindProcess: Boolean
        get() = onBindSuccess != null

    /** 标记：是否已触发连接操作（防止 onDeviceFound 多次回调导致重复 connect） */
    @Volatile
    private var hasTriggeredConnect = false

    /** 已上报的设备列表（防止重复上报，使用 serialNumber 作为唯一标识） */
    private val reportedDevices = mutableSetOf<String>()



    // =============================================================================
    // 初始化
    // =============================================================================

    fun init() {
        // 不需要额外初始化
    }



    // =============================================================================
    // 设备扫描
    // =============================================================================

    /**
     * 扫描附近的设备
     *
     * @param listener 扫描回调
     * @param timeout 超时时间（毫秒），默认 5000ms
     * @return ScanJob 扫描任务
     */
    fun scanDevice(listener: OnDeviceScanListener, timeout: Long = 5000L): ScanJob {
        // Only one scan runs at a time, so any earlier scan is stopped before the new one is
        // opened.
        scanSession?.stop("restart")

        // Cancel the old collector so stale states from the previous session are not applied to
        // the new listener.
        scanStateJob?.cancel()

        // Scans over BLE only, with the caller's timeout in milliseconds.
        val session = currentRecorderService().openScanSession(
            scope,
            DeviceScanRequest(setOf(ScanMedium.BLE), emptyList(), timeout, true)
        )
        // Kept so applyState can stop and drop it when the scan reaches Stopped.
        scanSession = session

        // Every state emitted by the session, including Idle, Scanning, Stopped and Error, is
        // routed to applyState with this scan's listener.
        scanStateJob = scope.launch {
            session.state.collect { state ->
                applyState(state, listener)
            }
        }

        // The scan session itself is returned as the ScanJob, so a caller can stop it.
        return session
    }

    /**
     * 应用扫描状态
     *
     * 注意：listener.onDeviceFound 在设备被发现时立即调用，
     * 已上报过的设备（按 SN）在本次扫描中不再重复上报
     */
    private fun applyState(state: ScanUiState, listener: OnDeviceScanListener) {
        // Scanning may call the listener many times with one device each, while Stopped calls it
        // once with the full list, including devices already reported.
        logD("DeviceBindManager: applyState status=${state.status}, 设备数量=${state.devices.size}")

        // reportedDevices is cleared on every state except Scanning, so de-duplication only holds
        // within one scan run.
        when (state.status) {
            // Idle clears reported serials so a fresh scan reports every device again.
            ScanStatus.Idle -> {
                reportedDevices.clear()
            }

            // Devices are ordered by signal strength, strongest first; a null rssi sorts as
            // Int.MIN_VALUE, so for rssi -40, null and -70 the order is -40, -70, null.
            ScanStatus.Scanning -> {
                val sortedDevices = state.devices.sortedByDescending { it.rssi ?: Int.MIN_VALUE }

                // 打印所有扫描到的设备（调试用）
                if (sortedDevices.isNotEmpty()) {
                    logD("DeviceBindManager: 扫描中发现 ${sortedDevices.size} 个设备:")
                    sortedDevices.forEach { device ->
                        logD("  - SN=${device.descriptor.serialNumber}, name=${device.descriptor.name}, rssi=${device.rssi}")
                    }
                }

                // ✅ 立即上报新发现的设备，不等待扫描结束
                val newDevices = sortedDevices.filter { device ->
                    !reportedDevices.contains(device.descriptor.serialNumber)
                }

                // A device is reported once per scan, keyed by serial number, even if it shows up
                // again in later Scanning updates.
                logD("DeviceBindManager: 新发现设备数=${newDevices.size}, 已报告设备数=${reportedDevices.size}")

                // ✅ 直接上报发现的设备
                newDevices.forEach { device ->
                    val sn = device.descriptor.serialNumber
                    // The serial is recorded before the listener runs, so a listener that triggers
                    // more state updates cannot cause a second report.
                    logD("DeviceBindManager: 创建会话并报告设备: $sn")
                    // A session is created for each found device so that connectDevice's later
                    // getSession(sn) lookup finds it.
                    reportedDevices.add(sn)

                    // 创建会话（连接时需要）
                    currentRecorderService().getOrCreateSession(device.descriptor)

                    // ✅ 立即上报事件
                    listener.onDeviceFound(listOf(device))
                }
            }

            // On Stopped the scan session and its collector are torn down here, so nothing more is
            // delivered to this listener.
            ScanStatus.Stopped -> {
                scanSession?.stop("stopped")
                scanSession = null
                scanStateJob?.cancel()
                scanStateJob = null

                // Cleared before the final report, so the next scan starts with an empty set.
                reportedDevices.clear()

                // The final list uses the same rssi ordering as the Scanning updates.
                val sortedDevices = state.devices.sortedByDescending { it.rssi ?: Int.MIN_VALUE }

                // 如果没有设备，回调超时
                if (sortedDevices.isEmpty()) {
                    // An empty result is reported as a timeout rather than as an empty
                    // onDeviceFound.
                    listener.onTimeout()
                    // Return here so onDeviceFound is not also called with an empty list.
                    return
                }

                // 确保所有设备的 session 都已创建
                sortedDevices.forEach { device ->
                    currentRecorderService().getOrCreateSession(device.descriptor)
                }

                // ✅ 上报全部扫描结果
                listener.onDeviceFound(sortedDevices)
            }

            // A scan error is reported through the same onTimeout path as an empty scan.
            ScanStatus.Error -> {
                // Cleared so a later scan starts with no reported serials.
                reportedDevices.clear()
                listener.onTimeout()
            }
        }
    }

    // =============================================================================
    // 设备连接
    // =============================================================================

    /**
     * 连接设备（会话不存在时先扫描）
     */
    fun connectDevice(
        sn: String,
        token: String,
        onSuccess: ((DeviceSession) -> Unit)? = null,
        onError: ((Int, String) -> Unit)? = null
    ) {
        // When no session exists yet for sn, the device is found by scanning first.
        val service = currentRecorderService()
        // A session exists once an earlier scan has created one for this serial.
        val session = service.getSession(sn)

        // 重置连接触发标志（防止新的连接请求被阻止）
        hasTriggeredConnect = false

        // 开启自动重连
        setAutoReconnect(true)

        // 无论如何都要显示"正在连接"
        postConnectionState(DeviceConnectionState.CONNECTING, sn)

        // Without a session the connect happens from the scan listener once a scan update yields a
        // session for sn; onTimeout fires only when the scan ends with no devices at all or fails.
        if (session == null) {
            // 蓝牙设备未缓存，先扫描设备
            scanDevice(object : OnDeviceScanListener {
                // Scan failed or found nothing: report DISCONNECTED, call the caller's onError and
                // post UNBIND.
                override fun onTimeout() {
                    // Cleared so a later connectDevice or scan update can trigger a connect again.
                    hasTriggeredConnect = false
                    // Undo the CONNECTING posted at the start of connectDevice.
                    postConnectionState(DeviceConnectionState.DISCONNECTED, sn)
                    // The caller's onError receives -1 and this message.
                    onError?.invoke(-1, "scan bluetooth device timed out!")
                    // Posts UNBIND on the bind LiveData.
                    bindFail()
                }

                // Called per newly found device while scanning and once more with the full list at
                // the end, so the guard below stops a second connect.
                override fun onDeviceFound(devices: List<ScanDevice>) {
                    // Logs the batch size and the serial being searched for.
                    logD("DeviceBindManager: onDeviceFound 回调, 设备数量=${devices.size}, 目标SN=$sn")
                    devices.forEach { device ->
                        logD("DeviceBindManager: 扫描到设备 SN=${device.descriptor.serialNumber}, name=${device.descriptor.name}, rssi=${device.rssi}")
                    }

                    // ✅ 防止重复触发连接
                    if (hasTriggeredConnect) {
                        // A connect has already been triggered for this request.
                        logD("DeviceBindManager: Connection already triggered, ignoring duplicate onDeviceFound")
                        // Later batches are ignored once a connect has started.
                        return
                    }

                    // 判断是否存在目标设备
                    val targetSession = service.getSession(sn)
                    // The target is identified by whether a session exists for sn, not by matching
                    // the devices in this batch.
                    logD("DeviceBindManager: 检查目标设备会话, sn=$sn, session=${if(targetSession != null) "已存在" else "不存在"}")

                    // 打印所有会话
                    val allSessions = service.currentSessions()
                    // Lists every session's serial for debugging.
                    logD("DeviceBindManager: 当前所有会话(${allSessions.size}个): ${allSessions.map { it.serialNumber }.joinToString(", ")}")

                    // The lookup below decides whether this batch contains the target.
                    if (targetSession == null) {
                        // Not found yet; wait for a later batch.
                        logD("DeviceBindManager: Target device $sn not found in this scan update, waiting...")
                        // Leave hasTriggeredConnect false so a later batch can still start the
                        // connect.
                        return // 设备未找到，暂不连接（等待下一次更新或超时）
                    }

                    // Set before connecting so concurrent or repeated callbacks return at the
                    // guard above.
                    hasTriggeredConnect = true

                    // ✅ 保存回调，等连接真正成功后再调用
                    holdConnectionCallbacks(onSuccess, onError)

                    // 监听会话
                    observeSession(targetSession, token)

                    // Logged at error level so it stands out.
                    logE("DeviceBindManager: ✅ Target device found! Calling RecorderService.connect, sn=$sn")
                    // The session found above is already observed, so the state changes caused by
                    // this connect reach handleConnectionStateChange.
                    service.connect(sn)
                }
            }, 20_000L) // 扫描20秒
            // The existing-session path below must not run after a scan has been started.
            return
        }

        // Mark the connect as triggered for the existing-session path as well.
        hasTriggeredConnect = true

        // ✅ 保存回调，等连接真正成功后再调用
        holdConnectionCallbacks(onSuccess, onError)

        // The existing session is observed before connect is called, so no state change is missed.
        observeSession(session, token)

        // 会话已就绪时，手动触发状态处理
        if (session.connectionState.value == ConnectionState.READY) {
             // READY handling is run directly here instead of waiting for the session to report a
             // change in state.
             logD("DeviceBindManager: Session is ALREADY READY, triggering state handler manually")
             // Launched on the scope, so the handler runs after connectDevice returns.
             scope.launch {
                 // Passes the token given to this call.
                 handleConnectionStateChange(ConnectionState.READY, session, token)
             }
        }

        // 会话已存在，直接连接
        logE("DeviceBindManager: Calling RecorderService.connect with existing session, sn=$sn")
        // Connect the existing session directly.
        val connectJob = service.connect(sn)
        // A null job means the service did not start a connect; the flag is cleared and UNBIND
        // posted, and the held callbacks are not invoked.
        if (connectJob == null) {
             // Cleared so a later connect request is not blocked.
             hasTriggeredConnect = false
             // Posts UNBIND on the bind LiveData.
             bindFail()
        }
    }

    /**
     * Only one pair of connect callbacks is held; a new connect request replaces the previous
     * pair.
     */
    private fun holdConnectionCallbacks(onSuccess: ((DeviceSession) -> Unit)?, onError: ((Int, String) -> Unit)?) {
        // Invoked on READY outside the bind flow.
        onConnectedSuccess = onSuccess
        // Held alongside the success callback.
        onConnectError = onError
    }

    /**
     * Called after READY invokes onConnectedSuccess, or on disconnect outside the bind flow.
     */
    private fun clearConnectionCallbacks() {
        // Cleared so a later READY does not invoke a stale callback.
        this.onConnectedSuccess = null
        // The error callback is cleared together with the success callback.
        this.onConnectError = null
    }

    /**
     * 在指定会话上下文中执行，执行完后恢复原上下文
     */
    private inline fun withSessionContext(session: DeviceSession, block: () -> Unit) {
        // Remember the previous context so it can be put back afterwards.
        val oldSession = sessionContext
        // The session is current only while block runs.
        sessionContext = session
        // The try/finally below restores the context even when block throws.
        try {
            // Runs the caller's block with this session as the context.
            block()
        } finally {
            // Restoring in finally keeps the previous context even if the handler throws, so
            // nested or failed calls do not leave a stale session.
            sessionContext = oldSession
        }
    }

    /**
     * Observers are keyed by serial number; the token captured by the first observer stays with it
     * until clearSessionObservers removes it, even if later connects pass a different token.
     */
    private fun observeSession(session: DeviceSession, token: String) {
        // 已在监听的会话不重复监听
        if (!sessionConnectionStateJobs.containsKey(session.serialNumber)) {
            // The collector runs on the main-dispatcher scope until cancelled by
            // clearSessionObservers or clearAllSessionObservers.
            val job = scope.launch {
                // Each connection-state value of the session is handled in order.
                session.connectionState.collect { state ->
                    // 设置会话上下文
                    withSessionContext(session) {
                        // The handler runs inside the session context for this session.
                        handleConnectionStateChange(state, session, token)
                    }
                }
            }
            // Registering the job here makes later calls for the same serial skip observing again.
            sessionConnectionStateJobs[session.serialNumber] = job
        }
    }

    /**
     * 绑定设备
     *
     * @param ssn 设备序列号
     * @param token 用户 token
     * @param onSuccess 绑定成功回调
     * @param onError 绑定失败回调
     * @param forceUnbind 是否强制解绑（仅记录日志）
     */
    fun bind(
        ssn: String,
        token: String,
        onSuccess: ((DeviceSession) -> Unit)? = null,
        onError: ((Int, String) -> Unit)? = null,
        forceUnbind: Boolean = false
    ) {
        // forceUnbind is only logged.
        logD("start bind... forceUnbind ${forceUnbind}")
        // Bind mode depends on this being non-null; calling bind with onSuccess null runs a plain
        // connect with no bind command.
        this.onBindSuccess = onSuccess
        // Held until the bind result or a disconnect.
        this.onBindError = onError
        // No connect callbacks are passed, so bind results arrive only through onBindSuccess and
        // onBindError.
        connectDevice(ssn, token)
    }

    /**
     * Maps each session connection state to the connection LiveData, the bind LiveData, recording
     * start and stop, and the reconnect schedule.
     */
    private fun handleConnectionStateChange(
        state: com.zalneto.qhsdr.airecorderk.service.device.ConnectionState,
        session: DeviceSession,
        token: String
    ) {
        // Serial used for logging.
        val deviceSN = session.serialNumber
        // Logs every state change with its serial.
        logD("handleConnectionStateChange -> state=$state, device=$deviceSN")

        // States not listed below are ignored.
        when (state) {
            // A disconnect ends recording, resets connection and bind state and may schedule a
            // reconnect.
            ConnectionState.DISCONNECTED -> {
                // Logs the disconnected serial.
                logD("设备已断开连接: ${session.serialNumber}")
                // Captured for the delayed reconnect coroutine below.
                val disconnectedSn = session.serialNumber // 保存SN用于重连

                // End recording for this device first.
                RecordManager.endWithDevice(session.serialNumber)
                // Connection LiveData shows DISCONNECTED for this serial.
                postConnectionState(DeviceConnectionState.DISCONNECTED, session.serialNumber)

                // 如果在绑定过程中，触发绑定错误回调
                if (isInBindProcess) {
                    // The bind flow is reported as failed with code -1.
                    onBindError?.invoke(-1, "device disco nnected!")
                    // Clearing the bind callbacks first makes isInBindProcess false, so the UNBIND
                    // below is posted even when a bind was in progress.
                    clearBindCallback()
                } else {
                    // 非绑定过程清除连接回调
                    clearConnectionCallbacks()
                }

                // isConnected and sn() now report no device.
                connectedSession = null
                // Cleared so the reconnect or a later connect can trigger again.
                hasTriggeredConnect = false // ✅ 重置触发标志，允许后续重连
                // Posted only outside the bind flow; after the clear above this is always posted.
                postConnectionStateIfNeed(BindState.UNBIND)

                // Stop all recording.
                RecordManager.stopAll()
                // After 500 ms the bind LiveData moves from UNBIND to INITED, unless a new bind
                // flow has started.
                resetBindState()

                // 🔄 自动重连逻辑
                if (autoReconnectEnabled && autoReconnectAttempts < maxAutoReconnectAttempts) {
                    // Logs the attempt number as 1-based, e.g. 1/3.
                    logD("🔄 启动自动重连: sn=$disconnectedSn, attempt=${autoReconnectAttempts + 1}/$maxAutoReconnectAttempts")

                    // Only the latest disconnect's reconnect remains scheduled.
                    autoReconnectJob?.cancel()
                    // The reconnect runs on the scope after the delay.
                    autoReconnectJob = scope.launch {
                        // Wait before reconnecting.
                        delay(autoReconnectDelay)
                        // Counted when the retry fires, so a disconnect that is followed by
                        // setAutoReconnect(false) within the delay uses no attempt.
                        autoReconnectAttempts++

                        logD("🔄 尝试自动重连: $disconnectedSn")
                        // Reuses the token saved at the last READY; connectDevice re-enables
                        // auto-reconnect and replaces any held connect callbacks with these.
                        connectDevice(
                            disconnectedSn,
                            lastToken,
                            onSuccess = {
                                logD("🔄 ✅ 自动重连成功: ${it.serialNumber}")
                                autoReconnectAttempts = 0 // 重连成功，重置计数
                            },
                            onError = { code, msg ->
                                logD("🔄 ❌ 自动重连失败: code=$code, msg=$msg")
                            }
                        )
                    }
                } else if (autoReconnectAttempts >= maxAutoReconnectAttempts) {
                    // Logs that retries have stopped.
                    logD("🔄 已达到最大重连次数，停止自动重连")
                    // Reset so the next disconnect starts a new round of three retries.
                    autoReconnectAttempts = 0 // 重置计数，保留下次使用
                }
            }

            // Mirror the session's CONNECTING state to the connection LiveData.
            ConnectionState.CONNECTING -> {
                // Logs the serial being connected.
                logD("正在连接设备: ${session.serialNumber}")
                // Posted for this serial.
                postConnectionState(DeviceConnectionState.CONNECTING, session.serialNumber)
            }

            // Link is up but not ready for commands; the bind state moves to BINDING only outside
            // the bind flow.
            ConnectionState.CONNECTED -> {
                // Logs the connected serial.
                logD("设备已连接: ${session.serialNumber}")
                // Connection LiveData shows CONNECTED.
                postConnectionState(DeviceConnectionState.CONNECTED, session.serialNumber)
                // Skipped during the bind flow, which posts its own bind states.
                postConnectionStateIfNeed(BindState.BINDING)
            }

            // READY is the point where commands can be sent and the bind or connect flow
            // completes.
            ConnectionState.READY -> {
                // Logs whether this READY belongs to a bind flow.
                logD("设备已就绪: ${session.serialNumber} 是否绑定操作：${isInBindProcess}")
                // Connection LiveData shows READY.
                postConnectionState(DeviceConnectionState.READY, session.serialNumber)

                // 保存重连信息（用于下次自动重连）
                lastToken = token
                // Saved with the token at each READY.
                lastConnectedSn = session.serialNumber

                // 重置自动重连计数（成功连接后）
                autoReconnectAttempts = 0

                // From here isConnected and sn() report this session.
                connectedSession = session
                // 延迟同步设备时间
                scope.launch {
                    // 500 ms before the clock sync.
                    delay(500)
                    // Sends the clock command after the delay.
                    syncDeviceTime(session)
                }

                // 延迟发送绑定命令（如果需要绑定）
                if (isInBindProcess) {
                    // The bind command runs later on the scope.
                    scope.launch {
                        // The 800 ms bind delay puts the bind command after the clock sync, which
                        // is sent at 500 ms.
                        delay(800)
                        // The result callback may run more than once: Submitted first, then
                        // Success or Failure.
                        submitCommand(session.serialNumber, DeviceCommand.BindDevice(true)) { result ->
                            logD("DeviceBindManager: $result")
                            when (result) {
                                is DeviceCommandResult.Failure -> {
                                    // Reported with code -1.
                                    onBindError?.invoke(-1, "设备绑定失败")
                                    // Bind callbacks are cleared so later states run the plain
                                    // connect path.
                                    clearBindCallback()
                                    // Posts UNBIND.
                                    bindFail()
                                }
                                is DeviceCommandResult.Submitted -> {
                                    // 等待响应
                                    bindStateLiveData.postValue(BindState.BINDING)
                                }
                                is DeviceCommandResult.Success -> {
                                    // 更新绑定状态
                                    onBindSuccess?.invoke(session)
                                    // Cleared after success so the callback fires only once.
                                    clearBindCallback()
                                    // Posts BOUND.
                                    updateBindState(session.serialNumber, token)
                                }
                            }
                        }
                    }
                } else {
                    // 不需要绑定，只需要连接
                    // 关闭WiFi热点
                    scope.launch {
                        // Runs on the scope after this handler returns.
                        closeWiFiHotspot(session)
                    }
                    // ✅ 连接成功，触发连接成功回调
                    onConnectedSuccess?.invoke(session)
                    // Cleared so the callback fires once.
                    clearConnectionCallbacks()
                }

                // Recording starts for this device in both the bind and connect paths.
                RecordManager.startWithDevice(session.serialNumber)
            }

            else -> {}
        }
    }

    /**
     * Sends the phone's clock to the device as whole seconds.
     */
    private fun syncDeviceTime(session: DeviceSession) {
        // Milliseconds are divided down, e.g. 12_345_678 ms becomes 12_345 s.
        val currentTime = System.currentTimeMillis() / 1000
        // The result is only logged.
        submitCommand(session.serialNumber, DeviceCommand.SyncRtc(currentTime)) {
            logD("sync device time result: $it")
        }
    }

    /**
     * Sends SetWifiEnabled(false).
     */
    private fun closeWiFiHotspot(session: DeviceSession) {
        // 关闭WiFi热点
        submitCommand(session.serialNumber, DeviceCommand.SetWifiEnabled(false)) {
            // The result is only logged.
            logD("closeWiFiHotspot result: $it")
        }
    }

    /**
     * Posts BOUND on the bind LiveData.
     */
    private fun updateBindState(ssn: String, token: String) {
        // 更新绑定状态
        bindStateLiveData.postValue(BindState.BOUND)
    }

    /**
     * Clearing onBindSuccess ends the bind flow as seen by isInBindProcess.
     */
    private fun clearBindCallback() {
        // The error callback is cleared as well.
        onBindError = null
        // This is the callback isInBindProcess checks.
        onBindSuccess = null
    }

    /**
     * postValue delivers on the main thread; when several values are posted before delivery,
     * observers see only the last one.
     */
    private fun postConnectionState(state: DeviceConnectionState, deviceSN: String) {
        // The serial is attached so observers know which device the state belongs to.
        connectionStateLiveData.postValue(DeviceConnection(state, deviceSN))
    }

    /**
     * Bind-state updates from connection changes are suppressed during the bind flow so they do
     * not overwrite the flow's own BINDING, BOUND or UNBIND values.
     */
    private fun postConnectionStateIfNeed(state: BindState) {
        // The bind flow is active while onBindSuccess is set.
        if (isInBindProcess) {
            // Skip the update during the bind flow.
            return
        }
        // Posted outside the bind flow.
        bindStateLiveData.postValue(state)
    }

    /**
     * Posts UNBIND regardless of the bind flow.
     */
    private fun bindFail() {
        // Posted from the main or any thread through postValue.
        bindStateLiveData.postValue(BindState.UNBIND)
    }

    /**
     * Moves the bind LiveData back to INITED after a 500 ms delay, so the UNBIND posted just
     * before is delivered first.
     */
    private fun resetBindState() {
        // Runs on the scope after a delay.
        scope.launch {
            // 500 ms delay before posting INITED.
            delay(500)
            // Skipped if a bind flow has started during the delay.
            postConnectionStateIfNeed(BindState.INITED)
        }
    }

    /**
     * 解除绑定
     */
    fun unbind(
        ssn: String,
        cleanType: Int = 0,
        onSuccess: (() -> Unit)? = null,
        onError: ((Int) -> Unit)? = null
    ) {
        // Logs the start of unbind.
        logD("start unbind...")
        // Turned off before the unbind command so the disconnect in finalizeUnbind does not
        // schedule a reconnect.
        setAutoReconnect(false)

        // Only a Success result continues the unbind; Submitted is ignored.
        submitCommand(ssn, DeviceCommand.BindDevice(false)) { result ->
            when (result) {
                is DeviceCommandResult.Failure -> {
                    // onError receives 0 when the failure carries no data.
                    onError?.invoke(result.data?.hashCode() ?: 0)
                }
                is DeviceCommandResult.Submitted -> {
                    // 已提交，不做处理
                }

                is DeviceCommandResult.Success -> {
                    // cleanType 1 also clears the device's user data before disconnecting; any
                    // other value disconnects at once.
                    if (cleanType == 1) {
                        // finalizeUnbind waits for the clear command's result: its disconnect
                        // would otherwise close the link before the clear is written.
                        submitCommand(ssn, DeviceCommand.ClearUdiskUserData) { clearResult ->
                             if (clearResult is DeviceCommandResult.Failure) {
                                 // A failed clear is only logged; the unbind still completes.
                                 logD("clearUdiskUserData failed: ${clearResult.reason}")
                             }
                             // Finalized on the final result of the clear, whether success or
                             // failure, never on Submitted.
                             if (clearResult !is DeviceCommandResult.Submitted) {
                                 // Completes the unbind after the clear.
                                 finalizeUnbind(onSuccess, ssn)
                             }
                        }
                    } else {
                        // No clear requested, so finalize directly.
                        finalizeUnbind(onSuccess, ssn)
                    }
                }
            }
        }
    }

    /**
     * 完成解绑流程：回调通知、断开连接、重置状态
     */
    private fun finalizeUnbind(
        onSuccess: (() -> Unit)?,
        ssn: String
    ) {
        // The caller is notified before the disconnect and the state resets below.
        onSuccess?.invoke()
        // Disconnect the device through the recorder service.
        currentRecorderService().disconnect(ssn)
        // Removing the observer lets a later connect observe this serial again with a fresh token.
        clearSessionObservers(ssn)
        // Bind LiveData shows UNBIND.
        bindFail()
        // INITED follows after 500 ms outside the bind flow.
        resetBindState()
    }
    /**
     * 通过 sn 断开连接
     */
    fun disconnect(sn: String): Boolean {
        // Nothing connected counts as success.
        if (!isConnected) {
            return true
        }
        // Only the currently connected device can be disconnected here; another serial returns
        // false without doing anything.
        if (sn != this.sn()) {
            // Logs both serials when they differ.
            logD("current connect deviceSN: ${this.sn()} is not the target deviceSN: $sn")
            return false
        }
        // The try below turns exceptions from the service into false.
        try {
            // Turned off first, as in unbind, so that a user's disconnect does not schedule a
            // reconnect.
            setAutoReconnect(false)
            // Disconnect through the recorder service.
            currentRecorderService().disconnect(sn)
            // Returns true once the disconnect call returns.
            return true
        } catch (e: Exception) {
            // Logs the exception.
            logI("DeviceBindManager: disconnect with exception: $e")
            // Returns false when the disconnect threw.
            return false
        }
    }


    /**
     * Every service call goes through here.
     */
    private fun currentRecorderService(): RecorderService {
        // The !! throws NullPointerException when the bridge has no current service.
        return RecorderServiceBridge.currentService()!!
    }

    /**
     * 清理设备连接状态观察对象
     */
    private fun clearSessionObservers(deviceSN: String) {
        // Look up the observer for this serial.
        val job = sessionConnectionStateJobs[deviceSN]
        // Stops the collector for this serial.
        job?.cancel()
        // Removing the key lets observeSession register this serial again.
        sessionConnectionStateJobs.remove(deviceSN)

        // Logs the cleared serial.
        logD("已清理设备观察Job: $deviceSN")
    }

    /**
     * 清理所有设备连接状态观察对象
     */
    private fun clearAllSessionObservers() {
        // Every observer is cancelled and the map emptied, so any later connect observes afresh.
        sessionConnectionStateJobs.values.forEach { it.cancel() }
        // Emptied after the cancels.
        sessionConnectionStateJobs.clear()

        // Logs the clearing.
        logD("已清理所有设备观察Job")
    }



    // =============================================================================
    // 获取当前状态 / Token
    // =============================================================================

    /**
     * 获取当前连接状态
     */
    val connectionState: DeviceConnection get() {
        // Falls back to DISCONNECTED if the LiveData holds null.
        return connectionStateLiveData.value ?: DeviceConnection(DeviceConnectionState.DISCONNECTED)
    }

    /**
     * 获取当前绑定状态
     */
    fun getBindState(): BindState {
        // The LiveData starts at INITED, so UNBIND is returned only if it is later set to null.
        return bindStateLiveData.value ?: BindState.UNBIND
    }



    /**
     * 是否已连接
     */
    val isConnected: Boolean
        get() = connectedSession?.isConnected == true

    /**
     * 获取当前连接设备的 SN（如果没有连接则返回 null）
     */
    fun sn(): String? = connectedSession?.serialNumber

    /**
     * 获取当前用户 Token
     *
     * 调用方传，这里不处理
     */
    fun getToken(): String {
        // Returns the empty string.
        return ""
    }



    /**
     * 释放资源
     */
    fun release() {
        // Releases the session observers and any pending bind callbacks; the scope, scan session,
        // event listener and reconnect job are left as they are.
        clearAllSessionObservers()
        // Clears the bind callbacks.
        clearBindCallback()
    }

    /**
     * 发送设备指令
     *
     * @param serialNumber 设备序列号
     * @param command 设备指令 [DeviceCommand]
     * @param onResult 结果回调
     */
    private fun submitCommand(
        serialNumber: String,
        command: DeviceCommand,
        onResult: (DeviceCommandResult) -> Unit = {}
    ) {
        // Submitted on this manager's scope against the current service; onResult defaults to a
        // no-op.
        CommandUtils.submitAndLog(scope, currentRecorderService(), serialNumber, command, onResult)
    }

    /**
     * 获取当前已连接的会话
     */
    fun connectedSession(): DeviceSession? = connectedSession

    /**
     * Only one event listener exists at a time; starting a new one cancels the previous collector.
     */
    fun startListeningToEvents(session: DeviceSession, callback: (DeviceEvent) -> Unit) {
        // Logs the serial being listened to.
        logD("DeviceBindManager: 🎧 startListeningToEvents 被调用, session=${session.serialNumber}")
        // Cancel any earlier listener first.
        listenerJob?.cancel()
        // Events are collected on the IO dispatcher, so the callback runs off the main thread.
        listenerJob = scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // Logs that collection has started.
            logD("DeviceBindManager: 🎧 开始收集事件流...")
            session.events.collect { event ->
                logD("DeviceBindManager: 🎧 收到事件: ${event.javaClass.simpleName}")
                // Disconnect events are logged with their status and fromUser values before being
                // passed on.
                if (event is DeviceEvent.Disconnected) {
                    // Logs the disconnect status and whether it came from the user.
                    logD("DeviceBindManager: 🎧 收到断连事件, status=${event.status}, fromUser=${event.fromUser}")
                }
                // Every event, including Disconnected, is passed to the callback.
                callback(event)
            }
        }
        // Logged once the collector is launched, which may be before it receives anything.
        logD("DeviceBindManager: 🎧 事件监听器已启动")
    }

    /**
     * Stop the current event listener.
     */
    fun stopListeningToEvents() {
        // Cancels the collector.
        listenerJob?.cancel()
        // Nulled so a later start does not cancel an already-finished job.
        listenerJob = null
    }


    /**
     * 设置自动重连开关
     */
    fun setAutoReconnect(enabled: Boolean) {
        // Enabling does not reset the attempt counter; only READY or reaching the limit does.
        autoReconnectEnabled = enabled
        // Disabling also drops any scheduled reconnect.
        if (!enabled) {
            // A reconnect still waiting on its delay never runs.
            autoReconnectJob?.cancel()
            // Nulled so a later disconnect schedules a new job.
            autoReconnectJob = null
        }
    }

}
