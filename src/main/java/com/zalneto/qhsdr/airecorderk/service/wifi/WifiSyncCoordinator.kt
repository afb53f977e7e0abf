/*
 * Runs one Wi-Fi file download for a device session. It joins or reuses the device hotspot, opens
 * command and data sockets, switches the upload channel, downloads the requested files, and then
 * either tears everything down or keeps the connection. start() queues requests behind a Mutex so
 * that workflows run one after another. pendingTaskCount counts queued and running requests, which
 * decides how much cleanup each workflow does. Every state goes into an unbounded channel, and a
 * forwarding coroutine re-emits it to the states SharedFlow. cleanup runs later in its own
 * coroutine and backs off if a newer workflow has taken over.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import com.qihoo.smartvox.device.util.logI
import com.zalneto.qhsdr.airecorderk.sdk.UploadChannel
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The collaborators and the scope are shared by all workflows. Jobs launched here outlive a single
 * workflow until cleanup cancels them.
 */
class WifiSyncCoordinator(
  private val session: DeviceSession,
  private val transportManager: WifiTransportManager,
  private val commandChannel: DeviceCommandChannel,
  private val fileSyncManager: WifiFileSyncManager,
  private val scope: CoroutineScope,
) {

  private companion object {
    /**
     * Passed only to commandChannel.open as its timeout.
     */
    const val SOCKET_TIMEOUT_MS = 60_000
  }

  /**
   * Shared by reference with prepareHotspot, connectToHotspot and downloadFiles. cancel() sets it,
   * and each startWorkflow clears it. The finally block in runWorkflow reads it to avoid cleaning
   * up a second time after cancel.
   */
  private val stopSignal = AtomicBoolean(false)
  /**
   * Read by start() to detect a running workflow, and by cleanup to tell whether the workflow that
   * asked for cleanup is still the current one.
   */
  private var workflowJob: Job? = null
  private var fileJob: Job? = null
  private var transportJob: Job? = null
  private var eventJob: Job? = null
  /**
   * Unbounded, so emitState's send never waits for subscribers.
   */
  private val eventChannel = Channel<WifiSyncState>(Channel.UNLIMITED)
  /**
   * No replay, so a late subscriber misses earlier states. Up to 64 states buffer for slow
   * subscribers before the forwarder suspends. With no subscribers, emitted states are dropped.
   */
  private val _states = MutableSharedFlow<WifiSyncState>(0, 64, BufferOverflow.SUSPEND)
  val states = _states.asSharedFlow()
  
  private val progressThrottleIntervalMs = 1000L
  /**
   * Example: FileStarted at t=0 sets this. A Progress event at 400 ms is dropped, one at 1000 ms
   * is emitted, and the next passes at 2000 ms or later.
   */
  private var lastProgressEmitTime = 0L
  
  /**
   * Incremented on every start() call, including queued ones. It is decremented only when a
   * workflow coroutine ends. One running plus one queued request gives 2.
   */
  private val pendingTaskCount = AtomicInteger(0)
  /**
   * Held by a queued request while it waits. start() also reads isLocked to send later requests
   * into the queue.
   */
  private val startLock = Mutex()

  init {
    // Started at construction so states are drained even before the first start().
    eventJob = forwardStates()
  }

  /**
   * The loop runs until full cleanup cancels this job. startWorkflow relaunches it if needed.
   */
  private fun forwardStates(): Job = scope.launch(Dispatchers.Default) {
    for (state in eventChannel) {
      _states.emit(state)
    }
  }

  fun start(request: WifiSyncRequest) {
    val pendingCount = pendingTaskCount.incrementAndGet()
    logI("WifiSyncCoordinator: start() called, files=${request.files.size}, ssidHint=${request.ssidHint}, pendingCount=$pendingCount")
    
    if (workflowJob?.isActive == true || startLock.isLocked) {
      logI("WifiSyncCoordinator: workflowJob already active, waiting for it to complete...")
      // UNDISPATCHED runs the coroutine on the caller's thread up to its first suspension, so the
      // waiter takes startLock at once if it is free. A following start() then sees it locked.
      // Waiters behind the lock are served one at a time.
      scope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
        startLock.withLock {
          try {
            // Queued requests wait one at a time and with no time limit, so workflows never overlap.
            workflowJob?.join()
            logI("WifiSyncCoordinator: previous workflow completed, starting new one")
            startWorkflow(request)
          } catch (e: Exception) {
            logI("WifiSyncCoordinator: error waiting for previous workflow: ${e.message}")
            startWorkflow(request)
          }
        }
      }
    } else {
      // With nothing running or queued, the workflow is launched straight from the caller.
      startWorkflow(request)
    }
  }
  
  private fun startWorkflow(request: WifiSyncRequest) {
    // Cleared so a stop set by an earlier cancel() does not abort this workflow.
    stopSignal.set(false)
    // Full cleanup cancels the forwarder, so it is relaunched before any state is emitted.
    if (eventJob?.isActive != true) {
      eventJob = forwardStates()
    }
    logI("WifiSyncCoordinator: launching workflow coroutine...")
    workflowJob = scope.launch(Dispatchers.IO) {
      logI("WifiSyncCoordinator: workflow coroutine started")
      try {
        runWorkflow(request)
      } finally {
        // Decremented only after runWorkflow has chosen its cleanup or left early, so the workflow
        // still counts itself in remainingCount.
        pendingTaskCount.decrementAndGet()
      }
    }
  }

  /**
   * Not suspending. The Cancelled state and a full cleanup each run in their own coroutine.
   * Setting stopSignal first lets code that polls it stop, and it makes runWorkflow's finally skip
   * its own cleanup. workflowJob is set to null, so cleanup's newer-workflow check does not hold
   * it back.
   */
  fun cancel(reason: String = "cancelled") {
    stopSignal.set(true)
    workflowJob?.cancel()
    workflowJob = null
    scope.launch { emitState(WifiSyncState.Cancelled(reason)) }
    scope.launch { cleanup(false) }
  }

  private suspend fun runWorkflow(request: WifiSyncRequest) {
    logI("wifiWorkflow: start, files=${request.files.size}, skipHotspotPreparation=${request.skipHotspotPreparation}")
    // An empty request reports Completed with an empty list and returns before any socket or
    // cleanup work.
    if (request.files.isEmpty()) {
      logI("wifiWorkflow: no files -> completed")
      emitState(WifiSyncState.Completed(emptyList()))
      return
    }

    emitState(WifiSyncState.Preparing(request.ssidHint))

    // 检查是否跳过热点准备阶段（用于常驻通道模式）
    if (request.skipHotspotPreparation) {
      // No hotspot join and no transport observer. The current SSID is reported, or "unknown" when
      // none is known.
      logI("wifiWorkflow: skipHotspotPreparation=true, directly proceeding to socket connection")
      // 假设已经连接到热点，获取当前 SSID
      val currentSsid = transportManager.getCurrentConnectedSsid()
      emitState(WifiSyncState.HotspotReady(currentSsid ?: "unknown"))
    } else {
      // 1. Check if already connected to target hotspot BEFORE querying/acquiring
      val currentSsid = transportManager.getCurrentConnectedSsid()
      // With a hint, a case-insensitive SSID match or the manager's own check is enough. Without
      // one, only the three prefixes count.
      val isAlreadyConnected = if (request.ssidHint != null) {
        currentSsid?.equals(request.ssidHint, ignoreCase = true) == true || 
        transportManager.isConnectedToTargetWifi(request.ssidHint)
      } else {
        // 如果没有 ssidHint，检查是否已连接到任意 hotspot-* 格式的 WiFi（设备wifi格式）
        // 设备wifi格式：以 wisdom、RP3、ARP 开头
        currentSsid != null && (currentSsid.startsWith("wisdom", ignoreCase = true) || 
                                currentSsid.startsWith("RP3", ignoreCase = true) || 
                                currentSsid.startsWith("ARP", ignoreCase = true))
      }
      
      logI("wifiWorkflow: currentSsid=$currentSsid, ssidHint=${request.ssidHint}, alreadyConnected=$isAlreadyConnected")
      
      if (isAlreadyConnected && currentSsid != null) {
        // 已经连接到目标热点，跳过热点准备阶段，直接进入 Socket 连接阶段
        logI("wifiWorkflow: already connected to hotspot $currentSsid, skipping hotspot preparation")
        // Both states are emitted here because the transport observer is not started on this path.
        emitState(WifiSyncState.HotspotReady(currentSsid))
        emitState(WifiSyncState.HotspotConnected(currentSsid))
      } else {
        // 未连接到热点，执行热点准备流程
        logI("wifiWorkflow: preparing hotspot, ssidHint=${request.ssidHint}")
        val hotspotInfo = withContext(Dispatchers.IO) {
          // stopSignal lets cancel() interrupt hotspot preparation. A null result means failure
          // and ends the workflow without calling cleanup.
          transportManager.prepareHotspot(session, request.password, request.ssidHint, stopSignal)
        }

        if (hotspotInfo == null) {
          logI("wifiWorkflow: prepare hotspot failed")
          emitState(WifiSyncState.Failed("hotspot unavailable"))
          return
        }

        logI("wifiWorkflow: hotspot ready ssid=${hotspotInfo.ssid}")
        emitState(WifiSyncState.HotspotReady(hotspotInfo.ssid))
        // Started before connectToHotspot so its Connecting and Connected events are forwarded. A
        // Failed event emits Failed and calls cancel().
        observeTransportEvents()

        logI("wifiWorkflow: connecting to hotspot")
        val connected = transportManager.connectToHotspot(hotspotInfo, request.password, stopSignal)
      if (!connected) {
        logI("wifiWorkflow: connect hotspot failed")
        // This branch emits no state of its own and does a full cleanup.
        cleanup(false)
        return
      }

      // 3. Ensure we are locked to this network resource
      if (transportManager.getCurrentNetwork() == null) {
        // No network handle after connecting: try to acquire it again
        val targetSsid = request.ssidHint ?: transportManager.getCurrentConnectedSsid()
        if (targetSsid != null && request.skipHotspotPreparation) {
           logI("wifiWorkflow: network lock lost, re-acquiring for ssid=$targetSsid...")
           // Use a temporary WifiHotspotInfo to trigger the request
           val tempInfo = WifiTransportManager.WifiHotspotInfo(
             ssid = targetSsid,
           )
           val locked = transportManager.connectToHotspot(tempInfo, request.password, stopSignal)
           if (!locked) {
             logI("wifiWorkflow: warning - failed to re-acquire network lock")
           } else {
             logI("wifiWorkflow: network lock re-acquired")
           }
        }
      } else {
        logI("wifiWorkflow: network lock is active (netId=${transportManager.getCurrentNetwork()}), skipping re-acquire")
      }

        // 给系统网络协议栈一点时间更新路由表 (只有在真的进行了连接后才需要)
        delay(1000)
      }
    }

    // 如果设置了 skipSocketConnection，跳过所有Socket连接阶段（用于EventSocket主连接模式）
    if (!request.skipSocketConnection) {
      // 4. Open Command Channel
      try {
        // Bound to whatever network handle the manager holds at this point. On failure it emits
        // Failed and does a full cleanup.
        commandChannel.open(SOCKET_TIMEOUT_MS, transportManager.getCurrentNetwork())
        logI("wifiWorkflow: channels opened, 0A 01 will be sent after observer setup")
      } catch (cause: Throwable) {
        logI("wifiWorkflow: command channel open failed ${cause.message}")
        emitState(WifiSyncState.Failed("command channel: ${cause.message}"))
        cleanup(false)
        return
      }
    } else {
      logI("wifiWorkflow: skipSocketConnection=true, using existing channel connection")
    }

    try {
      // 复用已有连接时，先等待之前的 socket 清理稳定下来
      if (request.skipSocketConnection) {
        logI("wifiWorkflow: waiting 500ms for previous socket cleanup stabilization...")
        // Runs only when reusing an existing connection.
        delay(500)
      }
      // 使用 openDataSocket 确保 active socket 存在，即使使用了 skipSocketConnection (复用 command channel)
      logI("wifiWorkflow: ensuring data channel is open...")
      // Opened on every path, including reuse, so a data socket exists before downloading.
      fileSyncManager.openDataSocket(transportManager.getCurrentNetwork())
    } catch (cause: Throwable) {
      logI("wifiWorkflow: data channel open failed ${cause.message}")
      emitState(WifiSyncState.Failed("data channel: ${cause.message}"))
      cleanup(false)
      return
    }

    // 5. Setup event observers
    observeFileEvents()

    // 6. Prepare Output Directory
    logI("wifiWorkflow: preparing output dir ${request.outputDir}")
    // The directory is created if missing. The same File is returned whether or not it existed
    // before.
    val downloadDir = prepareOutputDirectory(request.outputDir)

    // 所有任务都有 curLength > 0 时为断点续传，此时不在这里发送 0A 01，
    // 而是在 downloadFile 中 socket 就绪后再发送
    val hasResumeTasks = request.files.isNotEmpty() && request.files.all { it.curLength > 0 }
    
    if (hasResumeTasks) {
      logI("wifiWorkflow: RESUME mode detected, 0A 01 will be sent inside downloadFile after socket is ready")
    } else {
      // 只有全新下载才发送 0A 01
      logI("wifiWorkflow: FRESH download mode, sending 0A 01 now...")
      try {
        // 若 0A 01 尚未发送，先等待通道稳定
        if (fileSyncManager.isChannelSwitchCommandSent()) {
          logI("wifiWorkflow: 0A 01 already sent, skipping delay")
        } else {
          logI("wifiWorkflow: 0A 01 not sent yet, waiting 1000ms for channel stabilization...")
          delay(1000)
        }
        // A failure here is only logged, and the download still starts.
        fileSyncManager.sendUploadChannelSwitch()
        logI("wifiWorkflow: upload channel switched to WiFi")
        
        // 等待设备切换函调发送状态
        delay(500)
      } catch (cause: Throwable) {
        logI("wifiWorkflow: upload channel switch failed ${cause.message}")
        // 即使失败也继续尝试下载，但可能会出问题
      }
    }

      try {
        // 7. Start Download
        logI("wifiWorkflow: start download ${request.files.size} files")
        
        // Completed, FileFailed and Downloading states come from the file observer, not from this
        // call.
        fileSyncManager.downloadFiles(request.files, downloadDir, stopSignal)
        logI("wifiWorkflow: download completed")
      } catch (cause: CancellationException) {
        // Rethrown so cancellation is not reported as Failed. The finally block still runs.
        throw cause
      } catch (cause: Throwable) {
        logI("wifiWorkflow: download error ${cause.message}")
        emitState(WifiSyncState.Failed(cause.message ?: "sync error"))
      } finally {
        // 8. Decide Cleanup
        val remainingCount = pendingTaskCount.get()
        
        // 还有其他待处理任务，或 skipHotspotPreparation / skipSocketConnection 为 true 时，跳过完整清理
        val finalSkipFullCleanup = remainingCount > 1 
             || request.skipHotspotPreparation 
             || request.skipSocketConnection
        
        logI("wifiWorkflow: cleanup, pending=$remainingCount, skipHotspot=${request.skipHotspotPreparation}, skipSocket=${request.skipSocketConnection}, FINAL_SKIP_FULL=$finalSkipFullCleanup")
        
        // cancel() sets stopSignal and launches its own cleanup.
        if (!stopSignal.get()) {
          cleanup(finalSkipFullCleanup)
        }
      }
  }

  private fun observeTransportEvents() {
    transportJob?.cancel()
    // Only one collector at a time. A previous one is cancelled before the new one starts.
    transportJob = scope.launch {
      transportManager.events.collect { event ->
        when (event) {
          is WifiTransportManager.WifiTransportEvent.Connecting -> emitState(WifiSyncState.HotspotConnecting(event.ssid))
          is WifiTransportManager.WifiTransportEvent.Connected -> emitState(WifiSyncState.HotspotConnected(event.ssid))
          is WifiTransportManager.WifiTransportEvent.Failed -> {
            emitState(WifiSyncState.Failed(event.reason))
            // cancel() also cancels the workflow job and starts a full cleanup.
            cancel("transport failure")
          }
        }
      }
    }
  }

  private fun observeFileEvents() {
    fileJob?.cancel()
    fileJob = scope.launch {
      fileSyncManager.events.collect { event ->
        when (event) {
          is WifiFileSyncManager.FileSyncEvent.FileStarted -> {
             // 文件开始下载时发送首次进度，即便是0
             lastProgressEmitTime = System.currentTimeMillis()
             // Reports the task's curLength, so a resumed file starts at its saved offset rather
             // than at 0. It also resets the throttle window.
             emitState(WifiSyncState.Downloading(event.task, event.task.curLength, event.expected))
          }
          is WifiFileSyncManager.FileSyncEvent.Progress -> {
            // Throttle progress events to avoid flooding SharedFlow
            val now = System.currentTimeMillis()
            // Progress events inside the window are dropped. The last bytes of a file may never be
            // shown before FileCompleted arrives.
            if (now - lastProgressEmitTime >= progressThrottleIntervalMs) {
              lastProgressEmitTime = now
              emitState(WifiSyncState.Downloading(event.task, event.bytes, event.expected))
            }
          }
          is WifiFileSyncManager.FileSyncEvent.FileCompleted ->
            emitState(WifiSyncState.FileCompleted(event.task))
          is WifiFileSyncManager.FileSyncEvent.Warning ->
            emitState(WifiSyncState.Warning(event.message))
          is WifiFileSyncManager.FileSyncEvent.Error ->
            emitState(WifiSyncState.FileFailed(event.task, event.reason))
          is WifiFileSyncManager.FileSyncEvent.WorkflowFailed ->
            emitState(WifiSyncState.Failed(event.reason))
          is WifiFileSyncManager.FileSyncEvent.Completed ->
            emitState(WifiSyncState.Completed(event.files))
        }
      }
    }
  }

  /**
   * Returns at once: the work runs in a new coroutine 600 ms later, so states already queued in
   * eventChannel can reach subscribers first. Callers continue, and the workflow coroutine
   * decrements pendingTaskCount before this body runs.
   */
  private suspend fun cleanup(skipFullCleanup: Boolean = false) {
    // Taken from the caller so the delayed body can compare it with workflowJob. When called from
    // cancel(), this is the launched coroutine's job, and workflowJob is already null.
    val owner = currentCoroutineContext()[Job]
    scope.launch {
      delay(600) // Wait slightly for final states to emit

      // A newer workflow started during the wait and now owns the jobs and channels.
      val current = workflowJob
      // Example: workflow A ends, B starts within 600 ms, and workflowJob now refers to B. A's
      // cleanup then does nothing.
      if (current != null && current !== owner && current.isActive) {
        logI("WifiSyncCoordinator: newer workflow running, cleanup skipped")
        return@launch
      }

      // 如果跳过完整清理，只取消文件监听，保持连接
      if (skipFullCleanup) {
        logI("WifiSyncCoordinator: skipping full cleanup (persistent channel)")
        fileJob?.cancel()
        fileJob = null
        workflowJob = null
        return@launch
      }

      logI("WifiSyncCoordinator: performing full cleanup (switching back to Bluetooth)")

      // Switch back to Bluetooth upload channel
      session.wifiEnabled = false
      session.uploadChannel = UploadChannel.BLUETOOTH

      // Each teardown step is wrapped so one failure does not skip the rest.
      runCatching { fileSyncManager.cancel() }
      runCatching { commandChannel.close() }

      fileJob?.cancel()
      fileJob = null
      transportJob?.cancel()
      transportJob = null
      // States emitted after this are not forwarded until startWorkflow relaunches the forwarder.
      eventJob?.cancel()
      eventJob = null

      // Released last, after sockets and observers are stopped.
      transportManager.release()
    }
  }

  private suspend fun prepareOutputDirectory(dir: File): File = withContext(Dispatchers.IO) {
    if (!dir.exists()) {
      dir.mkdirs()
    }
    dir
  }

  private suspend fun emitState(state: WifiSyncState) {
    // Returns as soon as the state is queued. Delivery happens in the forwarder coroutine.
    eventChannel.send(state)
  }
}
