/*
 * Downloads recordings from the bound recorder into app storage and tracks their progress. A
 * fetched device file list becomes SyncTask entries in syncingFileList. These are pulled one at a
 * time over Bluetooth through BleWriteFileManager, or handed as a batch to the recorder service
 * for a Wi-Fi hotspot transfer. Wi-Fi service states pass through an unbounded channel to one
 * consumer that updates tasks under the list's lock; terminal states are handled by the collector
 * that forwards them. Per-file progress reaches a single listener on the main thread, and the
 * Wi-Fi phase is kept in a volatile snapshot plus a shared flow.
 */
package com.zalneto.qhsdr.device

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.Observer
import com.qihoo.smartvox.device.DeviceBindManager
import com.qihoo.smartvox.device.SmartVox
import com.qihoo.smartvox.device.util.logD
import com.qihoo.smartvox.device.util.logE
import com.qihoo.smartvox.device.util.logI
import com.zalneto.qhsdr.airecorderk.CommandUtils
import com.zalneto.qhsdr.airecorderk.SafeStreamFileSaver
import com.zalneto.qhsdr.airecorderk.manager.BleWriteFileManager
import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderFileItem
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandResult
import com.zalneto.qhsdr.airecorderk.service.device.DeviceEvent
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiSyncState as ServiceWifiSyncState
import com.zalneto.qhsdr.device.exception.SVException
import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.model.response.SessionListResponse
import java.io.File
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A process-wide singleton, so every field below is shared by all callers. Bluetooth and Wi-Fi
 * runs are kept apart by the bluetoothSyncing flag and the Wi-Fi phase snapshot, not by a lock.
 */
object RecordFileManager {

    /**
     * Root folder for stored recordings inside the app's files directory. It is created in init,
     * and resolveDocDir may add an alias subfolder beneath it.
     */
    private val baseDocDir = File(SmartVox.appContext.filesDir, "record_files")

    /**
     * Preference file that holds the set of session ids whose Wi-Fi transfer finished.
     * updateConfirmDeletedFiles reads and rewrites it.
     */
    private val sharedPreferences: SharedPreferences =
        SmartVox.appContext.getSharedPreferences("delete_confirm", Context.MODE_PRIVATE)

    private const val PREF_KEY_CONFIRM_DELETED_FILES = "confirm_deleted_files"

    /**
     * Unbounded, so forwarding a service state never suspends the Wi-Fi collector. The one
     * consumer started by startWifiStateConsumerIfNeeded drains it in order, and states left in it
     * after a stop are handled by the next consumer.
     */
    private val wifiStateChannel: Channel<ServiceWifiSyncState> = Channel(capacity = Channel.UNLIMITED)

    private val emptyErrorHandler: (Exception) -> Unit = {}

    /**
     * Assigned the onError of the Wi-Fi sync that most recently passed its hotspot check.
     */
    @Volatile
    private var wifiStateErrorHandler: ((Exception) -> Unit)? = null

    /**
     * Wall-clock milliseconds at which the latest Wi-Fi sync passed its hotspot check and started.
     */
    private var lastWifiStartTime: Long = 0L

    /**
     * Placed in failed tasks and ERROR statuses. The Bluetooth listener writes the literal -1,
     * which is the same value.
     */
    private const val GENERIC_ERROR_CODE = -1

    /**
     * Characters besides letters and digits that let normalizeFileName keep a name unchanged. The
     * space is allowed here but is still replaced by wifiSanitizeRegex once any other odd
     * character forces sanitizing.
     */
    private const val wifiAllowedExtraChars = " ._-"

    /**
     * Matches every character outside ASCII letters, digits, dot, underscore and hyphen, including
     * spaces and non-ASCII letters.
     */
    private val wifiSanitizeRegex = Regex("[^A-Za-z0-9._-]")

    /**
     * Read once for each requestRecordFileList call and marked volatile so another thread may
     * change it for later requests. When it expires, the pages received so far are delivered as
     * the full list.
     */
    @Volatile
    var recordFileListPageTimeoutMillis: Long = 3000L

    // 对外声明支持的录音文件类型
    var fileType = ".asr"

    /**
     * Suffix of the partial file a transfer writes; cacheFileForName appends it to the chosen
     * name.
     */
    var cacheFileType = ".part"

    /**
     * Built inside the syncingFileList lock so that the UI post and the preference writes can run
     * after the lock is released. confirmIds carries the sessions to record for delete
     * confirmation.
     */
    private data class WifiProgressUpdate(
        val sessionId: Int,
        val status: SyncStatus,
        val current: Long,
        val total: Long,
        val overallCur: Long,
        val overallTotal: Long,
        val confirmIds: List<Int> = emptyList()
    )

    /**
     * Pairs a saver with a flag that records whether prepareForRemoteStart already ran, so later
     * events for the same session skip preparation.
     */
    private data class SaverEntry(
        val saver: SafeStreamFileSaver,
        val prepared: AtomicBoolean = AtomicBoolean(false)
    )

    /**
     * Open savers keyed by session id. An entry is created by the first Bluetooth progress or
     * chunk event. It is removed when that session completes, fails, or is marked done over Wi-Fi.
     */
    private val saverMap: MutableMap<Int, SaverEntry> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Queue shared by both transports. Wi-Fi handlers change tasks only inside withSyncTasks,
     * which holds this list's own monitor.
     */
    val syncingFileList = Collections.synchronizedList(mutableListOf<SyncTask>())

    /**
     * Supplies the subfolder name used by resolveDocDir; with no provider, files go straight into
     * the base folder.
     */
    @Volatile
    private var aliasProvider: AliasProvider? = null

    /**
     * Totals reported by Wi-Fi Downloading states, keyed by session id. They are used when the
     * file info has no positive size. An entry is dropped when its session completes or fails, and
     * the whole map is cleared on every start, end, cancel or stop.
     */
    private val wifiExpectedSizeOverrides = ConcurrentHashMap<Int, Long>()

    /**
     * One deferred per Bluetooth session, completed by removeJobForSession so that
     * awaitBluetoothDrainForFile can wait for that session's listener to end.
     */
    private val bleDrainSignals = java.util.concurrent.ConcurrentHashMap<Int, CompletableDeferred<Unit>>()

