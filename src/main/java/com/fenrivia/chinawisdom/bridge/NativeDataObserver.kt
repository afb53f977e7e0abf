/*
 * Turns native device, recording and sync state into React Native events sent through
 * NativePageBridge. One process-wide instance must get an application context from initialize
 * before startObserving, which checks login, registers a permanent observer on the repository's
 * device LiveData on the main thread, and sends a snapshot of current states 100 ms later. Each
 * device update parses the entity's JSON detail string and compares deviceStatus and isRecording
 * with the last seen values to decide whether to send connection and recording events. It then
 * sends the bind event, the device-info event and a fresh snapshot. The snapshot reads Ble3Info,
 * DeviceBindManager, RecorderServiceBridge and Room, doing database reads on IO and emitting on
 * Main, while stopObserving removes the observers and cancels pending work.
 */
package com.fenrivia.chinawisdom.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.facebook.react.bridge.Arguments
import com.google.gson.Gson
import com.syvivel.common.utils.ALog
import com.qihoo.smartvox.device.DeviceBindManager
import com.qihoo.smartvox.device.DeviceConnectionState
import com.fenrivia.chinawisdom.ble3.Ble3Info
import com.fenrivia.chinawisdom.core.http.cache.UserCache
import com.fenrivia.chinawisdom.core.room.AppDatabase
import com.fenrivia.chinawisdom.core.room.DeviceInfoRepository
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity
import com.zalneto.qhsdr.airecorderk.sdk.DeviceInfoSnapshot
import com.zalneto.qhsdr.airecorderk.sdk.RecordState
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Native\u6570\u636e\u89c2\u5bdf\u5668
 * \u8d1f\u8d23\u76d1\u542cNative\u4fa7\u7684\u8bbe\u5907\u8fde\u63a5\u3001\u5f55\u97f3\u72b6\u6001\u3001\u540c\u6b65\u72b6\u6001\u7b49\u6570\u636e\u53d8\u5316\uff0c
 * \u5e76\u901a\u8fc7NativePageBridge\u5411RN\u53d1\u9001\u4e8b\u4ef6
 */
class NativeDataObserver private constructor() {

