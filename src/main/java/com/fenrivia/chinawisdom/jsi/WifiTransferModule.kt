/*
 * Bridges a recorder's WiFi file transfer to React Native JavaScript. Each transfer method gets
 * the RecorderService from RecorderServiceBridge, turns its JS arguments into SyncTask entries and
 * asks the SDK for a SharedFlow of WifiSyncState. The JS promise settles as soon as the transfer
 * is started or refused. Progress, per-file results and the final outcome reach JS only as device
 * events, which collectSyncStates sends from a coroutine on an IO scope. Only one collector is
 * tracked at a time: a new transfer cancels the job in currentSyncJob before replacing it, and
 * terminal states clear that job, currentDeviceSn and currentFileName through endCollection, so
 * these fields are written both from bridge calls and from those coroutines.
 */
package com.fenrivia.chinawisdom.jsi

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zalneto.qhsdr.airecorderk.service.record.RecorderService
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiSyncState
import com.zalneto.qhsdr.device.SyncTask
import com.zalneto.qhsdr.model.response.FileInfo

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow

/**
 * React Native 模块：使用 SDK 的 WiFi 传输
 * 
 * SDK 提供的方法：
 * - RecorderService.startWifiSync(deviceSn, tasks, ssidHint, outputDir)
 * - RecorderService.connectWifiChannel(deviceSn)
 * - RecorderService.cancelWifiSync(deviceSn)
 */
class WifiTransferModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Log tag shared by every log line in the module; getName returns its own copy of the same
     * string.
     */
    private val TAG = "WifiTransferModule"
    
    /**
     * 协程作用域
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 当前同步任务
     */
    private var currentSyncJob: Job? = null

    /**
     * 当前设备 ID
     */
    private var currentDeviceSn: String? = null
    
    /**
     * 当前下载的文件名
     */
    private var currentFileName: String? = null

    /**
     * React Native registers the module under this name, so JavaScript finds it as
     * NativeModules.WifiTransferModule and every JS caller depends on it.
     */
    override fun getName(): String = "WifiTransferModule"

    /**
     * Adds nothing to the base initialisation; the scope and the state fields are already created
     * at construction.
     */
    override fun initialize() {
        super.initialize()
    }

    /**
     * 开始 WiFi 数据传输
     * 
     * @param deviceSn 设备序列号
     * @param filesArray 文件列表
     * @param ssidHint WiFi SSID（可选）
     * @param outputDir 输出目录
     */
    @ReactMethod
    fun startWifiSync(
        deviceSn: String,
        filesArray: ReadableArray,
        ssidHint: String?,
        outputDir: String,
        promise: Promise
    ) {
        // Any exception thrown while reading the JS array, creating directories or starting the
        // sync becomes a SYNC_ERROR rejection in the catch below, so every path settles the
        // promise exactly once.
        try {
            Log.i(TAG, "startWifiSync: deviceSn=$deviceSn, filesCount=${filesArray.size()}, ssidHint=$ssidHint, outputDir=$outputDir")

            // 获取 RecorderService
            val recorderService = RecorderServiceBridge.currentService()
            if (recorderService == null) {
                Log.e(TAG, "RecorderService not available")
                promise.reject("SERVICE_ERROR", "RecorderService not available")
                return
            }

            // 构建 SyncTask 列表
            val tasks = mutableListOf<SyncTask>()
            // Each JS entry becomes one SyncTask; entries that are not maps or have no fileName
            // are skipped silently instead of failing the call.
            for (i in 0 until filesArray.size()) {
                val fileObj = filesArray.getMap(i) ?: continue
                val fileName = fileObj.getString("fileName") ?: continue
                // JS numbers arrive as doubles and toLong truncates them, so 1048576.7 becomes
                // 1048576. Unlike duration and curLength, fileSize is read without a hasKey check,
                // so an entry without it makes the read fail and the whole call rejects through
                // the catch.
                val fileSize = fileObj.getDouble("fileSize").toLong()
                // Missing duration or curLength default to 0, which gives a duration of 0 and a
                // resume offset of 0 bytes.
                val duration = if (fileObj.hasKey("duration")) fileObj.getDouble("duration").toLong() else 0L
                val curLength = if (fileObj.hasKey("curLength")) fileObj.getDouble("curLength").toLong() else 0L

                val fileInfo = FileInfo(
                    deviceSN = deviceSn,
                    fileSize = fileSize,
                    fileName = fileName,
                    durationSeconds = duration
                )

                // 创建 SyncTask
                val syncTask = SyncTask(
                    fileInfo = fileInfo,
                )
                // 设置已下载的字节数（用于断点续传）
                syncTask.curLength = curLength
                tasks.add(syncTask)
                
                Log.i(TAG, "  File: $fileName, size=$fileSize, duration=$duration, curLength=$curLength")
            }

            // This holds both for an empty array and for one where every entry was skipped above.
            if (tasks.isEmpty()) {
                Log.e(TAG, "No valid files to sync")
                promise.reject("INVALID_FILES", "No valid files to sync")
                return
            }

            // 创建输出目录
            val outputDirectory = File(outputDir)
            // The result of mkdirs is not checked; the directory is passed to the SDK whether or
            // not it could be created.
            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs()
            }

            // 启动 WiFi 传输
            val statesFlow = recorderService.startWifiSync(
                sn = deviceSn,
                files = tasks,
                ssidHint = ssidHint,
                outputDir = outputDirectory
            )

            // A null flow leaves every field untouched, so a sync that was already running keeps
            // its collector and device reference.
            if (statesFlow == null) {
                Log.e(TAG, "Failed to start WiFi sync - session not ready or no files")
                promise.reject("SYNC_START_ERROR", "Failed to start WiFi sync")
                return
            }

            // State is replaced only after the SDK has accepted the new sync. currentFileName is
            // not set here and keeps whatever an earlier requestFileViaChannel stored.
            currentDeviceSn = deviceSn
            
            // 取消之前的任务
            currentSyncJob?.cancel()
            
            // 在后台收集状态并转发事件
            currentSyncJob = scope.launch {
                // No expectedFileName is passed, so progress, completion and failure events for
                // every file in the batch are forwarded.
                collectSyncStates(statesFlow, outputDirectory)
            }

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "WiFi sync started")
            }
            // Resolving only confirms the start; the outcome arrives later as WifiTransferSuccess,
            // WifiTransferError, WifiSyncCompleted, WifiSyncFailed or WifiSyncCancelled events.
            promise.resolve(result)

        } catch (e: Exception) {
            Log.e(TAG, "startWifiSync error: ${e.message}", e)
            promise.reject("SYNC_ERROR", e.message, e)
        }
    }

    /**
     * 下载文件
     * 
     * 此方法调用 SDK 的 startWifiSync() 下载单个文件
     * 
     * @param deviceSn 设备序列号
     * @param fileName 文件名
     * @param localPath 本地保存路径（包括文件名）
     * @param fileSize 文件总大小（字节）
     * @param curLength 已下载的字节数（用于断点续传）
     */
    @ReactMethod
    fun downloadFile(
        deviceSn: String,
        fileName: String,
        localPath: String,
        fileSize: Double,
        curLength: Double,
        promise: Promise
    ) {
        try {
            Log.i(TAG, "========== downloadFile START ==========")
            Log.i(TAG, "downloadFile: deviceSn=$deviceSn, fileName=$fileName, localPath=$localPath, fileSize=$fileSize, curLength=$curLength")
            
            // 获取 RecorderService
            val recorderService = RecorderServiceBridge.currentService()
            if (recorderService == null) {
                Log.e(TAG, "RecorderService not available - RecorderServiceBridge.currentService() returned null")
                promise.reject("SERVICE_ERROR", "RecorderService not available")
                return
            }
            Log.i(TAG, "downloadFile: RecorderService available")

            // 构建 FileInfo
            val fileInfo = FileInfo(
                deviceSN = deviceSn,
                fileSize = fileSize.toLong(),
                fileName = fileName,
                durationSeconds = 0L
            )
            
            // 构建 SyncTask
            val syncTask = SyncTask(
                fileInfo = fileInfo,
            ).apply {
                // curLength is the count of bytes already held, for example 2000000 of a
                // 5000000-byte file, and is truncated from the JS double in the same way as
                // fileSize.
                this.curLength = curLength.toLong()
            }

            // The single file goes through the same startWifiSync entry point as a batch, as a
            // one-element list.
            val tasks = listOf(syncTask)
            
            Log.i(TAG, "downloadFile: SyncTask created - fileName=${fileInfo.fileName}, fileSize=${fileInfo.fileSize}, curLength=${syncTask.curLength}")

            // 输出目录（localPath 的父目录）
            val outputDir = File(localPath).parentFile ?: File(reactContext.cacheDir, "sync_files")
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }
            
            Log.i(TAG, "downloadFile: outputDir=${outputDir.absolutePath}")

            // 调用 SDK 的 WiFi 下载方法
            Log.i(TAG, "downloadFile: calling service.startWifiSync...")
            val statesFlow = recorderService.startWifiSync(
                sn = deviceSn,
                files = tasks,
                ssidHint = null,
                outputDir = outputDir
            )

            // As in startWifiSync, a refused start rejects without touching any state.
            if (statesFlow == null) {
                Log.e(TAG, "downloadFile: startWifiSync returned null - session not ready or invalid")
                promise.reject("SYNC_START_ERROR", "Failed to start WiFi sync")
                return
            }
            
            Log.i(TAG, "downloadFile: startWifiSync returned statesFlow, sync started")

            // The previous collector is cancelled only after the new flow exists. Only the local
            // job is cancelled; no cancelWifiSync call is made for the earlier device.
            currentDeviceSn = deviceSn
            
            // 取消之前的任务
            currentSyncJob?.cancel()
            
            // 传入当前文件名，用于过滤事件
            currentSyncJob = scope.launch {
                Log.i(TAG, "downloadFile: starting to collect sync states...")
                // States for other files in the same flow are dropped by this filter, so JS only
                // hears about fileName.
                collectSyncStates(statesFlow, outputDir, expectedFileName = fileName)
            }

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "Download started, wait for events")
            }
            promise.resolve(result)
            Log.i(TAG, "========== downloadFile END (success) ==========")

        } catch (e: Exception) {
            Log.e(TAG, "downloadFile error: ${e.message}", e)
            promise.reject("DOWNLOAD_ERROR", e.message, e)
        }
    }

    /**
     * 取消 WiFi 同步
     */
    @ReactMethod
    fun cancelSync(promise: Promise) {
        try {
            Log.i(TAG, "cancelSync")
            // The local collector is cancelled before the SDK is asked to stop, so any state the
            // flow emits after this point, including a Cancelled one, is not forwarded to JS.
            currentSyncJob?.cancel()
            currentSyncJob = null
            // If no device is recorded, because no sync was started or a terminal state already
            // cleared it, the SDK is not called; a missing service is skipped the same way.
            currentDeviceSn?.let { deviceSn ->
                RecorderServiceBridge.currentService()?.cancelWifiSync(deviceSn)
            }
            currentDeviceSn = null
            currentFileName = null  // 清除当前文件名
            
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "cancelSync error: ${e.message}", e)
            promise.reject("CANCEL_ERROR", e.message, e)
        }
    }

    /**
     * 启动 WiFi 连接（兼容方法）
     * 连接由 SDK 内部处理，此处仅返回成功响应
     */
    @ReactMethod
    fun startConnection(promise: Promise) {
        // Does no work and changes no state; channel connections are made by connectChannel.
        Log.i(TAG, "startConnection - now handled by SDK internally")
        val result = Arguments.createMap().apply {
            putBoolean("success", true)
            putString("message", "Connection handled by SDK")
        }
        promise.resolve(result)
    }

    /**
     * 断开连接
     */
    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            Log.i(TAG, "disconnect")
            // The same promise is passed to cancelSync, which settles it with its own success map
            // or a CANCEL_ERROR rejection.
            cancelSync(promise)
        } catch (e: Exception) {
            Log.e(TAG, "disconnect error: ${e.message}", e)
            promise.reject("DISCONNECT_ERROR", e.message, e)
        }
    }

    /**
     * 是否已连接
     */
    @ReactMethod
    fun isConnected(promise: Promise) {
        val result = Arguments.createMap().apply {
            // Reports whether a collector coroutine is running, not whether a WiFi link exists. It
            // becomes false after cancelSync, release or a terminal state.
            putBoolean("isConnected", currentSyncJob?.isActive == true)
        }
        promise.resolve(result)
    }

    /**
     * 是否正在传输
     */
    @ReactMethod
    fun isTransferring(promise: Promise) {
        val result = Arguments.createMap().apply {
            // Uses the same test as isConnected, so both methods give the same answer at the same
            // moment.
            putBoolean("isTransferring", currentSyncJob?.isActive == true)
        }
        promise.resolve(result)
    }

    /**
     * 释放资源
     */
    @ReactMethod
    fun release(promise: Promise) {
        try {
            // Unlike cancelSync, this never calls cancelWifiSync, so only the local collector
            // stops. The scope itself is not cancelled and stays usable for later calls.
            currentSyncJob?.cancel()
            currentSyncJob = null
            currentDeviceSn = null
            currentFileName = null  // 清除当前文件名
            
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("RELEASE_ERROR", e.message, e)
        }
    }

    /**
     * 收集 WiFi 同步状态并转发到 JS
     * 
     * @param statesFlow SDK 返回的状态流
     * @param expectedFileName 当前期望的文件名（用于过滤进度事件）
     */
    private suspend fun collectSyncStates(statesFlow: SharedFlow<WifiSyncState>, outputDir: File, expectedFileName: String? = null) {
        // Collecting a SharedFlow never returns on its own, so this coroutine keeps running until
        // its job is cancelled. The terminal branches below send their event, clear the module
        // state and cancel this job to stop the collection.
        statesFlow.collect { state ->
            Log.i(TAG, "WiFi sync state: $state")
            
            // Each state becomes one JS event. Several states share an event name: WifiSyncStatus
            // carries preparing and hotspot_ready, and WifiConnectionChanged carries connecting
            // and connected, told apart by the status field.
            when (state) {
                is WifiSyncState.Preparing -> {
                    val event = Arguments.createMap().apply {
                        putString("status", "preparing")
                        // A null hint is sent as an empty string so the JS side always receives a
                        // string.
                        putString("ssidHint", state.ssidHint ?: "")
                    }
                    sendEvent("WifiSyncStatus", event)
                }
                is WifiSyncState.HotspotReady -> {
                    val event = Arguments.createMap().apply {
                        putString("status", "hotspot_ready")
                        putString("ssid", state.ssid)
                    }
                    sendEvent("WifiSyncStatus", event)
                }
                is WifiSyncState.HotspotConnecting -> {
                    val event = Arguments.createMap().apply {
                        putString("status", "connecting")
                        putString("ssid", state.ssid)
                    }
                    sendEvent("WifiConnectionChanged", event)
                }
                is WifiSyncState.HotspotConnected -> {
                    val event = Arguments.createMap().apply {
                        putString("status", "connected")
                        putString("ssid", state.ssid)
                    }
                    sendEvent("WifiConnectionChanged", event)
                }
                is WifiSyncState.Downloading -> {
                    // 获取状态事件中的文件名
                    val eventFileName = state.task.fileInfo.fileName ?: ""
                    
                    // 检查是否是当前在下载的文件
                    if (expectedFileName != null && eventFileName != expectedFileName) {
                        // When a filter is set, states for other files in the flow are logged and
                        // skipped.
                        Log.d(TAG, "Ignoring progress event for different file: $eventFileName (expected: $expectedFileName)")
                        // This returns only from the current lambda call; collection goes on with
                        // the next state.
                        return@collect
                    }
                    
                    // 处理传输进度
                    val progressPercent = if (state.total > 0) (state.bytes.toDouble() / state.total * 100).let {
                        // 保留两位小数
                        java.lang.String.format(Locale.US, "%.2f", it).toDouble()
                    } else 0.0
                    
                    val event = Arguments.createMap().apply {
                        putString("fileName", eventFileName)
                        putDouble("receivedBytes", state.bytes.toDouble())
                        putDouble("totalBytes", state.total.toDouble())
                        putDouble("progress", progressPercent)
                    }
                    sendEvent("WifiTransferProgress", event)
                }
                is WifiSyncState.FileCompleted -> {
                    // 获取状态事件中的文件名
                    val eventFileName = state.task.fileInfo.fileName ?: ""
                    
                    // 检查是否是当前在下载的文件
                    if (expectedFileName != null && eventFileName != expectedFileName) {
                        Log.d(TAG, "Ignoring completion event for different file: $eventFileName (expected: $expectedFileName)")
                        return@collect
                    }
                    
                    // 文件下载完成
                    Log.i(TAG, "File completed: $eventFileName")
                    
                    // The reported path is built here from outputDir and the name carried in the
                    // state, not taken from the SDK.
                    val eventFilePath = File(outputDir, eventFileName).absolutePath
                    val event = Arguments.createMap().apply {
                        putString("fileName", eventFileName)
                        putString("filePath", eventFilePath)
                    }
                    sendEvent("WifiTransferSuccess", event)
                }
                is WifiSyncState.FileFailed -> {
                    // 获取状态事件中的文件名
                    val eventFileName = state.task.fileInfo.fileName ?: ""
                    
                    // 检查是否是当前在下载的文件
                    if (expectedFileName != null && eventFileName != expectedFileName) {
                        Log.d(TAG, "Ignoring failure event for different file: $eventFileName (expected: $expectedFileName)")
                        return@collect
                    }
                    
                    val event = Arguments.createMap().apply {
                        putString("fileName", eventFileName)
                        putString("error", state.reason)
                    }
                    // A single file's failure does not call endCollection, so the collector keeps
                    // waiting for later states.
                    sendEvent("WifiTransferError", event)
                }
                is WifiSyncState.Completed -> {
                    val event = Arguments.createMap().apply {
                        // fileCount is the size of the files list carried by the Completed state.
                        putInt("fileCount", state.files.size)
                    }
                    sendEvent("WifiSyncCompleted", event)
                    // After a terminal state the collector ends and, if it is still the current
                    // sync, the module drops its job and device references. A later cancelSync
                    // therefore does not call cancelWifiSync for this device.
                    endCollection()
                }
                is WifiSyncState.Failed -> {
                    val event = Arguments.createMap().apply {
                        putString("error", state.reason)
                    }
                    sendEvent("WifiSyncFailed", event)
                    // Failed ends the collector in the same way as Completed.
                    endCollection()
                }
                is WifiSyncState.Cancelled -> {
                    val event = Arguments.createMap().apply {
                        putString("reason", state.reason)
                    }
                    sendEvent("WifiSyncCancelled", event)
                    // Cancelled also ends the collector, clearing module state if this is still
                    // the current sync.
                    endCollection()
                }
                is WifiSyncState.Warning -> {
                    val event = Arguments.createMap().apply {
                        putString("message", state.message)
                    }
                    // Warnings are forwarded without ending the collection.
                    sendEvent("WifiSyncWarning", event)
                }
            }
        }
    }

    /**
     * Must be called from inside the collector coroutine, because it finds that coroutine's Job
     * through the current context.
     */
    private suspend fun endCollection() {
        val self = currentCoroutineContext()[Job]
        // Identity check: if a newer sync has already replaced currentSyncJob, this older
        // collector must not clear the newer sync's job, device and file name.
        if (currentSyncJob === self) {
            currentSyncJob = null
            currentDeviceSn = null
            currentFileName = null
        }
        // The collector cancels its own job, which stops the SharedFlow collection at the next
        // suspension point; otherwise the collection would keep waiting for states.
        self?.cancel()
    }

    /**
     * 发送事件到 JS
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        // A failed emit is logged and swallowed, so an event that cannot be delivered does not
        // abort collectSyncStates or a channel call.
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send event $eventName: ${e.message}")
        }
    }

    /**
     * 连接 WiFi 传输通道
     * 
     * @param deviceSn 设备序列号
     * @param promise 返回结果
     */
    @ReactMethod
    fun connectChannel(
        deviceSn: String,
        promise: Promise
    ) {
        Log.i(TAG, "connectChannel: deviceSn=$deviceSn")
        
        val recorderService = RecorderServiceBridge.currentService()
        
        if (recorderService == null) {
            Log.e(TAG, "connectChannel: RecorderService not available")
            promise.reject("SERVICE_ERROR", "RecorderService not available")
            return
        }
        
        // The SDK call runs on the IO scope and the promise is settled from there, so the bridge
        // method returns before the connection result is known. This path does not touch
        // currentSyncJob or currentDeviceSn.
        scope.launch {
            try {
                val connected = recorderService.connectWifiChannel(deviceSn)
                if (connected) {
                    Log.i(TAG, "connectChannel: success")
                    
                    // 向 JS 发送成功事件
                    val event = Arguments.createMap().apply {
                        putBoolean("ready", true)
                    }
                    // The event is sent as well as the promise being resolved, so listeners that
                    // did not make this call also learn that the channel is ready.
                    sendEvent("WifiChannelReady", event)
                    
                    val result = Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("message", "Channel connected")
                    }
                    promise.resolve(result)
                } else {
                    Log.e(TAG, "connectChannel: failed to connect")
                    // A false result rejects without an exception object, unlike the catch branch
                    // below.
                    promise.reject("CONNECT_ERROR", "Failed to connect WiFi channel")
                }
            } catch (e: Exception) {
                Log.e(TAG, "connectChannel: error ${e.message}", e)
                promise.reject("CONNECT_ERROR", e.message, e)
            }
        }
    }

    /**
     * 断开 WiFi 传输通道
     * 
     * @param deviceSn 设备序列号
     * @param promise 返回结果
     */
    @ReactMethod
    fun disconnectChannel(
        deviceSn: String,
        promise: Promise
    ) {
        Log.i(TAG, "disconnectChannel: deviceSn=$deviceSn")
        
        val recorderService = RecorderServiceBridge.currentService()
        
        if (recorderService == null) {
            Log.e(TAG, "disconnectChannel: RecorderService not available")
            promise.reject("SERVICE_ERROR", "RecorderService not available")
            return
        }
        
        try {
            // Runs on the calling bridge thread rather than on the scope. Any running collector
            // and its stored state are left in place.
            recorderService.disconnectWifiChannel(deviceSn)
            Log.i(TAG, "disconnectChannel: success")
            
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "Channel disconnected")
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "disconnectChannel: error ${e.message}", e)
            promise.reject("DISCONNECT_ERROR", e.message, e)
        }
    }

    /**
     * 检查 WiFi 通道是否已连接
     * 
     * @param deviceSn 设备序列号
     * @param promise 返回连接状态
     */
    @ReactMethod
    fun isChannelConnected(
        deviceSn: String,
        promise: Promise
    ) {
        val recorderService = RecorderServiceBridge.currentService()
        
        if (recorderService == null) {
            // This method resolves a bare boolean instead of a result map, and a missing service
            // is reported as not connected instead of being rejected.
            promise.resolve(false)
            return
        }
        
        val connected = recorderService.isWifiChannelConnected(deviceSn)
        promise.resolve(connected)
    }

    /**
     * 通过通道请求文件（请求设备准备文件传输）
     * 
     * @param deviceSn 设备序列号
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @param curLength 已下载字节数（断点续传）
     * @param localPath 本地保存路径
     * @param promise 返回结果
     */
    @ReactMethod
    fun requestFileViaChannel(
        deviceSn: String,
        fileName: String,
        fileSize: Double,
        curLength: Double,
        localPath: String,
        promise: Promise
    ) {
        Log.i(TAG, "requestFileViaChannel: deviceSn=$deviceSn, fileName=$fileName, fileSize=$fileSize, curLength=$curLength")
        
        val recorderService = RecorderServiceBridge.currentService()
        
        if (recorderService == null) {
            Log.e(TAG, "requestFileViaChannel: RecorderService not available")
            promise.reject("SERVICE_ERROR", "RecorderService not available")
            return
        }
        
        // The directory is chosen the same way as in downloadFile, and is created on the bridge
        // thread before the request is launched.
        val outputDir = File(localPath).parentFile ?: File(reactContext.cacheDir, "sync_files")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        
        // Unlike startWifiSync and downloadFile, the SDK request, the cancellation of the old
        // collector and the state updates all run inside this IO coroutine.
        scope.launch {
            try {
                // 调用 SDK 的通道请求方法
                val syncStatusFlow = recorderService.requestFileViaChannel(
                    sn = deviceSn,
                    fileName = fileName,
                    fileSize = fileSize.toLong(),
                    curLength = curLength.toLong(),
                    outputDir = outputDir
                )
                
                // A null flow rejects without changing state, so any earlier collector keeps
                // running.
                if (syncStatusFlow == null) {
                    Log.e(TAG, "requestFileViaChannel: no channel available or not connected")
                    promise.reject("CHANNEL_ERROR", "WiFi channel not connected. Call connectChannel first.")
                    return@launch
                }
                
                // 取消之前的任务
                Log.i(TAG, "requestFileViaChannel: cancelling old sync job (if any)")
                currentSyncJob?.cancel()
                
                // 保存设备和文件名
                currentDeviceSn = deviceSn
                // This is the only method that stores a file name; cancelSync, release and
                // endCollection clear it together with the device.
                currentFileName = fileName
                
                // 启动状态收集
                // 传入 expectedFileName 以便过滤其他文件的事件
                currentSyncJob = scope.launch {
                    // The collector is launched on the scope itself rather than as a child of the
                    // outer coroutine, so it keeps running after the request coroutine finishes by
                    // resolving the promise.
                    collectSyncStates(syncStatusFlow, outputDir, expectedFileName = fileName)
                }
                
                Log.i(TAG, "requestFileViaChannel: success, waiting for events")
                
                val result = Arguments.createMap().apply {
                    putBoolean("success", true)
                    putString("message", "File request started via channel")
                }
                promise.resolve(result)
                
            } catch (e: Exception) {
                Log.e(TAG, "requestFileViaChannel: error ${e.message}", e)
                promise.reject("REQUEST_ERROR", e.message, e)
            }
        }
    }
}