    /**
     * IO scope for device commands and collectors; SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main-thread scope for caller callbacks; immediate dispatch runs inline when the caller is
     * already on the main thread.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // 维护每个 sessionId 的事件监听 Job（保证同一 session 只启动一份）
    private val fileSyncJobs = ConcurrentHashMap<Int, Job>()

    /**
     * Returns the current alias folder and creates it on first use. docDir and docDirFile both go
     * through here, so every lookup re-reads the alias.
     */
    private fun ensureAliasDir(): File {
        val dir = resolveDocDir()
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * An absent or blank alias falls back to the base folder, so files saved before a provider is
     * registered stay directly in baseDocDir.
     */
    private fun resolveDocDir(): File {
        val alias = currentAlias() ?: return baseDocDir
        return File(baseDocDir, alias)
    }

    /**
     * Any exception from the provider counts as no alias instead of breaking path lookup. For
     * example, an alias of "  " also yields null.
     */
    private fun currentAlias(): String? {
        return try {
            aliasProvider?.aliasId()
                ?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Creates the base folder when the object is first used, before any alias folder is needed.
     */
    init {
        if (!baseDocDir.exists()) baseDocDir.mkdirs()
    }

    /**
     * 根据 FileInfo 获取录音文件位置
     * 允许为空文件名
     */
    fun fileWith(fileInfo: FileInfo): File? {
        // A missing name means no local path. Otherwise finalFileForName picks an existing file
        // under the exact or normalized name, or the path a new one would take.
        val name = fileInfo.fileName ?: return null
        return finalFileForName(name)
    }

    /**
     * Lets the app choose the storage subfolder. aliasId is queried on every path lookup, so
     * changing its answer moves where later files are read and written.
     */
    interface AliasProvider {
        fun aliasId(): String?
    }

    /**
     * Passing null removes the provider and sends later lookups back to the base folder.
     */
    fun registerAliasProvider(provider: AliasProvider?) {
        aliasProvider = provider
    }

    /** 获取录音文件存储路径 */
    val docDir: String
        get() = ensureAliasDir().absolutePath

    // 获取当前别名对应的目录
    fun docDirFile(): File = ensureAliasDir()

    /** 判断录音文件是否已经存在 */
    fun isFileExist(fileInfo: FileInfo): Boolean {
        // False both when the info has no file name and when the resolved file is absent; a
        // partial file does not count.
        return fileWith(fileInfo)?.exists() ?: false
    }

    fun getFilePath(info: FileInfo): String? {
        // Null when the info lacks a file name; otherwise the path may name a file that does not
        // exist yet.
        return fileWith(info)?.absolutePath
    }

    /**
     * True while either transport is active; syncAllFilesViaBluetooth refuses to start while this
     * holds.
     */
    fun isSyncing(): Boolean = isWifiSyncing() || isBluetoothSyncing()

    /**
     * 当前录音文件的已缓存长度
     * @return Long
     */
    fun getCachedFileLength(info: FileInfo): Long {
        // Size of the partial download. It is zero when the name is missing or no cache file
        // exists under either the exact or the normalized name.
        val name = info.fileName ?: return 0L
        val cache = cacheFileForName(name)
        return if (cache.exists()) cache.length() else 0L
    }

    /**
     * Receives each SyncFileStatus, always delivered on the main thread by postFileSyncState.
     */
    fun interface FileSyncListener {
        fun onFileSyncStatusChanged(status: SyncFileStatus)
    }

    /**
     * Holds one listener at a time. Registering replaces the previous one, and updates posted
     * while none is set are dropped.
     */
    private var syncFileListener: FileSyncListener? = null

    fun registerFileSyncListener(listener: FileSyncListener) {
        syncFileListener = listener
    }

    fun unregisterFileSyncListener() {
        syncFileListener = null
    }

    // ====== WiFi 同步状态 ======
    private val wifiSyncStateFlow = MutableSharedFlow<WifiSyncState>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Latest Wi-Fi phase, written before each flow emission. isWifiSyncing reads this, because the
     * flow has no replay and a new collector sees nothing until the next change.
     */
    @Volatile
    private var wifiSyncStateSnapshot: WifiSyncState = WifiSyncState.UNKNOWN

    /**
     * Gives a synchronous read of the phase. A caller collecting wifiSyncStates should read this
     * first to learn the current value.
     */
    fun currentWifiSyncState(): WifiSyncState = wifiSyncStateSnapshot

    fun wifiSyncStates(): SharedFlow<WifiSyncState> = wifiSyncStateFlow.asSharedFlow()

    // 观察者到协程任务的映射，便于增删
    private val wifiStateObserverJobs = ConcurrentHashMap<Observer<WifiSyncState>, Job>()

    /**
     * Each observer gets its own collector on the IO scope, so onChanged runs off the main thread.
     * A second registration of the same observer is ignored. Exceptions thrown by the observer are
     * swallowed so its collection keeps going. collectLatest cancels an unfinished call when a
     * newer state arrives.
     */
    fun observeWifiSyncState(observer: Observer<WifiSyncState>) {
        if (wifiStateObserverJobs.containsKey(observer)) return
        val job = scope.launch {
            wifiSyncStateFlow.collectLatest { state ->
                try {
                    observer.onChanged(state)
                } catch (_: Throwable) {
                }
            }
        }
        wifiStateObserverJobs[observer] = job
    }

    /**
     * Cancels that observer's collector; removing an unknown observer does nothing.
     */
    fun removeWifiSyncStateObserver(observer: Observer<WifiSyncState>) {
        wifiStateObserverJobs.remove(observer)?.cancel()
    }

    /**
     * The snapshot is set before the emission so a collector reacting to a state sees the same
     * value from currentWifiSyncState. tryEmit succeeds here because the single buffer slot drops
     * the oldest undelivered state instead of refusing.
     */
    private fun emitWifiSyncState(state: WifiSyncState) {
        wifiSyncStateSnapshot = state
        wifiSyncStateFlow.tryEmit(state)
    }

    /**
     * Hops to the main thread and reads the listener only when the block runs, so a listener
     * removed in between misses this update.
     */
    private fun postFileSyncState(state: SyncFileStatus) {
        logD("postFileSyncState from manager=${this} state=$state")
        uiScope.launch(Dispatchers.Main.immediate) {
            syncFileListener?.onFileSyncStatusChanged(state)
        }
    }

    // ====== 同步文件列表 ======
    private fun requestRecordFileList(
        onSuccess: (DeviceSession, SessionListResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Checks the service, the serial and the session in that order, and reports the first one
        // missing through onError without sending any command.
        val recorderService = RecorderServiceBridge.currentService()
        if (recorderService == null) {
            onError(Exception("recorder service unavailable"))
            return
        }
        val serialNumber = DeviceBindManager.sn()
        if (serialNumber == null) {
            onError(Exception("device serial number unavailable"))
            return
        }
        val deviceSession = recorderService.getSession(serialNumber)
        if (deviceSession == null) {
            onError(Exception("deviceSession is null"))
            return
        }
        // Pages arrive on a collector thread, so the list is synchronized and copied under its own
        // lock before being handed on.
        val allMemos = Collections.synchronizedList(mutableListOf<AiRecorderFileItem>())
        val pageCount = AtomicInteger(0)
        val listRequestSubscription = AtomicReference<Job?>(null)
        // Allows only one delivery. Success, timeout, failure and a submit error may race, and
        // only the first caller of finishWithResult runs its action.
        val hasDeliveredResult = AtomicBoolean(false)
        // Keeps the first failure seen, so the error reported is the earliest one.
        val terminalException = AtomicReference<Exception?>(null)
        fun cancelListRequest() {
            // getAndSet ensures the request job is cancelled at most once, even if two paths
            // finish together.
            listRequestSubscription.getAndSet(null)?.cancel()
        }
        fun finishWithResult(action: () -> Unit) {
            // Marks the result as delivered, cancels the request, and only then runs the action.
            // The hasDeliveredResult checks in the handler also drop anything that arrives
            // afterwards.
            if (hasDeliveredResult.compareAndSet(false, true)) {
                cancelListRequest()
                action()
            }
        }

        // One request, whose pages the device sends one after another. A page of exactly 10 items
        // means more may follow, and fewer than 10 ends the list; when none follows, the request's
        // timeout (recordFileListPageTimeoutMillis, restarted by each page) ends it.
        fun requestNextPage(lsize: Long) {
            // A null job is treated below as a failed submission. Otherwise the callback sees
            // Submitted, then one Success per page, and possibly a Failure.
            val job = CommandUtils.submitAndLog(
                scope,
                recorderService,
                serialNumber,
                DeviceCommand.RequestFileList(lsize)
            ) { result ->
                when (result) {
                    is DeviceCommandResult.Submitted -> {
                        logI("正在获取文件列表...")
                    }

                    is DeviceCommandResult.Failure -> {
                        // A result already went out, so a late failure, such as a timeout after
                        // the final page, is ignored.
                        if (hasDeliveredResult.get()) {
                            return@submitAndLog
                        }
                        // A timeout after full pages is the normal end, so it delivers everything
                        // collected as success. For example, three pages of 10 with nothing after
                        // yield 30 files once the timeout fires.
                        if (result.type == DeviceCommandResult.FailureType.TIMEOUT) {
                            val memos = synchronized(allMemos) { allMemos.toList() }
                            logI(
                                "获取文件列表超时，返回已获取的 ${memos.size} 个文件" +
                                        "（共收到 ${pageCount.get()} 页）"
                            )
                            finishWithResult { deliverResult(onSuccess, deviceSession, memos) }
                            return@submitAndLog
                        }
                        logE("获取文件列表失败：$result")
                        // Ensures onError always receives an Exception. An Exception cause is
                        // passed as is, no cause becomes an Exception with only the reason, and
                        // any other Throwable becomes the cause of a new Exception.
                        val failure = when (val cause = result.cause) {
                            is Exception -> cause
                            null -> Exception(result.reason)
                            else -> Exception(result.reason, cause)
                        }
                        terminalException.compareAndSet(null, failure)
                        val finalError = terminalException.get() ?: failure
                        finishWithResult { onError(finalError) }
                    }

                    is DeviceCommandResult.Success -> {
                        if (hasDeliveredResult.get()) {
                            return@submitAndLog
                        }
                        // Any Success payload other than a file-list page ends the request with an
                        // error.
                        val fileListResponse = result.data as? DeviceEvent.FileListPage
                        if (fileListResponse == null) {
                            logE("获取文件列表返回异常类型: ${result.data}")
                            finishWithResult { onError(Exception("Unexpected file list data")) }
                            return@submitAndLog
                        }
                        val page = fileListResponse.page
                        // addAll on the synchronized list runs under its lock, so a page's items
                        // are added together.
                        allMemos.addAll(page)
                        val currentPageCount = pageCount.incrementAndGet()
                        logD("获取文件列表第 $currentPageCount 页成功，本页文件数量 ${page.size}，累计 ${allMemos.size}")
                        // For example, pages of 10 and 4 items end here after the second page with
                        // 14 files. A first page with no items delivers an empty list at once.
                        if (page.size < 10) {
                            val memos = synchronized(allMemos) { allMemos.toList() }
                            logI("获取文件列表完成，共获取 ${memos.size} 个文件（共收到 $currentPageCount 页）")
                            finishWithResult { deliverResult(onSuccess, deviceSession, memos) }
                        }
                        // After a full page the next one comes for this same request: asking again
                        // would have the device send the list from its first page once more.
                    }
                }
            }
            // Without a job nothing was sent, so the caller gets an error right away and no
            // subscription is stored.
            if (job == null) {
                finishWithResult { onError(Exception("submit request file list command failed")) }
                return
            }
            // Stored so that finishWithResult can cancel the request once a result is out.
            listRequestSubscription.set(job)
        }

        // The timeout is read here, once for each list request.
        requestNextPage(recordFileListPageTimeoutMillis)
    }

    private fun deliverResult(
        onSuccess: (DeviceSession, SessionListResponse) -> Unit,
        deviceSession: DeviceSession,
        memos: List<AiRecorderFileItem>
    ) {
        // totals is the number of items actually received, not a count declared by the device.
        val deviceFileList = memos.map { FileInfo.from(it) }
        onSuccess(
            deviceSession, SessionListResponse(
                totals = memos.size,
                item = deviceFileList
            )
        )
    }

    // ====== 蓝牙同步状态 ======
    @Volatile
    private var bluetoothSyncing = false

    // ====== WiFi 同步控制 ======
    private var currentWifiNotDelete: Boolean = false

    /**
     * Sets the Bluetooth flag before the list request, so a second call made during fetching
     * returns early. A fetch failure clears the flag and forwards the error on the main thread.
     * onFetched may narrow the reported list. A file that fails later is reported only as an ERROR
     * status, and the queue moves on.
     */
    fun syncAllFilesViaBluetooth(
        onFetched: ((SessionListResponse) -> List<FileInfo>)?,
        onError: (Exception) -> Unit,
        onComplete: () -> Unit
    ) {
        logD("syncAllFiles.... isSyncing: ${isSyncing()}")
        // Either transport running makes this call a silent no-op in which no callback runs.
        if (isSyncing()) {
            logD("正在同步中，直接返回")
            return
        }
        setBluetoothSyncing(true)
        // 获取文件列表
        initSyncAllTask(onFetched, {
            finishBluetoothSyncing()
            onError(it)
        }, {
            // 使用DeviceSession异步同步文件
            logD("syncAllFiles.... syncingFileList: $syncingFileList")
            // it is the DeviceSession the list came from; downloading starts with the first
            // pending task.
            syncNextFile(it, onError, onComplete)
        })
    }

    /**
     * Rebuilds the queue from a fresh device list. Filtering and onComplete run on the main
     * thread, so onFetched and MngMemoFile.findMemoByFileName are called there.
     */
    private fun initSyncAllTask(
        onFetched: ((SessionListResponse) -> List<FileInfo>)? = null,
        onError: (Exception) -> Unit,
        onComplete: (DeviceSession) -> Unit
    ) {
        requestRecordFileList({ dSession, response ->
            syncingFileList.clear()
            // Moves to the main thread before onFetched runs and the queue is refilled.
            uiScope.launch {
                // 初始化文件列表
                val fetched = onFetched?.invoke(response) ?: response.item

                // Files whose lookup pair has true as its first value are skipped, as are files
                // reporting a size of zero or less. For example, of three items where one is
                // already stored and one reports size 0, only one SyncTask is queued.
                fetched.filterNot {
                    MngMemoFile.findMemoByFileName(it.fileName).first
                }.forEach { fileInfo ->
                    if (fileInfo.fileSize > 0) {
                        syncingFileList.add(SyncTask(fileInfo))
                    }
                }
                // Called even when nothing was queued; syncNextFile then finds no task and
                // finishes at once.
                onComplete(dSession)
            }
        }, {
            // 在主线程中更新 UI
            uiScope.launch {
                // Errors reach the caller on the main thread, just like successes.
                onError(it)
            }
        })
    }

    /**
     * Clears the Bluetooth flag and ends every per-session event listener, which also wakes any
     * awaitBluetoothDrainForFile waiters.
     */
    private fun finishBluetoothSyncing() {
        setBluetoothSyncing(false)
        removeAllBluetoothStateCollectionJobs()
    }

    /**
     * Starts the first task that is neither complete nor failed. The listener calls back here
     * after each file, so files run strictly one at a time in list order.
     */
    private fun syncNextFile(
        dSession: DeviceSession,
        onError: (Exception) -> Unit,
        onComplete: () -> Unit,
        notDelete: Boolean = false
    ) {
        // Stops the chain when Wi-Fi has taken over or Bluetooth was cancelled.
        // cancelBluetoothSync only clears the flag, so the current file runs to its end and the
        // chain stops here without calling onComplete.
        if (isWifiSyncing() || !isBluetoothSyncing()) {
            finishBluetoothSyncing()
            return
        }
        // Failed tasks are skipped rather than retried, so a failed file does not block the ones
        // after it.
        val syncingTask = syncingFileList.firstOrNull {
            !it.isComplete && !it.isError
        }
        logD("checkSyncTask .... $syncingTask")

        if (syncingTask != null) {
            val sessionId = syncingTask.fileInfo.sessionId
            val remoteFileName = syncingTask.fileInfo.fileName

            // A nameless task is stored under its session id as the file name.
            val actualFileName = (remoteFileName ?: sessionId.toString())
            val fileSize = syncingTask.fileInfo.fileSize

            // Resolves to an existing file under either name form, or else to where a new file
            // would be written.
            val dstFile = finalFileForName(actualFileName)
            val dstPath = dstFile.absolutePath

            logD("开始使用BleWriteFileUtils同步文件: $actualFileName, 路径: $dstPath, 大小: $fileSize")

            // 使用 BleWriteFileManager 的同步接口
            BleWriteFileManager.startSync(
                dSession,
                actualFileName,
                dstPath,
                fileSize,
                SyncNextFileListener(
                    actualFileName,
                    syncingTask,
                    sessionId,
                    fileSize,
                    dSession,
                    onError,
                    onComplete,
                    notDelete
                )
            )
        } else {
            // Queue drained: the flag is cleared, then onComplete runs and a COMPLETE status for
            // session 0 is posted on the main thread. That status differs from the per-file
            // COMPLETE by its final true argument.
            finishBluetoothSyncing()
            uiScope.launch {
                onComplete()
                postFileSyncState(SyncFileStatus(0, SyncStatus.COMPLETE, 0, 0, 0, "", 0, 0, true))
            }
        }
    }

    /**
     * Bridges one BleWriteFileManager transfer to the shared task and the status stream. Each
     * instance serves one file and, when it finishes or errors, starts the next file itself.
     */
    private class SyncNextFileListener(
        private val fileName: String,
        private val syncTask: SyncTask,
        private val sessionId: Int,
        private val fileSize: Long,
        private val session: DeviceSession,
        private val onError: (e: Exception) -> Unit,
        private val onComplete: () -> Unit,
        private val notDelete: Boolean,
    ) :
        BleWriteFileManager.OnFileSyncListener {

        override fun onInit() {
            // 文件同步初始化
            logD("BleWriteFileUtils初始化完成: $fileName")
            // Reset so that a restarted task shows progress from zero.
            syncTask.curLength = 0
            RecordFileManager.postFileSyncState(
                SyncFileStatus(
                    sessionId, SyncStatus.START, 0, fileSize
                )
            )
        }

        override fun onProgress(fileIndex: Long, fileLen: Long) {
            // 直接更新当前任务的进度
            logD("BleWriteFileUtils同步进度: $fileName, $fileIndex/$fileLen")
            // Kept current so that a later Wi-Fi start can find, through curLength greater than
            // zero, the file Bluetooth was in the middle of.
            syncTask.curLength = fileIndex
            RecordFileManager.postFileSyncState(
                SyncFileStatus(
                    sessionId, SyncStatus.PROGRESS, fileIndex, fileLen
                )
            )
        }

        override fun onFinish() {
            // 标记任务完成并触发下一个
            logD("BleWriteFileUtils同步完成: $fileName")
            // Marked done before moving on, so the search in syncNextFile skips this task.
            syncTask.isComplete = true
            syncTask.curLength = fileSize
            RecordFileManager.postFileSyncState(
                SyncFileStatus(
                    sessionId, SyncStatus.COMPLETE, fileSize, fileSize,
                    0, "", 0, 0, false
                )
            )
            // Each finish starts the next file, passing along the same session, callbacks and
            // notDelete value.
            RecordFileManager.syncNextFile(session, onError, onComplete, notDelete)
        }

        override fun onError(error: String) {
            logE("BleWriteFileUtils同步失败: $fileName, 错误: $error")
            // Once errored, the task is skipped by syncNextFile for the rest of this run, though
            // startWifiSyncService clears the error and retries it.
            syncTask.isError = true
            syncTask.errorCode = -1
            syncTask.errorMsg = error
            // 通知调用方当前文件同步失败
            RecordFileManager.postFileSyncState(
                SyncFileStatus(
                    sessionId,
                    SyncStatus.ERROR,
                    syncTask.curLength,
                    fileSize,
                    -1,
                    error
                )
            )
            // 继续同步下一个文件
            RecordFileManager.syncNextFile(session, onError, onComplete, notDelete)
        }
    }

    // ====== WiFi 同步 ======
    /**
     * 启动 Wi-Fi 文件同步：打开设备 Wi-Fi 热点，成功后在后台开始同步
     *
     * @param onError 错误回调
     * @param onComplete 完成回调（主线程）
     * @param notDelete 为 true 时完成的文件不记录为待删除确认
     */
    fun startWifiSyncService(
        context: Context,
        title: String,
        description: String,
        res: Int,
        onError: (Exception) -> Unit,
        onComplete: () -> Unit,
        notDelete: Boolean = false
    ) {
        // Everything runs inside one try, so a missing service or serial, thrown as SVException,
        // ends in FAILED with onError on the main thread. title, description and res are only
        // logged here.
        try {
            // 拷贝后获取传输列表
            val files = syncingFileList.filter { !it.isComplete }.map {
                it.copy(
                    isError = false,
                    errorCode = 0,
                    errorMsg = ""
                )
            }.toMutableList()

            // 当前传输文件
            val currentTask = syncingFileList.find { !it.isComplete && !it.isError && it.curLength > 0 }
            if (currentTask == null) {
                logE("startWifiSyncService: can not find syncing task from $files")
            }
            val currentSessionId: Int? = currentTask?.fileInfo?.sessionId

            if (currentSessionId != null) {
                // For example, [A, B, C] with B in progress becomes [B, A, C]. An index of 0 needs
                // no move, and -1 means not found.
                files.indexOfFirst { it.fileInfo.sessionId == currentSessionId }.let {
                    // 将当前传输移动到 files 最前面
                    if (it > 0) files.add(0, files.removeAt(it))
                }
            }
            // Second attempt when the front task has no bytes: the first task that has bytes is
            // moved forward. If none has any, the order is kept.
            if (files.isNotEmpty() && files.first().curLength <= 0) {
                // 如果当前文件的cur为0，则尝试换一下
                files.indexOfFirst { it.curLength > 0 }.let {
                    if (it > 0) {
                        files.add(0, files.removeAt(it))
                    } else {
                        logE("startWifiSyncService: can not find syncing task too from $files")
                    }
                }
            }

            // The shared list stays empty until the hotspot check passes, so during hotspot setup
            // isSyncing reports false.
            syncingFileList.clear()
            wifiExpectedSizeOverrides.clear()
            logD("startWifiSyncService postDelay openWifi... $files, notDelete=$notDelete, title=$title, desc=$description, res=$res")

            // Nothing left to fetch, so the phase jumps straight to COMPLETE without opening the
            // hotspot.
            if (files.isEmpty()) {
                emitWifiSyncState(WifiSyncState.COMPLETE)
                uiScope.launch {
                    onComplete()
                }
                return
            }
            // Read by the completion handlers to decide whether finished sessions are recorded for
            // delete confirmation.
            currentWifiNotDelete = notDelete
            val recorderService = RecorderServiceBridge.currentService()
                ?: throw SVException(GENERIC_ERROR_CODE, "recorder service unavailable")
            val serialNumber = DeviceBindManager.sn()
                ?: throw SVException(GENERIC_ERROR_CODE, "device serial number unavailable")

            // 准备保存路径
            val dstDir = File(docDir)
            // dstDir is resolved once here from the current alias and passed to the service.
            if (!dstDir.exists()) dstDir.mkdirs()

            // openWiFiHotspot does nothing when no device session is connected, and then neither
            // callback runs.
            openWiFiHotspot(
                {
                    // 热点已开启，在后台开始同步
                    scope.launch {
                        // 发起wifi同步前先取消蓝牙同步
                        cancelBluetoothSync()

                        var wifiInfo = recorderService.getSession(serialNumber)?.wifiInfo
                        if (wifiInfo.isNullOrBlank()) {
                            // ssid还没缓存到设备对象信息，等待1秒后重试
                            delay(1000)
                            wifiInfo = recorderService.getSession(serialNumber)?.wifiInfo
                        }
                        // Still missing after the retry: only onError runs, and the Wi-Fi phase is
                        // left as it was.
                        if (wifiInfo.isNullOrBlank()) {
                            uiScope.launch {
                                onError(Exception("open wifi hotspot failed!"))
                            }
                            return@launch
                        }
                        // Tasks return to the shared list before the service starts, and the list
                        // itself is passed to startWifiSync.
                        syncingFileList.addAll(files)
                        // START makes isWifiSyncing true, so a Bluetooth chain that is still
                        // running stops at its next check as well.
                        emitWifiSyncState(WifiSyncState.START)
                        lastWifiStartTime = System.currentTimeMillis()
                        wifiStateErrorHandler = onError

                        val states = recorderService.startWifiSync(serialNumber, syncingFileList, wifiInfo, dstDir)
                        // A null flow is handled like a failed sync: the hotspot is switched off,
                        // FAILED is emitted and onError runs.
                        if (states == null) {
                            handleWifiSyncFailure(SVException(GENERIC_ERROR_CODE, "wifi sync flow unavailable"), onError)
                            return@launch
                        }

                        // Started before the collector so forwarded states are processed as they
                        // come. A consumer that is already active is reused.
                        startWifiStateConsumerIfNeeded()

                        // Every service state is forwarded into wifiStateChannel for the single
                        // progress consumer. Completed, Failed and Cancelled are also handled
                        // directly by this collector.
                        // The job is kept so stopWifiSyncService can cancel it. That cancellation
                        // reaches handleWifiSyncFailure, which ignores it.
                        // Cancel any earlier collector so only one job re-emits Wi-Fi sync events.
                        wifiSyncJob?.cancel()
                        wifiSyncJob = scope.launch {
                            try {
                                // The consumer ignores terminal states through its else branch, so
                                // each one is handled once, here. For example, Completed marks the
                                // remaining tasks done and emits COMPLETE, and then onComplete
                                // runs on the main thread.
                                states.onEach { state ->
                                    wifiStateChannel.send(state)
                                }.filter {
                                    it is ServiceWifiSyncState.Completed || it is ServiceWifiSyncState.Failed ||
                                            it is ServiceWifiSyncState.Cancelled
                                }.collect { terminalState ->
                                    when (terminalState) {
                                        is ServiceWifiSyncState.Completed -> {
                                            handleWifiCompleted(terminalState.files)
                                            logI("wifi sync completed")
                                            uiScope.launch {
                                                onComplete()
                                            }
                                        }
                                        is ServiceWifiSyncState.Failed -> handleWifiFailed(terminalState.reason, onError)
                                        is ServiceWifiSyncState.Cancelled -> handleWifiCancelled(terminalState.reason)
                                        else -> {}
                                    }
                                }
                            } catch (e: Exception) {
                                // Any other exception from the flow or from the handlers closes
                                // the hotspot and reports FAILED.
                                handleWifiSyncFailure(e, onError)
                            }
                        }
                    }
                }, onError
            )
        } catch (e: Exception) {
            // A setup failure before the hotspot step resets the Wi-Fi bookkeeping and reports the
            // exception on the main thread.
            emitWifiSyncState(WifiSyncState.FAILED)
            currentWifiNotDelete = false
            wifiExpectedSizeOverrides.clear()
            uiScope.launch {
                onError(e)
            }
        }
    }

    /**
     * START, CONNECTING, CONNECTED and SYNCING count as active. Any other phase, such as COMPLETE,
     * FAILED or UNKNOWN, counts as idle, so a Bluetooth run may start.
     */
    fun isWifiSyncing(): Boolean =
        wifiSyncStateSnapshot == WifiSyncState.SYNCING || wifiSyncStateSnapshot == WifiSyncState.START ||
                wifiSyncStateSnapshot == WifiSyncState.CONNECTING || wifiSyncStateSnapshot == WifiSyncState.CONNECTED

    fun isBluetoothSyncing(): Boolean = bluetoothSyncing

    private fun setBluetoothSyncing(isSyncing: Boolean) {
        bluetoothSyncing = isSyncing
    }

    /**
     * Runs block while holding the list's monitor, which is the same lock the synchronized list
     * uses, so changes made here are consistent with the list's own methods.
     */
    private inline fun <R> withSyncTasks(block: (List<SyncTask>) -> R): R {
        synchronized(syncingFileList) {
            return block(syncingFileList)
        }
    }

    /**
     * Copies each task under the lock, so the returned list can be read without holding it.
     */
    private fun snapshotSyncTasks(): List<SyncTask> {
        synchronized(syncingFileList) {
            return syncingFileList.map { it.copy() }.toMutableList()
        }
    }

    /**
     * Call with the list lock held. Each task's total is its positive file size, else the Wi-Fi
     * hint, else the bytes so far, and never less than the bytes so far. Failed tasks add nothing
     * to the current sum, and completed ones add their full total. For example, A of 100 done, B
     * of 200 at 50, and C failed at 30 of 40 give 150 of 340.
     */
    private fun calculateOverallTotalsLocked(tasks: List<SyncTask>): Pair<Long, Long> {
        var overallCurTemp = 0L
        var overallTotalTemp = 0L
        for (task in tasks) {
            val sid = task.fileInfo.sessionId
            val total = task.fileInfo.fileSize?.takeIf { it > 0 }
                ?: wifiExpectedSizeOverrides[sid]
                ?: task.curLength
            val safeTotal = maxOf(total, task.curLength)
            overallTotalTemp += safeTotal
            overallCurTemp += when {
                task.isError -> 0L
                task.isComplete -> safeTotal
                else -> task.curLength.coerceAtMost(safeTotal)
            }
        }
        return overallCurTemp to overallTotalTemp
    }

    /**
     * The single reader of wifiStateChannel. It is cleared when it ends and cancelled by
     * stopWifiSyncService.
     */
    private var wifiStateConsumerJob: Job? = null
    /**
     * Collector of the current service flow, replaced on each start.
     */
    private var wifiSyncJob: Job? = null

    /**
     * Each state is handled in its own try, so one failing handler does not end the loop. The loop
     * ends only by cancellation, because the channel is never closed.
     */
    private fun startWifiStateConsumerIfNeeded() {
        if (wifiStateConsumerJob?.isActive == true) return
        wifiStateConsumerJob = scope.launch {
            try {
                for (state in wifiStateChannel) {
                    try {
                        // Maps service phases onto the coarser WifiSyncState: preparing becomes
                        // START, and hotspot ready or connecting becomes CONNECTING. Per-file
                        // states update tasks, and terminal states fall through to the else
                        // branch.
                        when (state) {
                            is ServiceWifiSyncState.Preparing -> emitWifiSyncState(WifiSyncState.START)
                            is ServiceWifiSyncState.HotspotReady,
                            is ServiceWifiSyncState.HotspotConnecting -> emitWifiSyncState(WifiSyncState.CONNECTING)

                            is ServiceWifiSyncState.HotspotConnected -> emitWifiSyncState(WifiSyncState.CONNECTED)
                            is ServiceWifiSyncState.Downloading -> handleWifiDownloading(state)
                            is ServiceWifiSyncState.FileCompleted -> handleWifiFileCompleted(state)
                            is ServiceWifiSyncState.FileFailed -> handleWifiFileFailed(state)
                            is ServiceWifiSyncState.Warning -> logD("wifi sync warning: ${state.message}")
                            else -> {}
                        }
                    } catch (e: Throwable) {
                        logE("wifiStateConsumerJob: deel with wifi translation with Exception: $e")
                    }
                }
            } finally {
                // Cleared when the consumer ends, whether cancelled or finished, so the next start
                // launches a fresh one.
                wifiStateConsumerJob = null
            }
        }
    }

    /**
     * Updates the task carried by the state under the list lock, then emits SYNCING if needed and
     * posts progress after the lock is released.
     */
    private fun handleWifiDownloading(state: ServiceWifiSyncState.Downloading) {
        val progressUpdate = withSyncTasks { tasks ->
            val task = state.task
            val sessionId = task.fileInfo.sessionId
            // The service's total is remembered for later totals and completion when the file info
            // carries no size.
            if (state.total > 0) {
                wifiExpectedSizeOverrides[sessionId] = state.total
            }
            // For example, a file size of 0, a service total of 500 and 600 bytes received give a
            // total of 500, capped bytes of 500 and a posted total of 500. With no size known
            // anywhere, the total is the larger of stored and received bytes.
            val totalSize = task.fileInfo.fileSize?.takeIf { it > 0 }
                ?: wifiExpectedSizeOverrides[sessionId]
                ?: state.total.takeIf { it > 0 }
                ?: maxOf(task.curLength, state.bytes)
            val cappedBytes = if (totalSize > 0) minOf(state.bytes, totalSize) else state.bytes
            val safeTotal = totalSize.coerceAtLeast(cappedBytes)
            val previous = task.curLength

            task.curLength = cappedBytes
            // A progress report clears an earlier error, so a resumed task counts in the overall
            // sum again.
            task.isError = false
            task.errorCode = 0
            task.errorMsg = ""

            // START is posted only for a zero-byte first report; every other report is PROGRESS.
            val status = if (previous == 0L && cappedBytes == 0L) SyncStatus.START else SyncStatus.PROGRESS
            val (overallCurTemp, overallTotalTemp) = calculateOverallTotalsLocked(tasks)
            WifiProgressUpdate(
                sessionId = sessionId,
                status = status,
                current = cappedBytes,
                total = safeTotal,
                overallCur = overallCurTemp,
                overallTotal = overallTotalTemp
            )
        }
        // Checked against the snapshot, so the flow gets SYNCING once rather than on every chunk.
        if (wifiSyncStateSnapshot != WifiSyncState.SYNCING) {
            emitWifiSyncState(WifiSyncState.SYNCING)
        }
        postFileSyncState(
            SyncFileStatus(
                sessionId = progressUpdate.sessionId,
                status = progressUpdate.status,
                curLength = progressUpdate.current,
                total = progressUpdate.total,
                overallCur = progressUpdate.overallCur,
                overallTotal = progressUpdate.overallTotal
            )
        )
    }

    /**
     * Also ends the session's Bluetooth listener, which wakes any drain waiter. It then marks the
     * task done at its full size, drops its saver and size hint, and records it for delete
     * confirmation unless notDelete was set.
     */
    private fun handleWifiFileCompleted(state: ServiceWifiSyncState.FileCompleted) {
        val progressUpdate = withSyncTasks { tasks ->
            val task = state.task
            val sessionId = task.fileInfo.sessionId
            removeJobForSession(sessionId)

            // For example, a file size of 0, no hint and 300 bytes received mark the task done at
            // 300.
            val totalSize = task.fileInfo.fileSize?.takeIf { it > 0 }
                ?: wifiExpectedSizeOverrides[sessionId]
                ?: task.curLength
            val safeTotal = totalSize.coerceAtLeast(task.curLength)

            task.curLength = safeTotal
            task.isComplete = true
            task.isError = false
            task.errorCode = 0
            task.errorMsg = ""
            wifiExpectedSizeOverrides.remove(sessionId)
            saverMap.remove(sessionId)

            val confirmIds = if (!currentWifiNotDelete) listOf(sessionId) else emptyList()
            val (overallCurTemp, overallTotalTemp) = calculateOverallTotalsLocked(tasks)
            WifiProgressUpdate(
                sessionId = sessionId,
                status = SyncStatus.COMPLETE,
                current = safeTotal,
                total = safeTotal,
                overallCur = overallCurTemp,
                overallTotal = overallTotalTemp,
                confirmIds = confirmIds
            )
        }
        // Preference writes run after the lock is released, and the session id is stored as text.
        progressUpdate.confirmIds.forEach { updateConfirmDeletedFiles(it.toString()) }
        postFileSyncState(
            SyncFileStatus(
                sessionId = progressUpdate.sessionId,
                status = progressUpdate.status,
                curLength = progressUpdate.current,
                total = progressUpdate.total,
                overallCur = progressUpdate.overallCur,
                overallTotal = progressUpdate.overallTotal
            )
        )
    }

    private fun handleWifiFileFailed(state: ServiceWifiSyncState.FileFailed) {
        // A blank reason is replaced by a default message.
        val message = state.reason.ifBlank { "wifi file failed" }
        val progressUpdate = withSyncTasks { tasks ->
            val task = state.task
            val sessionId = task.fileInfo.sessionId
            removeJobForSession(sessionId)

            val totalSize = task.fileInfo.fileSize?.takeIf { it > 0 }
                ?: wifiExpectedSizeOverrides[sessionId]
                ?: task.curLength

            // The task keeps its byte count, but as an error it now adds nothing to the overall
            // current sum.
            task.isComplete = false
            task.isError = true
            task.errorCode = GENERIC_ERROR_CODE
            task.errorMsg = message
            saverMap.remove(sessionId)
            wifiExpectedSizeOverrides.remove(sessionId)

            val (overallCurTemp, overallTotalTemp) = calculateOverallTotalsLocked(tasks)
            WifiProgressUpdate(
                sessionId = sessionId,
                status = SyncStatus.ERROR,
                current = task.curLength,
                total = totalSize.coerceAtLeast(task.curLength),
                overallCur = overallCurTemp,
                overallTotal = overallTotalTemp
            )
        }
        logD("wifi file failed: session=${progressUpdate.sessionId}, reason=$message")
        postFileSyncState(
            SyncFileStatus(
                sessionId = progressUpdate.sessionId,
                status = progressUpdate.status,
                curLength = progressUpdate.current,
                total = progressUpdate.total,
                overallCur = progressUpdate.overallCur,
                overallTotal = progressUpdate.overallTotal,
                errorCode = GENERIC_ERROR_CODE,
                errorMsg = message
            )
        )
    }

    private fun handleWifiCompleted(files: List<SyncTask>) {
        // Ends every Bluetooth listener first, which also completes all drain signals.
        removeAllBluetoothStateCollectionJobs()

        val completedSyncTasks = withSyncTasks { tasks ->
            val list = mutableListOf<Int>()
            // With an empty list from the service, every unfinished task in the shared list is
            // marked done. Otherwise only the listed tasks are. Tasks already complete are
            // skipped, so they are not recorded again for confirmation.
            if (files.isEmpty()) {
                tasks.forEach { task ->
                    if (!task.isComplete) {
                        markWifiTaskComplete(task, list)
                    }
                }
                wifiExpectedSizeOverrides.clear()
            } else {
                files.forEach { task ->
                    if (task.isComplete) return@forEach
                    markWifiTaskComplete(task, list)
                    wifiExpectedSizeOverrides.remove(task.fileInfo.sessionId)
                }
            }
            val (overallCurTemp, overallTotalTemp) = calculateOverallTotalsLocked(tasks)
            WifiProgressUpdate(
                sessionId = 0,
                status = SyncStatus.COMPLETE,
                current = overallCurTemp,
                total = overallTotalTemp,
                overallCur = overallCurTemp,
                overallTotal = overallTotalTemp,
                confirmIds = list
            )
        }
        // 更新已删除文件列表
        completedSyncTasks.confirmIds.forEach { updateConfirmDeletedFiles(it.toString()) }
        // COMPLETE makes isWifiSyncing false, and the notDelete choice and size hints reset for
        // the next run.
        emitWifiSyncState(WifiSyncState.COMPLETE)
        currentWifiNotDelete = false
        wifiExpectedSizeOverrides.clear()
    }

    /**
     * Call with the list lock held. It uses the same total rule as the other handlers and adds the
     * session to confirmIds unless notDelete was set.
     */
    private fun markWifiTaskComplete(task: SyncTask, confirmIds: MutableList<Int>) {
        val sessionId = task.fileInfo.sessionId
        val totalSize = task.fileInfo.fileSize?.takeIf { it > 0 }
            ?: wifiExpectedSizeOverrides[sessionId]
            ?: task.curLength
        task.curLength = totalSize.coerceAtLeast(task.curLength)
        task.isComplete = true
        task.isError = false
        task.errorCode = 0
        task.errorMsg = ""
        if (!currentWifiNotDelete) {
            confirmIds.add(sessionId)
        }
        saverMap.remove(sessionId)
    }

    /**
     * The hotspot is switched off first. The blame goes to the first task still in progress, or to
     * the first task at all when none is. An empty list posts no file status, but onError still
     * runs.
     */
    private fun handleWifiFailed(reason: String, onError: (Exception) -> Unit) {
        removeAllBluetoothStateCollectionJobs()
        closeWiFiHotspot()
        val safeReason = reason.ifBlank { "wifi sync failed" }
        val progressUpdate = withSyncTasks { tasks ->
            val failingTask = tasks.firstOrNull { !it.isComplete && !it.isError } ?: tasks.firstOrNull()
            if (failingTask != null) {
                failingTask.isError = true
                failingTask.errorCode = GENERIC_ERROR_CODE
                failingTask.errorMsg = safeReason

                val sessionId = failingTask.fileInfo.sessionId
                val totalSize = failingTask.fileInfo.fileSize?.takeIf { it > 0 }
                    ?: wifiExpectedSizeOverrides[sessionId]
                    ?: failingTask.curLength
                val (overallCurTemp, overallTotalTemp) = calculateOverallTotalsLocked(tasks)
                WifiProgressUpdate(
                    sessionId = sessionId,
                    status = SyncStatus.ERROR,
                    current = failingTask.curLength,
                    total = totalSize.coerceAtLeast(failingTask.curLength),
                    overallCur = overallCurTemp,
                    overallTotal = overallTotalTemp
                )
            } else {
                null
            }
        }
        emitWifiSyncState(WifiSyncState.FAILED)
        currentWifiNotDelete = false
        wifiExpectedSizeOverrides.clear()
        progressUpdate?.let {
            postFileSyncState(
                SyncFileStatus(
                    sessionId = it.sessionId,
                    status = it.status,
                    curLength = it.current,
                    total = it.total,
                    overallCur = it.overallCur,
                    overallTotal = it.overallTotal,
                    errorCode = GENERIC_ERROR_CODE,
                    errorMsg = safeReason
                )
            )
        }
        // onError always runs on the main thread, after FAILED has been emitted.
        uiScope.launch {
            onError(Exception(safeReason))
        }
    }

    /**
     * Unlike a failure, cancellation resets the phase to UNKNOWN, leaves the tasks unmarked and
     * calls no onError. Only a task still in progress gets a CANCEL status.
     */
    private fun handleWifiCancelled(reason: String) {
        removeAllBluetoothStateCollectionJobs()
        closeWiFiHotspot()
        val progressUpdate = withSyncTasks { tasks ->
            tasks.firstOrNull { !it.isComplete && !it.isError }?.let { task ->
                val sessionId = task.fileInfo.sessionId
                val totalSize = task.fileInfo.fileSize?.takeIf { it > 0 }
                    ?: wifiExpectedSizeOverrides[sessionId]
                    ?: task.curLength
                val (overallCurTemp, overallTotalTemp) = calculateOverallTotalsLocked(tasks)
                WifiProgressUpdate(
                    sessionId = sessionId,
                    status = SyncStatus.CANCEL,
                    current = task.curLength,
                    total = totalSize.coerceAtLeast(task.curLength),
                    overallCur = overallCurTemp,
                    overallTotal = overallTotalTemp
                )
            }
        }
        logD("wifi sync cancelled: $reason")
        emitWifiSyncState(WifiSyncState.UNKNOWN)
        currentWifiNotDelete = false
        wifiExpectedSizeOverrides.clear()
        progressUpdate?.let {
            postFileSyncState(
                SyncFileStatus(
                    sessionId = it.sessionId,
                    status = it.status,
                    curLength = it.current,
                    total = it.total,
                    overallCur = it.overallCur,
                    overallTotal = it.overallTotal,
                    errorCode = GENERIC_ERROR_CODE,
                    errorMsg = reason
                )
            )
        }
    }

    private fun handleWifiSyncFailure(throwable: Throwable, onError: (Exception) -> Unit) {
        // Cancellation of the collector is not treated as a failure, so nothing is reported; a
        // missing message becomes a default reason.
        if (throwable is CancellationException) {
            return
        }
        handleWifiFailed(throwable.message ?: "wifi sync error", onError)
    }

    /**
     * Compares ignoring case: first the exact names, then both normalized, then the normalized
     * candidate against the raw name. For example, "rec 1#.asr" matches "REC_1_.asr" through the
     * normalized forms.
     */
    private fun matchesWifiFileName(candidate: String?, fileName: String): Boolean {
        if (candidate == null) return false
        if (candidate.equals(fileName, ignoreCase = true)) return true
        val normalizedCandidate = normalizeFileName(candidate)
        if (normalizedCandidate.equals(normalizeFileName(fileName), ignoreCase = true)) return true
        return normalizedCandidate.equals(fileName, ignoreCase = true)
    }

    private fun resolveSessionIdForFileName(fileName: String): Int? {
        // The first matching task decides. The result is null when no task matches.
        return withSyncTasks { list ->
            list.firstOrNull { matchesWifiFileName(it.fileInfo.fileName, fileName) }?.fileInfo?.sessionId
        }
    }

    /**
     * Returns at once when the file has no task or its session has no drain signal. Otherwise it
     * suspends until removeJobForSession completes the signal or timeoutMs passes. A timeout is
     * only logged, so both outcomes return the same way.
     */
    suspend fun awaitBluetoothDrainForFile(fileName: String, timeoutMs: Long = 10_000L) {
        val sid = resolveSessionIdForFileName(fileName) ?: return
        val signal = bleDrainSignals[sid] ?: return
        logD("awaitBluetoothDrainForFile start session=$sid file=$fileName timeout=$timeoutMs")
        // 仅等待 done 信号
        val res = withTimeoutOrNull(timeoutMs) {
            signal.await()
            true
        } ?: false
        if (res) {
            logD("awaitBluetoothDrainForFile done session=$sid file=$fileName")
        } else {
            logD("awaitBluetoothDrainForFile timeout session=$sid file=$fileName")
        }
    }

    suspend fun flushCachedFileForWifi(fileName: String) {
        logI("flushCachedFileForWifi: 📂 开始刷新文件 $fileName")

        // The saver is looked up first through the task list, then by comparing each saver's final
        // file name. A missing saver or a flush error is logged and otherwise ignored.
        var saver: SafeStreamFileSaver? = resolveSessionIdForFileName(fileName)?.let { sid ->
            logI("flushCachedFileForWifi: 通过 syncingFileList 找到 sessionId=$sid")
            saverMap[sid]?.saver
        }
        if (saver == null) {
            logI("flushCachedFileForWifi: syncingFileList 查找失败，尝试直接遍历 saverMap...")
            logI("flushCachedFileForWifi: saverMap 有 ${saverMap.size} 个条目")
            for ((k, v) in saverMap) {
                val name = v.saver.finalFile.name
                logI("flushCachedFileForWifi: 检查 saver[$k] fileName=$name")
                if (matchesWifiFileName(name, fileName)) {
                    logI("flushCachedFileForWifi: ✅ 匹配成功! sessionId=$k")
                    saver = v.saver
                    break
                }
            }
        }
        if (saver == null) {
            logI("flushCachedFileForWifi: ⚠️ 未找到匹配的 saver for $fileName")
            return
        }

        logI("flushCachedFileForWifi: 找到 saver, 已写入 ${saver.bytesWritten} bytes")
        logI("flushCachedFileForWifi: saver.partFile = ${saver.partFile.absolutePath}")

        try {
            saver.flushAndSync()
            logI("flushCachedFileForWifi: ✅ 刷新完成，已写入 ${saver.bytesWritten} bytes")
            logI("flushCachedFileForWifi: ✅ .part 文件存在: ${saver.partFile.exists()}, 大小: ${saver.partFile.length()}")
        } catch (t: Throwable) {
            logE("flushCachedFileForWifi error: ${t.message}")
        }
    }

    private fun closeWiFiHotspot() {
        // Fire-and-forget: nothing is sent without a connected session, and the result is only
        // logged.
        withCurrentDevice { dSession ->
            val recorderService = RecorderServiceBridge.currentService()!!
            CommandUtils.submitAndLog(
                scope,
                recorderService,
                dSession.serialNumber,
                DeviceCommand.SetWifiEnabled(false)
            ) { logI("handleWifiCancelled, close wifi hotspot: $it") }
        }
    }

    fun rebootSoftware(onComplete: () -> Unit) {
        // onComplete runs on an IO thread once the command reaches a result other than Submitted.
        // With no connected session, nothing runs.
        withCurrentDevice { dSession ->
            val recorderService = RecorderServiceBridge.currentService()!!
            CommandUtils.submitAndLog(
                scope,
                recorderService,
                dSession.serialNumber,
                DeviceCommand.SoftReboot
            ) { result ->
                scope.launch {
                    logI("rebootSoftware: $result")
                    if (result !is DeviceCommandResult.Submitted) {
                        onComplete()
                    }
                }
            }
        }
    }

    private fun openWiFiHotspot(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // Both callbacks run on the thread that delivers the command result, and the Submitted
        // step is ignored.
        withCurrentDevice { dSession ->
            val recorderService = RecorderServiceBridge.currentService()!!
            CommandUtils.submitAndLog(
                scope,
                recorderService,
                dSession.serialNumber,
                DeviceCommand.SetWifiEnabled(true)
            ) { result ->
                when (result) {
                    is DeviceCommandResult.Failure -> onError(Exception(result.reason))
                    is DeviceCommandResult.Submitted -> {}
                    is DeviceCommandResult.Success -> onSuccess()
                }
            }
        }
    }

    private inline fun <R> withCurrentDevice(block: (DeviceSession) -> R): R? {
        // Inline, so the block may return from its caller. A missing session skips the block and
        // yields null.
        val session = DeviceBindManager.connectedSession() ?: return null
        return block(session)
    }

    /**
     * 对于Wi-Fi文件同步，完成后确认
     *
     */
    fun updateConfirmDeletedFiles(sessionId: String) {
        // The stored set is copied before adding, since the set from getStringSet must not be
        // modified, and it is written back only when the id is new. For example, with {3, 7}
        // stored, adding 7 writes nothing and adding 9 stores {3, 7, 9}.
        try {
            val current =
                sharedPreferences.getStringSet(PREF_KEY_CONFIRM_DELETED_FILES, emptySet())
                    ?.toMutableSet() ?: mutableSetOf()
            if (current.add(sessionId)) {
                sharedPreferences.edit {
                    putStringSet(PREF_KEY_CONFIRM_DELETED_FILES, current)
                }
            }
        } catch (t: Throwable) {
            logE("updateConfirmDeletedFiles error: ${t.message}")
        }
    }

    private fun createSaver(
        sessionId: Int,
        fileName: String,
        fileSize: Long,
        syncingTask: SyncTask,
        onErrorOuter: ((Exception) -> Unit)?,
        onErrorLocal: ((Throwable) -> Unit)? = null,
        onCompleteLocal: ((File) -> Unit)? = null,
    ): SafeStreamFileSaver {
        // Builds a saver in the current docDir. When writing fails it runs the local handler, then
        // the caller's onError wrapped in an Exception with its own errors swallowed, and then
        // posts an ERROR status with zero bytes.
        return SafeStreamFileSaver.create(docDir,
            fileName,
            null,
            { throwable ->
                onErrorLocal?.invoke(throwable)
                try {
                    onErrorOuter?.invoke(Exception(throwable))
                } catch (_: Throwable) {
                }
                postFileSyncState(
                    SyncFileStatus(
                        sessionId = sessionId,
                        status = SyncStatus.ERROR,
                        curLength = 0,
                        total = fileSize,
                        errorCode = GENERIC_ERROR_CODE,
                        errorMsg = throwable.toString()
                    )
                )
            },
            onCompleteLocal
        )
    }

    private fun handleBluetoothTransferError(
        syncingTask: SyncTask,
        entry: SaverEntry?,
        err: Throwable,
        onError: ((Exception) -> Unit)?
    ) {
        // Aborts the saver with true and drops it, marks the task failed, and notifies onError and
        // the listener. When called from inside the session's listener, the final
        // removeJobForSession cancels that very job, so collection stops at its next suspension
        // point.
        val sessionId = syncingTask.fileInfo.sessionId
        val errorFileSize = syncingTask.fileInfo.fileSize
        logE("transfer error for session $sessionId: $err")
        entry?.let { currentEntry ->
            try {
                currentEntry.saver.abort(true)
            } catch (_: Throwable) {
            }
        }
        saverMap.remove(sessionId)
        syncingTask.isError = true
        syncingTask.errorCode = GENERIC_ERROR_CODE
        syncingTask.errorMsg = err.toString()
        try {
            onError?.invoke(Exception(err))
        } catch (_: Throwable) {
        }
        postFileSyncState(
            SyncFileStatus(
                sessionId = sessionId,
                status = SyncStatus.ERROR,
                curLength = 0,
                total = errorFileSize,
                errorCode = GENERIC_ERROR_CODE,
                errorMsg = err.toString()
            )
        )
        removeJobForSession(sessionId)
    }

    private fun removeJobForSession(sessionId: Int) {
        // Cancels with a named reason, then completes the drain signal to wake
        // awaitBluetoothDrainForFile. Both steps do nothing for an unknown session.
        fileSyncJobs.remove(sessionId)?.cancel(CancellationException("listener removed for $sessionId"))
        // 通知等待该 session 的 drain 信号
        bleDrainSignals.remove(sessionId)?.complete(Unit)
    }

    private fun removeAllBluetoothStateCollectionJobs() {
        // Iterates a concurrent key view, so removing entries during the loop is allowed.
        fileSyncJobs.keys.forEach { removeJobForSession(it) }
    }

    private fun ensureEventListener(
        deviceSession: DeviceSession,
        syncingTask: SyncTask,
        lastProgressRef: AtomicLong,
        progressCallback: ((Long, Long) -> Unit)?,
        completeCallback: ((FileFooterResponse) -> Unit)?,
        onError: ((Exception) -> Unit)?
    ): Job {
        // Keeps at most one active listener per session: an active job is returned as is, and an
        // ended one is cleared first.
        val sessionId = syncingTask.fileInfo.sessionId
        return synchronized(fileSyncJobs) {
            fileSyncJobs[sessionId]?.takeIf { it.isActive }?.also {
                logD("reuse event-listener job for $sessionId")
                return@synchronized it
            }

            // Removing an ended job also completes its old drain signal, so the compute below
            // creates a fresh one.
            fileSyncJobs[sessionId]?.let { old ->
                if (!old.isActive) removeJobForSession(sessionId)
            }
            // 为本轮同步准备 drain 信号（幂等）
            bleDrainSignals.compute(sessionId) { _, old ->
                if (old != null && !old.isCompleted) old else CompletableDeferred()
            }

            // Started lazily, so the job is in fileSyncJobs before any event runs and a handler
            // that calls removeJobForSession can find and cancel it.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                // Events are handled one after another in this single collector, so a session's
                // chunks are appended in arrival order.
                deviceSession.waitBluetoothFileTransferEvent(
                    syncingTask.fileInfo.sessionId,
                    syncingTask.fileInfo.fileSize
                )
                    .collect { event: DeviceEvent ->
                        when (event) {
                            is DeviceEvent.FileTransferProgress -> {
                                handleFileTransferProgress(event, syncingTask, onError)
                            }

                            is DeviceEvent.AudioUploadChunk -> {
                                handleAudioUploadChunk(
                                    event, syncingTask, lastProgressRef, progressCallback, onError
                                )
                            }

                            is DeviceEvent.FileTransferDone -> {
                                handleFileTransferDone(event, syncingTask, completeCallback, onError)
                            }

                            else -> {}
                        }
                    }
            }
            fileSyncJobs[sessionId] = job
            job.start()
            logD("start new event-listener job for $sessionId")
            return@synchronized job
        }
    }

    private suspend fun handleFileTransferProgress(
        event: DeviceEvent.FileTransferProgress,
        syncingTask: SyncTask,
        onError: ((Exception) -> Unit)?
    ) {
        // Treated as the start of a file: it creates the session's saver if needed, prepares it
        // from offset 0 once, resets the byte count and posts zero progress.
        logD("file transfer start file: ${event.fileName} progress: ${event.bytes} / ${event.total}")
        val sessionId = syncingTask.fileInfo.sessionId
        val fileSize = syncingTask.fileInfo.fileSize

        val entry = saverMap.getOrPut(sessionId) {
            SaverEntry(
                createSaver(
                    sessionId = sessionId,
                    fileName = syncingTask.fileInfo.fileName ?: sessionId.toString(),
                    fileSize = fileSize,
                    onErrorOuter = onError,
                    syncingTask = syncingTask,
                    onErrorLocal = { throwable ->
                        logE("write file error: $throwable")

                    },
                    onCompleteLocal = {
                        logD("file write complete: ${syncingTask.fileInfo.fileName}")
                    },
                )
            )
        }
        val saver = entry.saver
        if (!entry.prepared.get()) {
            try {
                saver.prepareForRemoteStart(0L)
                entry.prepared.set(true)
            } catch (t: Throwable) {
                // A prepare failure ends the session and skips the progress post.
                handleBluetoothTransferError(syncingTask, entry, t, onError)
                return
            }
        }
        syncingTask.curLength = 0
        postFileSyncState(
            SyncFileStatus(
                sessionId = sessionId,
                status = SyncStatus.PROGRESS,
                curLength = syncingTask.curLength,
                total = fileSize
            )
        )
    }

    private suspend fun handleAudioUploadChunk(
        event: DeviceEvent.AudioUploadChunk,
        syncingTask: SyncTask,
        lastProgressRef: AtomicLong,
        progressCallback: ((Long, Long) -> Unit)?,
        onError: ((Exception) -> Unit)?
    ) {
        val sessionId = syncingTask.fileInfo.sessionId
        val fileSize = syncingTask.fileInfo.fileSize

        val fileName = syncingTask.fileInfo.fileName ?: sessionId.toString()
        // Creates the saver when no progress event came first, so a transfer that begins with a
        // chunk still has somewhere to write.
        val entry = saverMap.getOrPut(sessionId) {
            SaverEntry(
                createSaver(
                    sessionId = sessionId,
                    fileName = fileName,
                    fileSize = fileSize,
                    onErrorOuter = onError,
                    syncingTask = syncingTask,
                    onErrorLocal = { throwable ->
                        logE("write file error: $throwable")

                    },
                    onCompleteLocal = {
                        logD("file write complete: $fileName")
                    },
                )
            )
        }
        val saver = entry.saver
        try {
            if (!entry.prepared.get()) {
                logD("handleAudioUploadChunk: prepare for write $fileName data")
                saver.prepareForRemoteStart(0L)
                entry.prepared.set(true)
                // Counting restarts only when this chunk had to prepare the saver.
                syncingTask.curLength = 0L
            }
            saver.append(event.chunk)
        } catch (ise: IllegalStateException) {
            logE("saver append error: $ise")
            handleBluetoothTransferError(syncingTask, entry, ise, onError)
        } catch (e: Exception) {
            logE("saver append error: $e")
            handleBluetoothTransferError(syncingTask, entry, e, onError)
        }
        syncingTask.curLength += event.chunk.size
        // For example, with a file size of 1000, a count of 960 and a 64-byte chunk give 1024,
        // which is logged and capped at 1000; reaching the full size also forces the progress post
        // below.
        if (syncingTask.curLength > fileSize) {
            logE("handleAudioUploadChunk: fileName:$fileName currentLength:${syncingTask.curLength} fileSize:$fileSize")
            syncingTask.curLength = syncingTask.curLength.coerceAtMost(fileSize)
        }

        val now = System.currentTimeMillis()
        // Posts at most one update per 500 ms, except that reaching the full size always posts so
        // listeners see the end.
        if (now - lastProgressRef.get() > 500 || syncingTask.curLength == fileSize) {
            lastProgressRef.set(now)
            postFileSyncState(
                SyncFileStatus(
                    sessionId = sessionId,
                    status = SyncStatus.PROGRESS,
                    curLength = syncingTask.curLength,
                    total = fileSize
                )
            )
            progressCallback?.invoke(syncingTask.curLength, fileSize)
        }
    }

    private suspend fun handleFileTransferDone(
        event: DeviceEvent.FileTransferDone,
        syncingTask: SyncTask,
        completeCallback: ((FileFooterResponse) -> Unit)?,
        onError: ((Exception) -> Unit)?
    ) {
        val sessionId = syncingTask.fileInfo.sessionId
        val expectedSize = syncingTask.fileInfo.fileSize
        val bytesWrittenToFile: Long
        logD("file transfer finish file:${event.fileName} done: ${event.success} current length: ${syncingTask.curLength}  total: ${syncingTask.fileInfo.fileSize}")

        // A zero count means no chunk arrived. An ERROR is posted, while the saver, the task and
        // the listener stay as they are.
        if (0L == syncingTask.curLength) {
            logE("handleFileTransferDone, but file size is 0!")
            postFileSyncState(
                SyncFileStatus(
                    sessionId = sessionId,
                    status = SyncStatus.ERROR,
                    curLength = 0L,
                    total = expectedSize
                )
            )
            return
        }

        // Removed before branching, so the saver is gone from the map on both paths.
        val finishedEntry = saverMap.remove(sessionId)
        if (!event.success) {
            handleBluetoothTransferError(
                syncingTask,
                finishedEntry,
                Throwable("file translation failed!"),
                onError
            )
            val errorMsg = "failed to transfer File: ${event.fileName}"
            onError?.invoke(java.lang.Exception(errorMsg))
            postFileSyncState(
                SyncFileStatus(
                    sessionId = sessionId,
                    status = SyncStatus.ERROR,
                    curLength = 0L,
                    total = expectedSize,
                    errorCode = GENERIC_ERROR_CODE,
                    errorMsg = errorMsg
                )
            )
            return
        } else {
            // Reports what the saver wrote, falling back to the expected size when flush or
            // complete throws or no saver exists. For example, with 2048 expected, a saver that
            // wrote 2040 reports 2040, and an exception reports 2048.
            bytesWrittenToFile = finishedEntry?.let { currentEntry ->
                try {
                    try {
                        currentEntry.saver.flushAndSync()
                        currentEntry.saver.complete()
                        currentEntry.saver.bytesWritten
                    } catch (ex: Exception) {
                        logE("saver complete error: $ex")
                        expectedSize
                    }
                } catch (e: Exception) {
                    logE("error completing saver for session $sessionId: $e")
                    expectedSize
                }
            } ?: expectedSize
        }
        logD("file transfer finish file:${event.fileName} final length: $bytesWrittenToFile  total: ${syncingTask.fileInfo.fileSize}")

        postFileSyncState(
            SyncFileStatus(
                sessionId = sessionId,
                status = SyncStatus.COMPLETE,
                curLength = bytesWrittenToFile,
                total = expectedSize
            )
        )
        val fileFooterResponse = FileFooterResponse(sessionId, 0)
        completeCallback?.invoke(fileFooterResponse)
        syncingTask.isComplete = true
        // Called last, because it cancels the listener job this handler runs in and wakes drain
        // waiters.
        removeJobForSession(sessionId)
    }

    private fun sendRequestFileData(fileInfo: FileInfo, onError: ((Exception) -> Unit)?) {
        // Success only means the request was accepted; the bytes arrive later as events for the
        // session's listener. fileInfo.fileName must be set.
        withCurrentDevice { dSession ->
            val recorderService = RecorderServiceBridge.currentService()!!
            CommandUtils.submitAndLog(
                scope,
                recorderService,
                dSession.serialNumber,
                DeviceCommand.RequestFileData(fileInfo.fileName!!)
            ) { result ->
                when (result) {
                    is DeviceCommandResult.Failure -> {
                        logD("send request file data cmd error: ${result.reason}")
                        onError?.invoke(Exception(result.reason))
                    }

                    is DeviceCommandResult.Submitted -> {
                        logD("send request file data cmd submitted")
                    }

                    is DeviceCommandResult.Success -> {
                        logD("send request file data cmd success. waiting for file data transfer...")
                    }
                }
            }
        }
    }

    /**
     * 取消蓝牙同步
     */
    fun cancelBluetoothSync() {
        // Only clears the flag. The file in progress continues, and the chain stops when
        // syncNextFile next runs.
        setBluetoothSyncing(false)
    }

    fun cancelSync(context: Context, onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // The short form also cancels Bluetooth.
        cancelSync(context, false, onSuccess, onError)
    }

    fun cancelSync(
        context: Context,
        preserveBluetooth: Boolean,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // preserveBluetooth keeps a running Bluetooth chain while Wi-Fi stops. onSuccess runs on
        // the caller's thread, and only an exception thrown here reaches onError.
        try {
            if (!preserveBluetooth) {
                cancelBluetoothSync()
            }
            stopWifiSyncService(context)
            onSuccess()
        } catch (e: Exception) {
            onError(e)
        }
    }

    fun deleteFile(
        sessionId: Int,
        fileName: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Without a bound serial, nothing is sent and neither callback runs. On success, the task
        // for sessionId leaves the queue, and the local file is not touched here.
        val dSerialNumber = DeviceBindManager.sn()
        if (dSerialNumber != null) {
            val recorderService = RecorderServiceBridge.currentService()!!
            CommandUtils.submitAndLog(
                scope,
                recorderService,
                dSerialNumber,
                DeviceCommand.DeleteFile(fileName)
            ) { result ->
                when (result) {
                    is DeviceCommandResult.Failure -> onError(Exception(result.reason))
                    is DeviceCommandResult.Success -> {
                        syncingFileList.removeIf { it.fileInfo.sessionId == sessionId }
                        onSuccess()
                    }

                    else -> {}
                }
            }
        }
    }

    fun clearAllFiles(onSuccess: () -> Unit, onError: (Exception) -> Unit) {

    }

    fun clear() {
        // Resets the Wi-Fi bookkeeping and posts a CANCEL status for session 0; tasks, savers and
        // listeners are left as they are.
        emitWifiSyncState(WifiSyncState.UNKNOWN)
        currentWifiNotDelete = false
        wifiExpectedSizeOverrides.clear()
        postFileSyncState(SyncFileStatus(0, SyncStatus.CANCEL, 0, 0))
    }

    fun stopWifiSyncService(context: Context) {
        // The local consumer and collector are cancelled before the service is asked to stop, so
        // its Cancelled state is not handled here and the phase snapshot keeps its last value.
        logD("stopWifiSyncService....")
        wifiStateConsumerJob?.cancel()
        wifiStateConsumerJob = null
        wifiSyncJob?.cancel()
        wifiSyncJob = null
        currentWifiNotDelete = false
        wifiExpectedSizeOverrides.clear()
        RecorderServiceBridge.currentService()?.let { service ->
            DeviceBindManager.sn()?.let { serial ->
                service.cancelWifiSync(serial, "manual_stop")
            }
        }
    }

    /**
     * 获取传输用的临时文件（.part）路径
     */
    fun cacheFileForName(fileName: String, parentDir: File = File(docDir)): File {
        // Prefers an existing partial file under the exact name, then under the normalized name;
        // otherwise it returns where a new one would go. For example, "x/y" gives "x_y.part",
        // while "a b#" stays "a b#.part" because it contains no separator.
        for (name in candidateFileNames(fileName)) {
            val cache = File(parentDir, "$name$cacheFileType")
            if (cache.exists()) return cache
        }
        return if (isSafeFileName(fileName)) {
            File(parentDir, "$fileName$cacheFileType")
        } else {
            File(parentDir, "${normalizeFileName(fileName)}$cacheFileType")
        }
    }

    /**
     * 最终/目标文件路径（无 .part）
     */
    fun finalFileForName(fileName: String, parentDir: File = File(docDir)): File {
        // Same lookup as cacheFileForName without the suffix. For example, "x/y.asr" resolves to
        // "x_y.asr" in the folder.
        for (name in candidateFileNames(fileName)) {
            val fin = File(parentDir, name)
            if (fin.exists()) return fin
        }
        return if (isSafeFileName(fileName)) {
            File(parentDir, fileName)
        } else {
            File(parentDir, normalizeFileName(fileName))
        }
    }

    fun normalizeFileName(name: String): String {
        val trimmed = name.trim()
        // Uses Unicode letters and digits here but ASCII ones in the regex. For example, "rec
        // 1.asr" is kept as is, while "rec 1#.asr" becomes "rec_1_.asr" because the space is
        // replaced as well.
        val needSanitize = trimmed.any { ch -> !ch.isLetterOrDigit() && ch !in wifiAllowedExtraChars }
        return if (needSanitize) {
            trimmed.replace(wifiSanitizeRegex, "_")
        } else {
            trimmed
        }
    }

    private fun candidateFileNames(name: String): List<String> {
        // The exact name comes first, so an existing file saved under the raw name wins. Unsafe
        // forms are dropped, so the list may be empty.
        val normalized = normalizeFileName(name)
        val candidates = if (normalized == name) {
            listOf(normalized)
        } else {
            listOf(name, normalized)
        }
        return candidates.filter { isSafeFileName(it) }
    }

    fun isSafeFileName(name: String): Boolean {
        // 禁止空名、"." 与 ".." 以及任何路径分隔符
        if (name.isBlank()) return false
        // Rejects blank names, "." and "..", and any slash or backslash, so the name stays a
        // single entry inside the folder; every other character is allowed.
        if (name == "." || name == "..") return false
        for (ch in name) {
            if (ch == '/' || ch == '\\') return false
        }
        return true
    }
}