    companion object {
        private const val TAG = "NativeDataObserver"

        /**
         * Volatile so a thread that skips the lock in getInstance still sees a fully published
         * instance written by another thread.
         */
        @Volatile
        private var instance: NativeDataObserver? = null

        fun getInstance(): NativeDataObserver {
            // Double-checked locking: the fast path reads without locking, and the second null
            // check inside synchronized stops two racing threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: NativeDataObserver().also { instance = it }
            }
        }
    }

    /**
     * Holds only the application context, so the singleton never keeps an Activity alive; it stays
     * null until initialize runs, and the start and emit methods return early while it is null.
     */
    private var appContext: Context? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob means one failing child does not cancel the others; stopObserving only cancels
     * children, so the scope can still launch again after a restart.
     */
    private val observerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** \u89c2\u5bdf\u8005\u5f15\u7528 */
    private var taskRecordObserver: Observer<List<TaskRecordEntity>>? =
        null
    /**
     * Kept together with deviceInfoLiveData so stopObserving can remove this exact observer from
     * the same LiveData instance it was added to.
     */
    private var deviceInfoObserver: Observer<DeviceInfoEntity?>? = null
    /** The LiveData deviceInfoObserver observes, for its removal. */
    private var deviceInfoLiveData: LiveData<DeviceInfoEntity>? = null
    /**
     * These callbacks are removed from mainHandler by stopObserving; in this class nothing else
     * assigns them.
     */
    private var recordStateCheckRunnable: Runnable? = null
    private var syncStateCheckRunnable: Runnable? = null

    /** \u662f\u5426\u6b63\u5728\u89c2\u5bdf */
    private val isObserving = AtomicBoolean(false)

    /**
     * Last values sent in a SyncStatusChanged event; emitSyncStatusFromBle3Info reads and writes
     * them on the main dispatcher to decide whether a new event is needed.
     */
    var lastSyncStatusIsSyncing = false
    var lastSyncStatusPendingCount = 0
    var lastSyncStatusCompletedCount = 0
    var lastSyncStatusTotalCount = 0
    var lastSyncStatusCurrentFile: String? = null
    /**
     * Starts at 0, so the first sync check always finds more than 10 seconds elapsed and emits.
     */
    var lastSyncStatusEmitTime: Long = 0 // \u4e0a\u6b21\u53d1\u9001\u540c\u6b65\u72b6\u6001\u4e8b\u4ef6\u7684\u65f6\u95f4\u6233\uff08\u6bd4\u8f83\u6210\u4e0b\u4e00\u6b21\u53d1\u9001\u7684\u65f6\u95f4\u6253\u70b9\uff09

    /** \u4e0a\u4e00\u6b21\u7684\u72b6\u6001\uff08\u7528\u4e8e\u53d8\u66f4\u68c0\u6d4b\uff09 */
    private var lastDeviceStatus: Int = -1
    /**
     * Starts at -1 so the first update with any real isRecording code counts as a change.
     * stopObserving does not reset it, so after a restart an event fires only if the value differs
     * from the last one seen.
     */
    private var lastIsRecording: Int = -1
    /**
     * This field and the task counters below are declared but never read or written in this class.
     */
    private var lastBatteryLevel: Int = -1

    private var lastTaskTotalCount: Int = 0
    private var lastTaskCompletedCount: Int = 0
    private var lastTaskPendingCount: Int = 0
    private var lastRecordFileName: String? = null

    // \u7f13\u5b58\u53d8\u91cf\uff0c\u4fdd\u5b58\u6700\u65b0\u7684\u6570\u636e
    private var batteryLevel: Int = 0
    /**
     * These Ble3Info-style caches are not touched by this class; sync and record values are read
     * from Ble3Info directly each time.
     */
    private var lastIsBleSyncing = false
    private var lastBleSyncFileName: String? = null
    private var lastRecordState: RecordState? = null
    private var lastRecordDuration: Int = 0

    private var lastConnectionState: DeviceConnectionState? = null




    /**
     * Must run before startObserving or startObserveDevice, since both return early while
     * appContext is null.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        ALog.i("NativeDataObserver: Initialized with context")
    }

    /**
     * Reports the flag only; startObserveDevice can still be called directly whatever its value.
     */
    fun isObserving(): Boolean = isObserving.get()

    fun startObserving() {
        if (appContext == null) {
            ALog.e("NativeDataObserver: Context not initialized, call initialize() first")
            return
        }
        // getAndSet claims the observing flag atomically, so two concurrent calls cannot both get
        // past this point.
        if (isObserving.getAndSet(true)) {
            ALog.w("NativeDataObserver: Already observing, skip")
            return
        }

        // Not being logged in releases the flag again so a later call can retry after login.
        if(UserCache.isNotLogin()){
            ALog.w("\u8fd8\u6ca1\u767b\u5f55")
            isObserving.set(false)
            return
        }

        ALog.i("NativeDataObserver: Start observing native data sources")

        // Registration is posted to the main thread and the snapshot is delayed 100 ms, so neither
        // has run when this method returns.
        startObserveDevice()
        // \u542f\u52a8\u65f6\u7acb\u5373\u53d1\u9001\u4e00\u6b21\u5f53\u524d\u72b6\u6001\u5230RN
        emitCurrentStates()
    }

    /**
     * \u4f7f\u7528DeviceInfoRepository\u89c2\u5bdf\u8bbe\u5907\u4fe1\u606f\u53d8\u5316
     */
    fun startObserveDevice() {
        val context = appContext
        if (context == null) {
            ALog.e("NativeDataObserver: \u4e0a\u4e0b\u6587\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5f00\u59cb\u89c2\u5bdf\u8bbe\u5907")
            return
        }

        ALog.i("NativeDataObserver: \u5f00\u59cb\u4f7f\u7528 DeviceInfoRepository.getByDeviceLive \u89c2\u5bdf\u8bbe\u5907")

        // A new repository is built on every call; the LiveData it returns is the one stored for
        // later removal.
        val repository = DeviceInfoRepository(context)
        ALog.e("\u542f\u52a8\u89c2\u5bdf:"+UserCache.getUser().staff)
        val deviceInfoLiveData = repository.getByDeviceLive()



        // Runs on the main thread for each emission. Events come in this order: optional
        // connection and recording events, bind, device info, then the delayed snapshot.
        val observer = Observer<DeviceInfoEntity?> { deviceInfo ->
            ALog.i("NativeDataObserver: \u901a\u8fc7 getByDeviceLive \u8bbe\u5907\u6570\u636e\u53d8\u66f4, deviceInfo=${if (deviceInfo != null) "not null" else "null"}")

            // A null value means no device row for the current user; nothing is emitted and the
            // last-seen values stay unchanged.
            if (deviceInfo == null) {
                ALog.i("NativeDataObserver: \u672a\u627e\u5230\u5f53\u524d\u7528\u6237\u8bbe\u5907")
                return@Observer
            }

            // \u89e3\u6790\u8bbe\u5907\u8be6\u60c5\u4fe1\u606f\uff08deviceInfo\u5b57\u6bb5\u4e2d\u7684JSON\uff09
            val parsedDeviceInfo = if (!deviceInfo.deviceInfo.isNullOrEmpty()) {
                var parsed: DeviceInfoEntity.DeviceInfo? = null
                // A malformed JSON string makes fromJson throw, and the catch leaves parsed null.
                // If the exception comes after parsing, such as from the bridge emit, the parsed
                // value is kept.
                try {
                    val gson = Gson()
                    parsed = gson.fromJson(deviceInfo.deviceInfo, DeviceInfoEntity.DeviceInfo::class.java)

                    ALog.i("NativeDataObserver: \u89e3\u6790\u8bbe\u5907\u4fe1\u606f\u6210\u529f: version=${parsed?.version}, battery=${parsed?.batteryPercent}%, usb=${parsed?.usbEnabled}")
                    // Each successful parse also sends an OTAUpgradeProgress event reporting
                    // target MAIN completed at 100 percent.
                    val params = Arguments.createMap()
                    params.putString("target", "MAIN")
                    params.putString("stage", "completed")
                    params.putInt("percent", 100)
                    params.putBoolean("success", true)
                    NativePageBridge.emit("OTAUpgradeProgress", params)

                    parsed
                } catch (e: Exception) {
                    ALog.e("NativeDataObserver: \u89e3\u6790\u8bbe\u5907\u4fe1\u606f\u5931\u8d25: ${e.message}", e)
                    parsed
                }
            } else {
                null
            }

            // \u6253\u5370\u8bbe\u5907\u4fe1\u606f\u65e5\u5fd7
            ALog.i("NativeDataObserver: \u5f53\u524d\u8bbe\u5907\u4fe1\u606f:")
            ALog.i("NativeDataObserver:   \u8bbe\u5907\u5e8f\u5217\u53f7: ${deviceInfo.deviceSn}")
            ALog.i("NativeDataObserver:   \u540d\u79f0: ${deviceInfo.name}")
            ALog.i("NativeDataObserver:   \u8bbe\u5907\u72b6\u6001: ${deviceInfo.deviceStatus}")
            ALog.i("NativeDataObserver:   \u662f\u5426\u6b63\u5728\u5f55\u97f3: ${deviceInfo.isRecording}")
            ALog.i("NativeDataObserver:   \u662f\u5426\u4e3a\u5f53\u524d\u8bbe\u5907: ${deviceInfo.isCurrentDevice}")
            if (parsedDeviceInfo != null) {
                ALog.i("NativeDataObserver:   \u7248\u672c\u53f7: ${parsedDeviceInfo.version}")
                ALog.i("NativeDataObserver:   \u7535\u6c60\u7535\u91cf: ${parsedDeviceInfo.batteryPercent}%")
                ALog.i("NativeDataObserver:   \u5df2\u7528\u5b58\u50a8: ${parsedDeviceInfo.diskUsedKB} KB")
                ALog.i("NativeDataObserver:   \u603b\u5b58\u50a8: ${parsedDeviceInfo.diskTotalKB} KB")
                // Updates the shared battery cache only when the parsed JSON carries
                // batteryPercent, so a missing value leaves the previous level in place.
                ALog.i("NativeDataObserver:   USB\u72b6\u6001: ${parsedDeviceInfo.usbEnabled}")

                // \u66f4\u65b0\u7f13\u5b58\u53d8\u91cf
                parsedDeviceInfo.batteryPercent?.let { batteryLevel = it }
            }

            // 1. \u68c0\u6d4b\u8bbe\u5907\u72b6\u6001\u53d8\u66f4
            if (lastDeviceStatus != deviceInfo.deviceStatus) {
                ALog.i("NativeDataObserver: \u8bbe\u5907\u72b6\u6001\u4ece $lastDeviceStatus \u53d8\u66f4\u4e3a ${deviceInfo.deviceStatus}")
                // Stored before emitting so the next update with the same status is skipped. For
                // example, -1 to 2 emits once, then 2 to 2 emits nothing.
                lastDeviceStatus = deviceInfo.deviceStatus

                // \u4f7f\u7528\u89e3\u6790\u540e\u7684\u8be6\u60c5\u4fe1\u606f\uff08\u5305\u542b\u5b58\u50a8\u548c\u72b6\u6001\uff09
                emitDeviceConnectionStatusWithParsedInfo(deviceInfo, parsedDeviceInfo)
            }

            // 2. \u68c0\u6d4b\u5f55\u97f3\u72b6\u6001\u53d8\u66f4
            if (lastIsRecording != deviceInfo.isRecording) {
                ALog.i("NativeDataObserver: \u5f55\u97f3\u72b6\u6001\u4ece $lastIsRecording \u53d8\u66f4\u4e3a ${deviceInfo.isRecording}")
                // The same change check as deviceStatus: the recording event is sent only when the
                // integer code differs from the last update.
                lastIsRecording = deviceInfo.isRecording

                // \u6839\u636e DeviceInfoEntity \u7684 isRecording \u72b6\u6001\u53d1\u9001\u5f55\u97f3\u4e8b\u4ef6
                emitRecordingStatusFromDeviceInfo(deviceInfo)
            }

            // Runs on every non-null update, so RN gets a bound event each time the device row
            // changes, not only once.
            bundDevice(deviceInfo.deviceSn)
            // 3. \u53d1\u9001\u8bbe\u5907\u4fe1\u606f\u53d8\u5316\u4e8b\u4ef6\uff08\u5305\u542b\u6240\u6709\u8bbe\u5907\u4fe1\u606f\uff09
            emitDeviceInfoChanged(deviceInfo, parsedDeviceInfo)

            // 4. \u540c\u65f6\u8c03\u7528 emitCurrentStates \u53d1\u9001\u5f53\u524d\u5404\u72b6\u6001\u4e8b\u4ef6
            emitCurrentStates()
        }

        // \u8bbe\u5907\u4fe1\u606f\u53d8\u5316\u8981\u5728\u4e3b\u7ebf\u7a0b\u56de\u8c03
        mainHandler.post {
            // LiveData.observeForever must be called on the main thread, which is why registration
            // is posted instead of done inline.
            ALog.i("NativeDataObserver: \u5728\u4e3b\u7ebf\u7a0b\u4e0a\u6ce8\u518c\u8bbe\u5907\u89c2\u5bdf\u5668")
            deviceInfoLiveData.observeForever(observer)
            // The fields are set only after registration, inside the posted block, so they always
            // describe an observer that was actually added.
            this.deviceInfoObserver = observer
            this.deviceInfoLiveData = deviceInfoLiveData
            ALog.i("NativeDataObserver: \u8bbe\u5907\u89c2\u5bdf\u5668\u6ce8\u518c\u6210\u529f")
        }
    }




    /**
     * \u901a\u77e5RN\u8bbe\u5907\u5df2\u7ed1\u5b9a
     */
    fun bundDevice(sn:String){
        // Payload has success true, status bound and the serial; emitDeviceUnbound sends the same
        // event name with status unbound.
        val params = Arguments.createMap()
        params.putBoolean("success", true)
        params.putString("status", "bound")
        params.putString("deviceSn", sn)
        NativePageBridge.emit("DeviceBindChanged", params)

    }


    fun stopObserving() {
        // getAndSet(false) clears the flag and reports whether it was set, so a second stop call
        // is a no-op.
        if (!isObserving.getAndSet(false)) {
            ALog.w("NativeDataObserver: Not observing, skip")
            return
        }

        ALog.i("NativeDataObserver: Stop observing native data sources")

        // \u79fb\u9664\u4efb\u52a1\u767b\u8bb0\u89c2\u5bdf\u5668
        taskRecordObserver?.let { observer ->
            appContext?.let { context ->
                val staff = UserCache.getUser()?.staff
                // The task observer can only be removed when a logged-in staff id is available to
                // look up the same LiveData; the reference is cleared either way.
                if (staff != null) {
                    AppDatabase.getInstance(context).taskRecordDao().getAllLive(staff)
                        .removeObserver(observer)
                }
            }
        }
        // Nothing in this class assigns taskRecordObserver, so this block only matters if other
        // code does.
        taskRecordObserver = null

        // \u79fb\u9664\u8bbe\u5907\u76f8\u5173\u89c2\u5bdf\u5668
        deviceInfoObserver?.let { observer -> deviceInfoLiveData?.removeObserver(observer) }
        // Clearing both references lets a following startObserveDevice store a new pair without
        // mixing it up with the old LiveData.
        deviceInfoObserver = null
        deviceInfoLiveData = null

        // \u6e05\u7406\u5b9a\u65f6\u4efb\u52a1
        recordStateCheckRunnable?.let { mainHandler.removeCallbacks(it) }
        // Cleared after removeCallbacks so a stop and restart does not remove a stale runnable
        // twice.
        recordStateCheckRunnable = null

        syncStateCheckRunnable?.let { mainHandler.removeCallbacks(it) }
        syncStateCheckRunnable = null

        // \u53d6\u6d88\u6240\u6709\u534f\u7a0b\u4efb\u52a1
        observerScope.coroutineContext.cancelChildren()
    }

    /**
     * \u53d1\u9001\u5f53\u524d\u72b6\u6001\u5230RN
     * \u5ef6\u8fdf100ms\u540e\u4f9d\u6b21\u53d1\u9001\u5f55\u97f3\u3001\u540c\u6b65\u3001\u8fde\u63a5\u548c\u7535\u6c60\u72b6\u6001
     */
    private fun emitCurrentStates() {
        // The 100 ms delay runs on the main dispatcher. The sync and connection steps then launch
        // their own IO coroutines, so their events may arrive after the battery event sent last.
        observerScope.launch {
            // Cancelled along with the rest of the batch if stopObserving runs within the delay.
            delay(100)
            // \u83b7\u53d6\u5e76\u53d1\u9001\u5f55\u97f3\u72b6\u6001\uff08\u4f7f\u7528 Ble3Info\uff09
            emitRecordingStatusFromBle3Info()
            // \u83b7\u53d6\u5e76\u53d1\u9001\u540c\u6b65\u72b6\u6001\uff08\u4f7f\u7528 Ble3Info\uff09
            emitSyncStatusFromBle3Info()
            // \u53d1\u9001\u8bbe\u5907\u8fde\u63a5\u72b6\u6001
            emitDeviceConnectionStatusFromBle3Info()
            // \u53d1\u9001\u7535\u6c60\u72b6\u6001
            emitBatteryStatusFromBle3Info()
        }
    }


    /**
     * \u4ece Ble3Info \u53d1\u9001\u540c\u6b65\u72b6\u6001\u53d8\u5316\u4e8b\u4ef6\u5230RN
     */
    private fun emitSyncStatusFromBle3Info() {
        // Returns before launching when there is no context, so no sync event is produced.
        val context = appContext ?: run {
            ALog.e("NativeDataObserver: Context is null")
            return
        }

        observerScope.launch(Dispatchers.IO) {
            ALog.e("这里有数据更新")
            try {
                // 从数据库获取实际的文件总数
                val dao = AppDatabase.getInstance(context).taskRecordDao()
                // Reads every task record on IO. For example, with 10 records of which 4 have
                // currentStep 5 and stepStatus 2, completed is 4 and pending is 6.
                val taskRecords = dao.getAll()
                val totalFilesCount = taskRecords.size
                // 从数据库获取同步状态
                val completedFilesCount = taskRecords.count { it.currentStep == 5 && it.stepStatus == 2 }
                val pendingFilesCount = totalFilesCount - completedFilesCount
                // 从 Ble3Info 获取 BLE 同步状态
                val isSyncing = Ble3Info.isBleSyncing ||
                    taskRecords.any { it.stepStatus == 1 }
                // isSyncing is true if Ble3Info reports a BLE sync or any record has stepStatus 1,
                // even when Ble3Info is idle.
                val currentSyncFile = Ble3Info.currentBleSyncFileName

                // The comparison and the writes to the last-sent fields happen on Main, so checks
                // from overlapping snapshots are handled one at a time.
                withContext(Dispatchers.Main) {
                    // 检测是否发生变化
                    val isChanged = isSyncing != lastSyncStatusIsSyncing ||
                            pendingFilesCount != lastSyncStatusPendingCount ||
                            completedFilesCount != lastSyncStatusCompletedCount ||
                            totalFilesCount != lastSyncStatusTotalCount ||
                            currentSyncFile != lastSyncStatusCurrentFile

                    // 检测是否超过10秒
                    val currentTime = System.currentTimeMillis()
                    val timeSinceLastEmit = currentTime - lastSyncStatusEmitTime
                    // For example, with the last emit at 1,000 ms and now at 11,500 ms, 10,500 is
                    // over the 10,000 ms limit, so an unchanged state is still re-sent.
                    val shouldEmitDueToTimeout = timeSinceLastEmit > 10000 // 10秒

                    if (isChanged || shouldEmitDueToTimeout) {
                        val params = Arguments.createMap()
                        params.putBoolean("isSyncing", isSyncing)
                        params.putInt("pendingFilesCount", pendingFilesCount)
                        params.putInt("completedFilesCount", completedFilesCount)
                        params.putInt("totalFilesCount", totalFilesCount)
                        // currentSyncFile is added only when non-null; a null name is still stored
                        // below, so going from a file to null counts as a change.
                        currentSyncFile?.let { params.putString("currentSyncFile", it) }

                        NativePageBridge.emit("SyncStatusChanged", params)

                        // 更新上一次的状态
                        lastSyncStatusIsSyncing = isSyncing
                        lastSyncStatusPendingCount = pendingFilesCount
                        lastSyncStatusCompletedCount = completedFilesCount
                        lastSyncStatusTotalCount = totalFilesCount
                        lastSyncStatusCurrentFile = currentSyncFile
                        // The time is stamped only when an event is actually sent, so skipped
                        // checks do not push back the 10-second re-send.
                        lastSyncStatusEmitTime = currentTime

                        if (isChanged) {
                            ALog.i("NativeDataObserver: 同步状态发生变化，发送事件: isSyncing=$isSyncing, pending=$pendingFilesCount, completed=$completedFilesCount, total=$totalFilesCount")
                        } else {
                            ALog.i("NativeDataObserver: 同步状态未变化但超过10秒，发送事件: isSyncing=$isSyncing, pending=$pendingFilesCount, completed=$completedFilesCount, total=$totalFilesCount")
                        }
                    } else {
                        ALog.d("NativeDataObserver: 同步状态未变化且未超过10秒，跳过发送事件")
                    }
                }
            } catch (e: Exception) {
                // Any database or bridge error is only logged; the last-sent fields keep their old
                // values, so the next check compares against the last successful emit.
                ALog.e("NativeDataObserver: Failed to emit sync status", e)
            }
        }
    }

    /**
     * 发送使用 DeviceInfoEntity 的录音状态事件
     */
    private fun emitRecordingStatusFromDeviceInfo(deviceInfo: DeviceInfoEntity) {
        // Entities without a serial produce no recording event, though the change was already
        // recorded in lastIsRecording.
        val deviceSn = deviceInfo.deviceSn
        if (deviceSn == null) {
            return
        }

        // 根据 isRecording 状态映射录音状态
        val status = when (deviceInfo.isRecording) {
            // Code 1 means recording and 2 means paused; any other value, including 0 or -1, maps
            // to stopped.
            1 -> "recording"
            2 -> "paused"
            else -> "stopped"
        }
        val statusDescription = when (deviceInfo.isRecording) {
            1 -> "录音中"
            2 -> "已暂停"
            else -> "已停止"
        }

        val params = Arguments.createMap()
        params.putString("status", status)
        params.putString("deviceSn", deviceSn)
        params.putString("statusDescription", statusDescription)
        params.putInt("sessionId", 0)
        // startTime and timestamp come from Ble3Info's live record, not from the entity; timestamp
        // carries the current record duration rather than a clock time.
        params.putDouble("startTime", Ble3Info.getRecord().startTime.toDouble())
        params.putInt("scene", 0)
        params.putDouble("timestamp", Ble3Info.getCurrentRecordDuration().toDouble())

        NativePageBridge.emit("RecordingStatusChanged", params)
    }

    /**
     * 从 Ble3Info 发送录音状态变化事件到RN
     */
    fun emitRecordingStatusFromBle3Info() {
        // 从 Ble3Info 获取实时录音状态
        val recordState = Ble3Info.getRecord().status
        // Maps RecordState to the same 1, 2 or 0 codes the entity uses, so both recording emitters
        // share one string mapping; any other state becomes 0, which means stopped.
        val isRecording = when (recordState) {
            RecordState.RECORDING -> 1
            RecordState.PAUSED -> 2
            else -> 0
        }

        val status = when (isRecording) {
            1 -> "recording"
            2 -> "paused"
            else -> "stopped"
        }
        val statusDescription = when (isRecording) {
            1 -> "录音中"
            2 -> "已暂停"
            else -> "已停止"
        }

        val params = Arguments.createMap()
        params.putString("status", status)
        // The serial comes from Ble3Info, unlike the entity-based emitter, which gives up when the
        // entity's serial is null.
        params.putString("deviceSn", Ble3Info.deviceSn)
        params.putString("statusDescription", statusDescription)
        params.putInt("sessionId", 0)
        params.putDouble("startTime", Ble3Info.getRecord().startTime.toDouble())
        params.putInt("scene", 0)
        params.putDouble("timestamp", Ble3Info.getCurrentRecordDuration().toDouble())
        // fileName is sent only when the live record has one; the entity-based emitter never sends
        // it.
        Ble3Info.getRecord().fileName?.let { params.putString("fileName", it) }

        NativePageBridge.emit("RecordingStatusChanged", params)
    }

    /**
     * 从 Ble3Info 发送设备连接状态事件到RN
     */
    private fun emitDeviceConnectionStatusFromBle3Info() {
        // Unlike the sync path, there is no context check before reading DeviceBindManager;
        // without a bound serial the method returns on the next step with no event.
        val context = appContext ?: run {
            ALog.e("NativeDataObserver: Context is null")
            return
        }

        // 从 DeviceBindManager 获取当前设备序列号
        val deviceSn = DeviceBindManager.sn() ?: return

        // 从 DeviceBindManager 获取连接状态
        val connectionState = DeviceBindManager.connectionState.state

        // 从缓存获取电池电量
        val batPower = getBatteryLevel()

        // 从 RecorderService 获取版本号和设备信息快照
        val recorderService = RecorderServiceBridge.currentService()
        // Connection state, battery, version and snapshot are captured here on the calling thread,
        // so the event reflects their values at call time even though the name lookup finishes
        // later.
        val session = recorderService?.getSession(deviceSn)
        val romVersion = session?.lastVersion()
        val deviceInfoSnapshot = session?.lastDeviceInfoSnapshot()

        // 从数据库获取设备名称
        observerScope.launch(Dispatchers.IO) {
            try {
                val dao = AppDatabase.getInstance(context).deviceInfoDao()
                // Only the device name comes from the database; if no row matches the serial, the
                // name is null and is sent as an empty string.
                val deviceInfo = dao.getByDeviceSn(deviceSn)
                val deviceName = deviceInfo?.name

                // 在主线程发送事件
                withContext(Dispatchers.Main) {
                    // 使用协程捕获的变量发送事件
                    emitDeviceConnectionStatusInternal(deviceSn, deviceName, connectionState, batPower, romVersion, deviceInfoSnapshot)
                }
            } catch (e: Exception) {
                ALog.e("NativeDataObserver: Failed to get device info from database", e)
                // 获取失败时不带设备名称发送事件
                withContext(Dispatchers.Main) {
                    // A failed lookup still emits, without the name, so RN always gets a
                    // connection event once a bound serial exists.
                    emitDeviceConnectionStatusInternal(deviceSn, null, connectionState, batPower, romVersion, deviceInfoSnapshot)
                }
            }
        }
    }

    /**
     * 内部方法：发送设备连接状态事件
     */
    private fun emitDeviceConnectionStatusInternal(
        deviceSn: String,
        deviceName: String?,
        connectionState: DeviceConnectionState,
        batPower: Int,
        romVersion: String? = null,
        deviceInfoSnapshot: DeviceInfoSnapshot? = null
    ) {
        // 确定连接状态（使用 Native 层的 DeviceConnectionState）
        val finalStatus = when (connectionState) {
            // CONNECTED and READY both give connected. DISCONNECTED gives the string
            // disconnecting, and only states not listed here give disconnected.
            DeviceConnectionState.CONNECTED,
            DeviceConnectionState.READY -> "connected"
            DeviceConnectionState.CONNECTING -> "connecting"
            DeviceConnectionState.DISCONNECTED -> "disconnecting"
            else -> "disconnected"
        }

        // disconnecting and disconnected both give connectState 0, and hasCurrentDevice is true
        // only for connected.
        val description = when (finalStatus) {
            "connected" -> "已连接"
            "connecting" -> "连接中"
            "disconnecting" -> "断开中"
            else -> "未连接"
        }

        // 根据连接状态确定 connectState（0=未连接, 1=已连接, 2=连接中）
        val connectState = when (finalStatus) {
            "connected" -> 1
            "connecting" -> 2
            else -> 0
        }

        val params = Arguments.createMap()
        params.putString("status", finalStatus)
        params.putString("description", description)
        params.putInt("connectState", connectState)
        params.putBoolean("hasCurrentDevice", connectState == 1)
        // 设备名称，为空时使用空字符串
        params.putString("deviceName", deviceName ?: "")
        params.putString("deviceId", deviceSn)
        // 格式化电池电量，添加%后缀
        params.putString("BatteryPower", "${batPower.coerceIn(0, 100)}%")
        params.putInt("batteryLevel", batPower.coerceIn(0, 100))

        // 添加固件版本号（优先使用 session 的版本，其次使用快照的版本）
        if (romVersion != null) {
            // The session's version wins, and the snapshot's version is used only when the session
            // gave none; with neither, romVersion is left out.
            params.putString("romVersion", romVersion)
        } else if (deviceInfoSnapshot?.romVersion != null) {
            params.putString("romVersion", deviceInfoSnapshot.romVersion)
        }

        // 添加设备信息快照（如果可用）
        deviceInfoSnapshot?.let { snapshot ->
            snapshot.wifiEnabled?.let { params.putBoolean("wifiEnabled", it) }
            snapshot.usbEnabled?.let { params.putBoolean("usbEnabled", it) }
            snapshot.chargingState?.let {
                params.putInt("chargingState", it)
                // isCharging is derived from chargingState, so any nonzero charging code counts as
                // charging.
                params.putBoolean("isCharging", it != 0)
            }
            // The storage map is added whenever the snapshot has storage, but each key inside it
            // is added only when its value is present, so it can be empty.
            snapshot.storage?.let { storage ->
                val storageMap = Arguments.createMap()
                storage.usedKb?.let { storageMap.putDouble("usedKb", it.toDouble()) }
                storage.totalKb?.let { storageMap.putDouble("totalKb", it.toDouble()) }
                storage.raw?.let { storageMap.putString("raw", it) }
                params.putMap("storage", storageMap)
            }
        }

        NativePageBridge.emit("BluetoothChanged", params)
    }

    /**
     * 从 Ble3Info 发送电池状态变化事件到RN
     */
    private fun emitBatteryStatusFromBle3Info() {
        // Without a bound serial no battery event is sent; the level is the cache filled from
        // parsed device JSON, 0 until the first parse with a battery value.
        val deviceSn = DeviceBindManager.sn() ?: return

        val batteryLevel = getBatteryLevel()
        val params = Arguments.createMap()
        params.putString("deviceSn", deviceSn)
        params.putInt("batteryLevel", batteryLevel.coerceIn(0, 100))
        params.putString("batteryLevelText", "${batteryLevel.coerceIn(0, 100)}%")
        // isCharging is always false in this event, whatever the snapshot reports in the
        // connection event.
        params.putBoolean("isCharging", false)
        params.putDouble("timestamp", System.currentTimeMillis().toDouble())

        NativePageBridge.emit("BatteryStatusChanged", params)
    }

    /**
     * Returns the cache written only by the device observer, so the Ble3Info-named emitters send
     * that value rather than one from Ble3Info.
     */
    private fun getBatteryLevel(): Int = batteryLevel

    /**
     * 从 DeviceInfoEntity 发送包含解析后详细信息的连接状态事件
     */
    private fun emitDeviceConnectionStatusWithParsedInfo(
        deviceInfo: DeviceInfoEntity,
        parsedDeviceInfo: DeviceInfoEntity.DeviceInfo?
    ) {
        // Called from the observer only when deviceStatus changed; an entity without a serial
        // emits nothing here.
        val deviceSn = deviceInfo.deviceSn ?: return

        // 根据设备状态确定连接状态
        val status = deviceInfo.deviceStatus
        // Status 2 maps to CONNECTED, 1 to CONNECTING and anything else to DISCONNECTED, so this
        // path can only send connected, connecting or disconnecting.
        val connectionState = when (status) {
            2 -> DeviceConnectionState.CONNECTED
            1 -> DeviceConnectionState.CONNECTING
            else -> DeviceConnectionState.DISCONNECTED
        }

        // 确定连接状态字符串
        val finalStatus = when (connectionState) {
            DeviceConnectionState.CONNECTED,
            DeviceConnectionState.READY -> "connected"
            DeviceConnectionState.CONNECTING -> "connecting"
            DeviceConnectionState.DISCONNECTED -> "disconnecting"
            else -> "disconnected"
        }

        val description = when (finalStatus) {
            "connected" -> "已连接"
            "connecting" -> "连接中"
            "disconnecting" -> "断开中"
            else -> "未连接"
        }

        // 根据连接状态确定 connectState（0=未连接, 1=已连接, 2=连接中）
        val connectState = when (finalStatus) {
            "connected" -> 1
            "connecting" -> 2
            else -> 0
        }

        // 优先使用解析后的电池电量，其次使用缓存
       val batteryLevelValue = parsedDeviceInfo?.batteryPercent ?: getBatteryLevel()
        // The battery value prefers the freshly parsed percent and falls back to the cache; the
        // observer has already written that percent into the cache.
        val params = Arguments.createMap()
        params.putString("status", finalStatus)
        params.putString("description", description)
        params.putInt("connectState", connectState)
        params.putBoolean("hasCurrentDevice", connectState == 1)
        // 设备名称
        params.putString("deviceName", deviceInfo.name ?: "")
        params.putString("deviceId", deviceSn)
        // 格式化电池电量，添加%后缀
        params.putString("BatteryPower", "${batteryLevelValue.coerceIn(0, 100)}%")
        params.putInt("batteryLevel", batteryLevelValue.coerceIn(0, 100))

        // 添加解析后的设备信息
        parsedDeviceInfo?.let { parsed ->
            // 固件版本号
            parsed.version?.let { params.putString("romVersion", it) }
            // USB 状态
            parsed.usbEnabled?.let { params.putBoolean("usbEnabled", it) }
            // 存储信息
            val diskUsedKB = parsed.diskUsedKB
            val diskTotalKB = parsed.diskTotalKB
            // Storage is sent only when both sizes are present. For example, 2,500 of 10,000 KB
            // gives 25, 3,390 of 10,000 gives 33 because toInt truncates, and a total of 0 gives
            // 0.
            if (diskUsedKB != null && diskTotalKB != null) {
                val storageMap = Arguments.createMap()
                storageMap.putDouble("usedKb", diskUsedKB.toDouble())
                storageMap.putDouble("totalKb", diskTotalKB.toDouble())
                // 计算使用百分比
                val usedPercent = if (diskTotalKB > 0) {
                    ((diskUsedKB.toDouble() / diskTotalKB.toDouble()) * 100).toInt()
                } else 0
                storageMap.putInt("usedPercent", usedPercent)
                params.putMap("storage", storageMap)
            }
        }

        // Uses the same event name and core keys as the Ble3Info-based connection event, so RN
        // cannot tell from the name which source produced it.
        NativePageBridge.emit("BluetoothChanged", params)
        ALog.e("成功发送BluetoothChanged事件")
    }

    /**
     * 从 DeviceInfoEntity 发送设备信息变化事件到RN
     */
    private fun emitDeviceInfoChanged(
        deviceInfo: DeviceInfoEntity,
        parsedDeviceInfo: DeviceInfoEntity.DeviceInfo?
    ) {
        // An entity without a serial produces no device-info event, though the connection and
        // recording checks have already run for it.
        val deviceSn = deviceInfo.deviceSn ?: return

        // Null text fields are sent as empty strings, while optional parsed values below are left
        // out entirely when absent.
        val params = Arguments.createMap()
        // 设备序列号
        params.putString("deviceSn", deviceSn)
        // 设备名称
        params.putString("deviceName", deviceInfo.name ?: "")
        // 设备编号
        params.putString("deviceNo", deviceInfo.deviceNo ?: "")
        // 设备状态
        params.putInt("deviceStatus", deviceInfo.deviceStatus)
        // 当前用户是否为此设备
        params.putBoolean("isCurrentDevice", deviceInfo.isCurrentDevice)
        // 录音状态（1-录音中, 2-已暂停）
        params.putInt("isRecording", deviceInfo.isRecording)
        // 设备 SSID
        params.putString("ssid", deviceInfo.ssid ?: "")
        // 设备颜色
        params.putString("color", deviceInfo.color ?: "")

        // 添加解析后的设备信息（仅当有值时）
        parsedDeviceInfo?.let { parsed ->
            // 固件版本号
            parsed.version?.let { params.putString("version", it) }
            // 设备电池电量（百分比）- 格式化添加%后缀
            parsed.batteryPercent?.let { 
                // batteryPercent is sent unclamped here, unlike the connection events, which clamp
                // to 0 to 100.
                params.putInt("batteryPercent", it)
                params.putString("batteryPower", "${it}%")
            }
            // 磁盘容量（已使用，KB）
            parsed.diskUsedKB?.let { params.putDouble("diskUsedKB", it.toDouble()) }
            // 磁盘容量（总计，KB）
            parsed.diskTotalKB?.let { params.putDouble("diskTotalKB", it.toDouble()) }
            // USB 信息
            parsed.usbEnabled?.let { params.putBoolean("usbEnabled", it) }
            // 存储使用百分比
            if (parsed.diskUsedKB != null && parsed.diskTotalKB != null && parsed.diskTotalKB!! > 0) {
                // Sent only when both sizes exist and the total is above zero, so a zero total
                // never divides; the result truncates, so 1 of 3 KB gives 33.
                val percent = ((parsed.diskUsedKB!!.toDouble() / parsed.diskTotalKB!!.toDouble()) * 100).toInt()
                params.putInt("storageUsedPercent", percent)
            }
        }

        // 时间戳
        params.putDouble("timestamp", System.currentTimeMillis().toDouble())

        NativePageBridge.emit("DeviceInfoChanged", params)
        // The whole payload map goes into the info log on every device update.
        ALog.i("NativeDataObserver: 成功发送设备信息变化事件：$params")
    }

    /**
     * Sends three events in order: DeviceBindChanged unbound, BluetoothChanged showing a
     * disconnected device with zero battery, and RecordingStatusChanged stopped, so RN can reset
     * every view tied to the device.
     */
    fun emitDeviceUnbound(deviceSn: String) {
        val params = Arguments.createMap()
        params.putBoolean("success", true)
        params.putString("status", "unbound")
        params.putString("deviceSn", deviceSn)
        NativePageBridge.emit("DeviceBindChanged", params)

        // The cached batteryLevel and last-seen status fields are not reset here; later snapshots
        // may still report the old cached level.
        val btParams = Arguments.createMap()
        btParams.putString("status", "disconnected")
        btParams.putString("description", "未连接")
        btParams.putInt("connectState", 0)
        btParams.putBoolean("hasCurrentDevice", false)
        btParams.putString("deviceName", "")
        btParams.putString("deviceId", deviceSn)
        btParams.putString("BatteryPower", "0%")
        btParams.putInt("batteryLevel", 0)
        NativePageBridge.emit("BluetoothChanged", btParams)

        val recParams = Arguments.createMap()
        recParams.putString("status", "stopped")
        recParams.putString("deviceSn", deviceSn)
        recParams.putString("statusDescription", "已停止")
        recParams.putInt("sessionId", 0)
        // startTime and timestamp are fixed at 0.0 rather than read from Ble3Info, so the stopped
        // event does not depend on leftover recording state.
        recParams.putDouble("startTime", 0.0)
        recParams.putInt("scene", 0)
        recParams.putDouble("timestamp", 0.0)
        NativePageBridge.emit("RecordingStatusChanged", recParams)

        ALog.i("NativeDataObserver: Emitted device unbound events for deviceSn=$deviceSn")
    }

}
