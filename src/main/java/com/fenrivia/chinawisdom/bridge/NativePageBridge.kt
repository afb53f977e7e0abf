package com.fenrivia.chinawisdom.bridge

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import com.syvivel.common.utils.ALog
import com.syvivel.common.utils.StrUtils
import com.qihoo.smartvox.device.BindState
import com.qihoo.smartvox.device.DeviceBindManager
import com.qihoo.smartvox.device.DeviceConnectionState
import com.qihoo.smartvox.device.util.logD
import com.fenrivia.chinawisdom.ble3.Ble3Info
import com.fenrivia.chinawisdom.core.http.cache.UserCache
import com.fenrivia.chinawisdom.core.room.AppDatabase
import com.fenrivia.chinawisdom.core.room.DeviceInfoRepository
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.device.RecordStatus
import com.zalneto.qhsdr.device.UIRecordState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

/**
 * React Native module; initialize stores it as the instance that the companion's emit helpers
 * reach, and invalidate clears that reference.
 */
class NativePageBridge(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx) {

    /**
     * Event names are sent to JS as the "type" field of a "DeviceStatusChanged" event, not as
     * separate JS event names; EventLimiter selects its interval by these values.
     */
    private val EVT_RECORDING_STATUS = "RecordingStatusChanged"
    private val EVT_DEVICE_BIND_STATUS = "DeviceBindChanged"
    private val EVT_SYNC_STATUS = "SyncStatusChanged"
    private val EVT_BLE_STATUS_CHNAGED = "BluetoothChanged"
    private val EVT_BATTERY_STATUS = "BatteryStatusChanged"
    private val EVT_MEETING_LIST_CHANGED = "MeetingListChanged"

    /**
     * Used only for a debug-build log in sendEvent; a name outside this set is still queued or
     * sent as usual.
     */
    private val supportedEvents: Set<String> = setOf(
        EVT_RECORDING_STATUS,
        EVT_SYNC_STATUS,
        EVT_DEVICE_BIND_STATUS,
        EVT_BLE_STATUS_CHNAGED,
        EVT_BATTERY_STATUS,
        EVT_MEETING_LIST_CHANGED
    )

    /**
     * Per-instance throttle state; it is reset on host resume, host destroy and invalidate, so the
     * first event of each name after those points is not measured against older timestamps.
     */
    private val eventLimiter = EventLimiter()

    /**
     * Changed only by addListener and removeListeners; it gates sending only when
     * observationDisabled is false.
     */
    private var listenerCount: Int = 0

    /**
     * Set from hasActiveCatalystInstance in initialize, true on host resume and false on host
     * destroy; host pause leaves it unchanged, so events keep flowing while paused.
     */
    private var jsActive: Boolean = false

    companion object {
        private const val TAG = "NativePageBridge"

        /**
         * Shared by all instances and guarded by synchronizing on the map itself. Keys are event
         * names, so only the newest body per name survives, and insertion order decides which name
         * is evicted first.
         */
        private val pendingEvents = LinkedHashMap<String, ReadableMap?>()
        /**
         * Example: with 10 different names parked, parking an 11th new name first removes the
         * earliest-inserted name; parking a name that is already present replaces its body, keeps
         * its position and evicts nothing.
         */
        private const val PENDING_MAX = 10

        /**
         * A WeakReference, so this static field does not keep the module alive after React drops
         * it; it is null before the first initialize and after invalidate.
         */
        private var lastInstanceRef: WeakReference<NativePageBridge>? = null

        /**
         * Static, so only the first getName call in the process calls startNativeListener from
         * there; if that call returns early because no user is logged in, onLogin starts the
         * listeners later.
         */
        private var observersRegistered = false

        /**
         * Returns null whenever no module is initialized or the referenced module has been
         * collected.
         */
        @JvmStatic
        fun getOrNull(): NativePageBridge? = lastInstanceRef?.get()

        /**
         * Throws IllegalStateException when getOrNull returns null, so callers must run only while
         * a React instance is active.
         */
        @JvmStatic
        fun requireInstance(): NativePageBridge =
            getOrNull() ?: throw IllegalStateException("NativePageBridge not initialized yet. Make sure React instance is active.")

        /**
         * Entry point for native code without a module reference. With a live instance it goes
         * through sendEvent, which may still park the event; without one it parks the event here
         * using the same eviction rule as sendEvent.
         */
        @JvmStatic
        fun emit(eventName: String, body: ReadableMap? = null) {
            val inst = getOrNull()
            if (inst != null) {
                inst.sendEvent(eventName, body)
            } else {
                synchronized(pendingEvents) {
                    if (!pendingEvents.containsKey(eventName) && pendingEvents.size >= PENDING_MAX) {
                        pendingEvents.keys.firstOrNull()?.let { pendingEvents.remove(it) }
                    }
                    pendingEvents[eventName] = body
                }
            }
        }

        /**
         * Reports a rename as a bind event with status "bound", so JS receives the new name
         * through the same path it uses for a successful bind.
         */
        @JvmStatic
        fun emitDeviceRenamed(deviceSn: String, newName: String) {
            val body = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("status", "bound")
                putString("deviceSn", deviceSn)
                putString("deviceName", newName)
            }
            emit("DeviceBindChanged", body)
        }

        /**
         * Sends three events in a fixed order: bind status "unbound", a Bluetooth "disconnected"
         * snapshot with zero battery, and recording "stopped". Each one goes through emit, so each
         * is throttled under its own name; a bind event arriving less than 300 ms after the
         * previous bind event is dropped.
         */
        @JvmStatic
        fun emitDeviceUnboundEvent(deviceSn: String) {
            run {
                val body = Arguments.createMap().apply {
                    putBoolean("success", true)
                    putString("status", "unbound")
                    putString("deviceSn", deviceSn)
                }
                emit("DeviceBindChanged", body)
            }

            // Built by hand with the same keys buildBluetoothStatusSnapshot writes, plus
            // batteryLevel, which that builder does not include.
            run {
                val body = Arguments.createMap().apply {
                    putString("status", "disconnected")
                    putString("description", "未连接")
                    putInt("connectState", 0)
                    putBoolean("hasCurrentDevice", false)
                    putString("deviceName", "")
                    putString("deviceId", deviceSn)
                    putString("BatteryPower", "0%")
                    putInt("batteryLevel", 0)
                }
                emit("BluetoothChanged", body)
            }

            // startTime and timestamp are taken from Ble3Info's current record state and written
            // with putDouble.
            run {
                val body = Arguments.createMap().apply {
                    putString("status", "stopped")
                    putString("deviceSn", deviceSn)
                    putString("statusDescription", "已停止")
                    putInt("sessionId", 0)
                    putDouble("startTime", Ble3Info.getRecord().startTime.toDouble())
                    putInt("scene", 0)
                    putDouble("timestamp", Ble3Info.getCurrentRecordDuration().toDouble())
                }
                emit("RecordingStatusChanged", body)
            }

            Timber.tag("NativePageBridge").i("Emitted device unbound events for deviceSn=%s", deviceSn)
        }

        /**
         * Copies and clears the queue under the lock, then sends outside it. sendEvent may park
         * the same names again into the map, which is safe only because iteration runs over the
         * copy. Events go out in insertion order.
         */
        internal fun flushPendingEventsIfAny(inst: NativePageBridge) {
            val toSend: List<Pair<String, ReadableMap?>> = synchronized(pendingEvents) {
                val list = pendingEvents.entries.map { it.key to it.value }
                pendingEvents.clear()
                list
            }
            for ((name, body) in toSend) {
                inst.sendEvent(name, body)
            }
        }
    }

    /**
     * On resume, the limiter reset lets parked events pass throttling as they are flushed; on
     * destroy, new events are parked until the host resumes.
     */
    private val rnLifecycleListener = object : LifecycleEventListener {
        override fun onHostResume() {
            jsActive = true
            eventLimiter.reset()
            flushPendingEventsIfAny(this@NativePageBridge)
        }
        override fun onHostPause() = Unit
        override fun onHostDestroy() {
            jsActive = false
            eventLimiter.reset()
        }
    }

    /**
     * React calls this to get the module name (TAG). The call also starts the native listeners the
     * first time and flushes any parked events.
     */
    override fun getName(): String {
        if (!observersRegistered) {
            startNativeListener(null)
        }
        observersRegistered = true
        flushPendingEventsIfAny(this)
        return TAG
    }

    fun emitRecordingStatus(status: RecordStatus) {
        ALog.w("failed to get  recording sessionId")
    }

    /**
     * Bind status strings sent to JS; BindState.rnStatus maps every BindState onto one of these
     * four values.
     */
    object RnBindStatus {
        const val UNBOUND = "unbound"
        const val BINDING = "binding"
        const val BOUND = "bound"
        const val FAILED = "failed"
    }

    /**
     * CONNECTED and READY share the value "connected", so JS receives the same status for both.
     * The DISCONNECTED value is the string that buildBluetoothStatusSnapshot matches as
     * "disconnecting".
     */
    object RnConnectionStatus {
        const val DISCONNECTED = "disconnecting"
        const val CONNECTING = "connecting"
        const val CONNECTED = "connected"
        const val READY = "connected"
        const val ERROR = "error"
    }

    /**
     * An exhaustive when over the enum: INITED and UNBIND both report "unbound", and CHECKING and
     * BINDING both report "binding". Adding an enum value stops this from compiling until the
     * value is mapped.
     */
    val BindState.rnStatus: String
        get() = when (this) {
            BindState.INITED -> RnBindStatus.UNBOUND
            BindState.CHECKING -> RnBindStatus.BINDING
            BindState.BINDING -> RnBindStatus.BINDING
            BindState.BOUND -> RnBindStatus.BOUND
            BindState.UNBIND -> RnBindStatus.UNBOUND
            BindState.ERROR -> RnBindStatus.FAILED
        }

    /**
     * Same exhaustive mapping for connection states; the resulting string drives the description
     * and connectState values in buildBluetoothStatusSnapshot.
     */
    val DeviceConnectionState.rnStatus: String
        get() = when (this) {
            DeviceConnectionState.DISCONNECTED -> RnConnectionStatus.DISCONNECTED
            DeviceConnectionState.CONNECTING -> RnConnectionStatus.CONNECTING
            DeviceConnectionState.CONNECTED -> RnConnectionStatus.CONNECTED
            DeviceConnectionState.READY -> RnConnectionStatus.READY
            DeviceConnectionState.ERROR -> RnConnectionStatus.ERROR
        }

    /**
     * Produces the BluetoothChanged body. Example: READY gives "connected", connectState 1 and
     * hasCurrentDevice true; CONNECTING gives 2; DISCONNECTED and ERROR give 0, with ERROR taking
     * the else description.
     */
    internal fun buildBluetoothStatusSnapshot(
        connectionState: DeviceConnectionState,
        deviceName: String?,
        deviceId: String?,
        batteryLevel: Int
    ): WritableMap {
        val rnStatus = connectionState.rnStatus
        val description = when (rnStatus) {
            "disconnecting" -> "断开中"
            "connected" -> "已连接"
            "connecting" -> "连接中"
            else -> "未连接"
        }
        // Numeric code for JS: 1 means connected, 2 means connecting, and every other status,
        // including "error", is 0.
        val connectState = when (rnStatus) {
            "connected" -> 1
            "connecting" -> 2
            else -> 0
        }
        val map = Arguments.createMap()
        map.putString("status", rnStatus)
        map.putString("description", description)
        map.putInt("connectState", connectState)
        map.putBoolean("hasCurrentDevice", connectState == 1)
        // Null name or id become empty strings, so JS always receives these keys.
        map.putString("deviceName", deviceName ?: "")
        map.putString("deviceId", deviceId ?: "")
        // Battery is clamped before formatting: 150 becomes "100%" and -5 becomes "0%".
        map.putString("BatteryPower", "${batteryLevel.coerceIn(0, 100)}%")
        return map
    }

    // chargingState: 0 = not charging, 3 = fully charged, anything else = charging
    private fun mapBatteryStatus(level: Int, chargingState: Int?): String {
        // With no known charging state, the level alone does not decide the status; a full battery
        // still reports "unknown".
        if (chargingState == null) {
            return "unknown"
        }
        if (chargingState == 3) {
            return "full"
        }
        // Example: level 100 with state 0 gives "full", level 80 with state 0 gives "discharging",
        // and level 80 with state 1 gives "charging".
        if (chargingState == 0) {
            return if (level >= 100) "full" else "discharging"
        }
        return "charging"
    }

    /**
     * Does nothing for a null SN. Otherwise it reads the stored device row on IO, takes the name
     * from that row or falls back to the live session's serial number, takes battery from the
     * session or 0, and sends a BluetoothChanged snapshot from the main thread.
     */
    fun emitDeviceInfo(deviceSN: String?, state: DeviceConnectionState) {
        logD("emitDeviceInfo: sn: $deviceSN, state:$state")
        if (deviceSN == null) {
            return
        }
        // A new scope is created per call and is never cancelled, so the work continues even if
        // the module is invalidated meanwhile.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            try {
                val deviceEntity = DeviceInfoRepository(reactCtx).getByDeviceSnSync(deviceSN)
                TaskRecordRepository(reactCtx)
                val deviceSession = RecorderServiceBridge.currentService()?.getSession(deviceSN)
                val deviceName = deviceEntity?.name ?: deviceSession?.serialNumber
                val batteryLevel = deviceSession?.lastBatteryPercent() ?: 0
                // Runs as a child of the IO coroutine, so sendEvent and the map it builds are
                // handled on the main thread.
                launch(Dispatchers.Main) {
                    sendEvent(
                        EVT_BLE_STATUS_CHNAGED,
                        buildBluetoothStatusSnapshot(state, deviceName, deviceSN, batteryLevel)
                    )
                }
            } catch (e: Exception) {
                // If the database read or anything before the send throws, the event is still
                // sent, using only session data: the serial number as the name and the battery
                // from the session or 0.
                logD("emitDeviceInfo error: ${e.message}")
                launch(Dispatchers.Main) {
                    val deviceSession = RecorderServiceBridge.currentService()?.getSession(deviceSN)
                    sendEvent(
                        EVT_BLE_STATUS_CHNAGED,
                        buildBluetoothStatusSnapshot(
                            state,
                            deviceSession?.serialNumber,
                            deviceSN,
                            deviceSession?.lastBatteryPercent() ?: 0
                        )
                    )
                }
            }
        }
    }

    /**
     * Resolves true and does nothing else; startNativeListener calls it with a null promise.
     */
    @ReactMethod
    fun startDeviceBindStatusListener(promise: Promise?) {
        promise?.resolve(true)
    }

    /**
     * Resolves true and does nothing else; stopNativeListener calls it with a null promise.
     */
    @ReactMethod
    fun stopDeviceBindStatusListener(promise: Promise?) {
        promise?.resolve(true)
    }

    fun makeRecordingStatusResponse(status: RecordStatus): ReadableMap? {
        var sessionId = 0

        when (status.state) {
            UIRecordState.STOPPED -> {
                sessionId = status.startResponse?.sessionId
                    ?: status.pauseResponse?.sessionId
                    ?: status.resumeResponse?.sessionId
                    ?: 0
            }

            UIRecordState.RCORDING -> {
                sessionId = status.startResponse?.sessionId
                    ?: status.pauseResponse?.sessionId
                    ?: status.resumeResponse?.sessionId
                    ?: 0
            }

            UIRecordState.PAUSED -> {
                sessionId = status.startResponse?.sessionId
                    ?: status.pauseResponse?.sessionId
                    ?: status.resumeResponse?.sessionId
                    ?: 0
            }

            UIRecordState.RESUME -> {
                sessionId = status.startResponse?.sessionId
                    ?: status.pauseResponse?.sessionId
                    ?: status.resumeResponse?.sessionId
                    ?: 0
            }
        }
        sessionId
        return null
    }

    @ReactMethod
    fun startRecordingStatusListener(promise: Promise?) {
        promise?.resolve(true)
    }

    @ReactMethod
    fun stopRecordingStatusListener(promise: Promise?) {
        promise?.resolve(true)
    }

    /**
     * Ignores its arguments and opens nothing; it always resolves success with a message naming
     * the RN page to use. The next three methods follow the same pattern.
     */
    @ReactMethod
    fun openRecordingDetail(deviceSn: String?, sessionId: Int?, promise: Promise) {
        val resp = Arguments.createMap().apply {
            putBoolean("success", true)
            putString("message", "Deprecated: Please use RN RecordingDetail page")
        }
        promise.resolve(resp)
    }

    @ReactMethod
    fun openDeviceDetail(deviceInfo: ReadableMap, promise: Promise) {
        val resp = Arguments.createMap().apply {
            putBoolean("success", true)
            putString("message", "Deprecated: Please use RN DeviceInfo page")
        }
        promise.resolve(resp)
    }

    @ReactMethod
    fun openDeviceBinding(promise: Promise) {
        val resp = Arguments.createMap().apply {
            putBoolean("success", true)
            putString("message", "Deprecated: Please use RN DeviceSearch page")
        }
        promise.resolve(resp)
    }

    @ReactMethod
    fun openRecordingFileList(promise: Promise) {
        val resp = Arguments.createMap().apply {
            putBoolean("success", true)
            putString("message", "Deprecated: Please use RN DeviceSync page")
        }
        promise.resolve(resp)
    }

    fun emitRecordingStatus() {
    }

    private var isSyncStatusMonitoring = false
    /**
     * Non-null means the observer has been started; stopTaskRecordObserver relies on this to
     * decide whether there is anything to remove.
     */
    private var taskRecordObserver: Observer<List<TaskRecordEntity>>? = null
    /** The LiveData taskRecordObserver observes, for its removal. */
    private var taskRecordLiveData: LiveData<List<TaskRecordEntity>>? = null
    /**
     * Last list the observer delivered. It is used by getSyncStatus through the no-argument
     * makeFileSyncStatusResponse; while it is null, that response is all zeros with status
     * "stopped".
     */
    private var cachedTaskRecords: List<TaskRecordEntity>? = null
    /**
     * Fingerprint and send time of the last sync event from the observer, used to skip identical
     * content within 10 seconds; both are cleared on stop.
     */
    private var lastSyncStatusContent: String? = null
    private var lastSyncStatusSentTime = 0L

    /**
     * Builds a comparison key from the sync map, filling in defaults for missing keys. Example:
     * pending 3 and completed 2 give "true|3|2|5|syncing". A null key or a failure reading the map
     * returns null, and the observer then sends nothing.
     */
    private fun syncStatusToString(syncTaskStatus: ReadableMap?): String? {
        if (syncTaskStatus == null) {
            ALog.w("NativePageBridge: syncStatus is null in syncStatusToString")
            return null
        }
        
        try {
            val isSyncing = if (syncTaskStatus.hasKey("isSyncing")) {
                syncTaskStatus.getBoolean("isSyncing")
            } else {
                false
            }
            val pendingFilesCount = if (syncTaskStatus.hasKey("pendingFilesCount")) {
                syncTaskStatus.getInt("pendingFilesCount")
            } else {
                0
            }
            val completedFilesCount = if (syncTaskStatus.hasKey("completedFilesCount")) {
                syncTaskStatus.getInt("completedFilesCount")
            } else {
                0
            }
            val totalFilesCount = if (syncTaskStatus.hasKey("totalFilesCount")) {
                syncTaskStatus.getInt("totalFilesCount")
            } else {
                0
            }
            val status = if (syncTaskStatus.hasKey("status")) {
                syncTaskStatus.getString("status")
            } else {
                "stopped"
            }
            
            return "$isSyncing|$pendingFilesCount|$completedFilesCount|$totalFilesCount|$status"
        } catch (e: Exception) {
            ALog.e("NativePageBridge: Error converting syncStatus to string", e)
            return null
        }
    }

    /**
     * Restarts the observer if one is already running. It needs a logged-in user with a non-empty
     * staff value, and registers observeForever on the main looper because LiveData requires that;
     * off the main thread it posts the registration.
     */
    private fun startTaskRecordObserver() {
        try {
            if (taskRecordObserver != null) {
                ALog.w("NativePageBridge: TaskRecord observer already started, stopping first")
                stopTaskRecordObserver()
            }

            // A failure while reading the cached user is treated like an empty staff value, so no
            // observer starts.
            val currentUserStaff = try {
                val user = UserCache.getUser()
                user?.staff ?: ""
            } catch (e: Exception) {
                ALog.e("NativePageBridge: Failed to get current user staff", e)
                ""
            }

            if (currentUserStaff.isEmpty()) {
                ALog.w("NativePageBridge: Current user staff is empty, cannot start TaskRecord observer")
                return
            }

            val taskRecordDao = AppDatabase.getInstance(reactCtx).taskRecordDao()
            // Assigned before registration so that the posted registration can check whether a
            // stop already cleared it.
            taskRecordObserver = Observer<List<TaskRecordEntity>> { taskRecords ->
                try {
                    cachedTaskRecords = taskRecords
                    
                    val syncStatus = try {
                        makeFileSyncStatusResponse(taskRecords)
                    } catch (e: Exception) {
                        ALog.e("NativePageBridge: Error in makeFileSyncStatusResponse", e)
                        null
                    }
                    if (syncStatus != null) {
                        val syncStatusString = syncStatusToString(syncStatus)
                        if (syncStatusString != null) {
                            val currentTime = System.currentTimeMillis()
                            // Example: the same fingerprint at 0 ms and again at 9000 ms is
                            // skipped; at 10000 ms it is sent again. The fingerprint is recorded
                            // even when sendEvent only parks the event.
                            if (syncStatusString == lastSyncStatusContent && 
                                currentTime - lastSyncStatusSentTime < 10000) {
                                ALog.d("NativePageBridge: TaskRecord observer triggered but skipped (same content within 10s), task count: ${taskRecords.size}")
                            } else {
                                sendEvent(EVT_SYNC_STATUS, syncStatus)
                                lastSyncStatusContent = syncStatusString
                                lastSyncStatusSentTime = currentTime
                                ALog.d("NativePageBridge: TaskRecord observer triggered and sent, task count: ${taskRecords.size}, content: $syncStatusString")
                            }
                        }
                    }
                } catch (e: Exception) {
                    ALog.e("NativePageBridge: Error in TaskRecord observer", e)
                }
            }

            // On the main thread, registration happens immediately and the LiveData is stored for
            // later removal.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                val liveData = taskRecordDao.getSyncTasksWithSubmitByUserLive(currentUserStaff)
                if (liveData != null) {
                    liveData.observeForever(taskRecordObserver!!)
                    taskRecordLiveData = liveData
                } else {
                    ALog.e("NativePageBridge: getSyncTasksWithSubmitByUserLive returned null for user: $currentUserStaff")
                }
            } else {
                // taskRecordLiveData is set only when this posted block runs; a stop before then
                // finds it null and removes nothing, which is why the block checks the observer
                // first.
                Handler(Looper.getMainLooper()).post {
                    val liveData = taskRecordDao.getSyncTasksWithSubmitByUserLive(currentUserStaff)
                    // The observer may have been stopped before this runs
                    val observer = taskRecordObserver
                    if (liveData != null && observer != null) {
                        liveData.observeForever(observer)
                        taskRecordLiveData = liveData
                    } else {
                        ALog.e("NativePageBridge: getSyncTasksWithSubmitByUserLive returned null for user: $currentUserStaff")
                    }
                }
            }

            ALog.i("NativePageBridge: TaskRecord observer started for user: $currentUserStaff")
        } catch (e: Exception) {
            ALog.e("NativePageBridge: Failed to start TaskRecord observer", e)
        }
    }

    /**
     * Same effect as stopTaskRecordObserver; stopNativeListener calls both, and the second call
     * finds nothing started and returns early.
     */
    fun stopSyncStatusMonitoring() {
      stopTaskRecordObserver()
    }

    /**
     * Returns early if the observer was never started. Removal happens on the main looper, like
     * registration, while the fields are cleared at once on the calling thread. Resetting the
     * fingerprint means the next start sends its first status without the 10-second skip.
     */
    private fun stopTaskRecordObserver() {
        try {
            if (taskRecordObserver == null) {
                ALog.d("NativePageBridge: TaskRecord observer not started, skip stopping")
                return
            }

            // Captured before the fields are cleared below, because the posted removal runs after
            // taskRecordObserver is already null. The registration may still be posted: it checks
            // taskRecordObserver before observing.
            val observer = taskRecordObserver!!
            val liveData = taskRecordLiveData

            if (Looper.myLooper() == Looper.getMainLooper()) {
                liveData?.removeObserver(observer)
            } else {
                Handler(Looper.getMainLooper()).post {
                    liveData?.removeObserver(observer)
                }
            }

            taskRecordObserver = null
            taskRecordLiveData = null
            cachedTaskRecords = null
            lastSyncStatusContent = null
            lastSyncStatusSentTime = 0L
            ALog.i("NativePageBridge: TaskRecord observer stopped")
        } catch (e: Exception) {
            ALog.e("NativePageBridge: Failed to stop TaskRecord observer", e)
        }
    }

    /**
     * Counts records by currentStep: step 1 adds to pending, steps 2 and 3 add to completed, step
     * 4 only affects the syncing flag, and other steps are counted nowhere. The status string
     * prefers "syncing", then "failed", then "stopped". A null list gives zeros and "stopped".
     */
    private fun makeFileSyncStatusResponse(syncTasks: List<TaskRecordEntity>?): ReadableMap {
        val response = Arguments.createMap()

        try {
            val status = syncTasks
            var pendingFilesCount = 0
            var completedFilesCount = 0
            var isSyncing = false
            var hasError = false
            
            status?.forEach { record ->
                when (record.currentStep) {
                    1 -> {
                        pendingFilesCount++
                        try {
                            // A step 1 record marks syncing only when its stepStatus is 1 or 3 and
                            // its deviceSn equals Ble3Info.deviceSn; if either SN is null, it
                            // stays only pending.
                            if (record.stepStatus == 1 || record.stepStatus == 3) {
                                if (record.deviceSn != null && Ble3Info.deviceSn != null) {
                                    if (StrUtils.equals(record.deviceSn, Ble3Info.deviceSn)) {
                                        isSyncing = true
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            ALog.e("NativePageBridge: Error checking FILE_SYNC task", e)
                        }
                    }
                    2, 3 -> {
                        completedFilesCount++
                        if (record.stepStatus == 1 || record.stepStatus == 2) {
                            isSyncing = true
                        }
                    }
                    4 -> {
                        if (record.stepStatus == 1 || record.stepStatus == 2) {
                            isSyncing = true
                        }
                    }
                }
                
                try {
                    // Any record whose SN differs from the current Ble3Info SN marks an error, as
                    // do step 6 and stepStatus 3. Example: with current SN A, records (1,0,A),
                    // (2,2,A) and (6,0,A) give pending 1, completed 1, and status "syncing",
                    // because syncing takes priority over the error.
                    if (record.deviceSn != null && Ble3Info.deviceSn != null) {
                        if (StrUtils.notEquals(record.deviceSn, Ble3Info.deviceSn)) {
                            hasError = true
                        }
                    }
                } catch (e: Exception) {
                    ALog.e("NativePageBridge: Error checking failed task", e)
                }
                if (record.currentStep == 6) hasError = true
                if (record.stepStatus == 3) hasError = true
            }
            
            // Step 4 records and any other steps are excluded from the total.
            val totalFilesCount = pendingFilesCount + completedFilesCount
            
            val statusString = when {
                isSyncing -> "syncing"
                hasError -> "failed"
                else -> "stopped"
            }
            
            // The "isSyncing" key comes from the pending count, independent of the flag that picks
            // the status string: a step 2 record with stepStatus 1 and no pending records gives
            // isSyncing false with status "syncing".
            response.putBoolean("isSyncing", pendingFilesCount > 0)
            response.putInt("pendingFilesCount", pendingFilesCount)
            response.putInt("completedFilesCount", completedFilesCount)
            response.putInt("totalFilesCount", totalFilesCount)
            response.putString("status", statusString)
            ALog.d("NativePageBridge: Sync status - pending: $pendingFilesCount, completed: $completedFilesCount, total: $totalFilesCount, syncing: ${pendingFilesCount > 0}, status: $statusString")
            
        } catch (e: Exception) {
            // On failure the response is rebuilt with the same zero "stopped" values as
            // makeFakeSyncStatusResponse.
            ALog.e("NativePageBridge: Error in makeFileSyncStatusResponse", e)
            response.putBoolean("isSyncing", false)
            response.putInt("pendingFilesCount", 0)
            response.putInt("completedFilesCount", 0)
            response.putInt("totalFilesCount", 0)
            response.putString("status", "stopped")
        }
        
        return response
    }

    /**
     * Uses the observer's cached list, so it reads no database and reflects only the observer's
     * last delivery.
     */
    fun makeFileSyncStatusResponse(): ReadableMap {
        return makeFileSyncStatusResponse(cachedTaskRecords)
    }

    /**
     * Fixed all-zero "stopped" body, sent on logout. Its remaining count of 0 lets it pass
     * EventLimiter inside the sync interval.
     */
    private fun makeFakeSyncStatusResponse(): ReadableMap {
        val response = Arguments.createMap()
        response.putBoolean("isSyncing", false)
        response.putInt("pendingFilesCount", 0)
        response.putInt("completedFilesCount", 0)
        response.putInt("totalFilesCount", 0)
        response.putString("status", "stopped")
        return response
    }

    /**
     * Resolves with {success: true, sync: …} built from the cached records.
     */
    @ReactMethod
    fun getSyncStatus(promise: Promise) {
        try {
            val resp = Arguments.createMap().apply {
                putBoolean("success", true)
                putMap("sync", makeFileSyncStatusResponse())
            }
            promise.resolve(resp)
        } catch (e: Exception) {
            promise.reject("GET_SYNC_STATUS", "Failed to get file syncing status: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getCurrentRecordingStatus(promise: Promise) {
        try {
            promise.reject("RECORD_STATUS_ERROR", "Failed to get recording sessionId")
        } catch (e: Exception) {
            promise.reject("RECORD_STATUS_ERROR", "Failed to get recording status: ${e.message}", e)
        }
    }

    /**
     * Called by JS, by onLogin, and from the first getName. After the login check it starts the
     * NativeDataObserver singleton once, calls the two no-op listener starters, restarts the
     * task-record observer and flushes parked events.
     */
    @ReactMethod
    fun startNativeListener(promise: Promise?) {
        ALog.e("直接到这里了startNativeListener")
        try {
            if (UserCache.isNotLogin()) {
                ALog.e("还没登录，暂时跳过")
                promise?.resolve(Arguments.createMap().apply {
                    putBoolean("success", false)
                    putString("message", "Not logged in")
                })
                return
            }
            // Listeners start only for a logged-in user. A call before login resolves the promise
            // with success false.
            ALog.i("NativePageBridge: Starting native listeners")

            // initialize and startObserving run only when the singleton is not already observing,
            // so repeated calls do not initialize it twice.
            val nativeDataObserver = NativeDataObserver.getInstance()
            if (!nativeDataObserver.isObserving()) {
                nativeDataObserver.initialize(reactCtx)
                nativeDataObserver.startObserving()
                ALog.i("NativePageBridge: NativeDataObserver started successfully")
            } else {
                ALog.w("NativePageBridge: NativeDataObserver already observing, skip")
            }

            startRecordingStatusListener(null)
            startDeviceBindStatusListener(null)

            // Must follow the login check, because the observer needs the cached user's staff
            // value.
            startTaskRecordObserver()

            flushPendingEventsIfAny(this)

            promise?.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "Native listeners started successfully")
            })

        } catch (e: Exception) {
            ALog.e("NativePageBridge: Failed to start native listeners", e)
            promise?.reject("START_LISTENER_ERROR", "Failed to start native listeners: ${e.message}", e)
        }
    }

    /**
     * Stops the NativeDataObserver singleton if it is observing, then stops the task-record
     * observer; parked events stay queued.
     */
    @ReactMethod
    fun stopNativeListener(promise: Promise?) {
        try {
            ALog.i("NativePageBridge: Stopping native listeners")
            
            val nativeDataObserver = NativeDataObserver.getInstance()
            if (nativeDataObserver.isObserving()) {
                nativeDataObserver.stopObserving()
                ALog.i("NativePageBridge: NativeDataObserver stopped successfully")
            } else {
                ALog.w("NativePageBridge: NativeDataObserver not observing, skip")
            }
            
            stopRecordingStatusListener(null)
            stopDeviceBindStatusListener(null)

            stopSyncStatusMonitoring()

            stopTaskRecordObserver()
            
            promise?.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "Native listeners stopped successfully")
            })
            
        } catch (e: Exception) {
            ALog.e("NativePageBridge: Failed to stop native listeners", e)
            promise?.reject("STOP_LISTENER_ERROR", "Failed to stop native listeners: ${e.message}", e)
        }
    }

    /**
     * Resolves a success map on the UI thread and calls nothing else; the catch passes a failure
     * of resolve itself back to the promise.
     */
    @ReactMethod
    fun connectBoundDevice(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            try {
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putString("message", "设备连接成功")
                })
            } catch (e: Throwable) {
                promise.reject(e)
            }
        }
    }

    /**
     * Reads the stored device row on IO and rejects DEVICE_NOT_FOUND when the row is missing.
     * Otherwise it merges three sources: the row's JSON deviceInfo, then the live session's last
     * snapshot, then the session's last single values. It resolves or rejects on the main thread.
     */
    @ReactMethod
    fun getDeviceDetail(deviceSn: String, promise: Promise) {

        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            try {
                val deviceInfoRepo = DeviceInfoRepository(reactCtx)
                val deviceEntity = deviceInfoRepo.getByDeviceSnSync(deviceSn)
                
                if (deviceEntity == null) {
                    launch(Dispatchers.Main) {
                        promise.reject("DEVICE_NOT_FOUND", "设备不存在: $deviceSn")
                    }
                    return@launch
                }

                // Blank or unparsable JSON becomes null, so the snapshot and session values are
                // used instead of failing the request.
                val deviceInfo = try {
                    if (deviceEntity.deviceInfo.isNullOrEmpty()) {
                        null
                    } else {
                        val gson = Gson()
                        gson.fromJson(deviceEntity.deviceInfo, DeviceInfoEntity.DeviceInfo::class.java)
                    }
                } catch (e: Exception) {
                    ALog.e("[NativePageBridge] 解析设备信息JSON失败", e)
                    null
                }

                val svc = RecorderServiceBridge.currentService()
                val deviceSession = svc?.getSession(deviceSn)
                val snapshot = deviceSession?.lastDeviceInfoSnapshot()
                
                val deviceInfoMap = Arguments.createMap().apply {
                    putString("deviceName", deviceEntity.name ?: "")
                    putString("deviceNo",deviceEntity.deviceNo?:"")
                    putString("deviceSn", deviceSn)
                }

                // Example: JSON battery null and snapshot 60 give 60; with no source at all, 0 is
                // used, and a null charging state then yields "unknown".
                val batteryPercent = deviceInfo?.batteryPercent ?: snapshot?.batteryPercent ?: deviceSession?.lastBatteryPercent() ?: 0
                val chargingState = snapshot?.chargingState ?: deviceSession?.lastChargingState()
                val batteryStatus = mapBatteryStatus(batteryPercent, chargingState)
                // This state comes from DeviceBindManager and is not keyed by deviceSn, so
                // bluetoothStatus shows the bind manager's current connection state whichever SN
                // was requested.
                val connectionState = DeviceBindManager.connectionState.state
                val bluetoothStatus = buildBluetoothStatusSnapshot(connectionState, deviceEntity.name ?: "", deviceSn, batteryPercent)
                
                val rawInfoMap = Arguments.createMap().apply {
                    putMap("deviceInfo", deviceInfoMap)
                    putMap("bluetoothStatus", bluetoothStatus)
                    putInt("batteryLevel", batteryPercent)
                    putString("batteryStatus", batteryStatus)
                    putBoolean("isConnected", deviceSession?.isConnected ?: false)
                    
                    // putString returns Unit, which is non-null, so the snapshot's version is used
                    // only when the JSON version is null; with neither, romVersion is left out.
                    deviceInfo?.version?.let { putString("romVersion", it) }
                        ?: snapshot?.romVersion?.let { putString("romVersion", it) }
                    
                    // The micGain map is added whenever the snapshot has one, even if both gains
                    // are null and the map is empty.
                    snapshot?.micGain?.let {
                        val micGainMap = Arguments.createMap()
                        it.mainGain?.let { micGainMap.putInt("main", it) }
                        it.mcuGain?.let { micGainMap.putInt("mcu", it) }
                        putMap("micGain", micGainMap)
                    }

                    val usedKB = deviceInfo?.diskUsedKB ?: snapshot?.storage?.usedKb
                    val totalKB = deviceInfo?.diskTotalKB ?: snapshot?.storage?.totalKb

                    // Storage is added when either size is known; each size comes first from JSON
                    // and then from the snapshot, and raw text comes only from the snapshot.
                    if (usedKB != null || totalKB != null) {
                        val storageMap = Arguments.createMap()
                        usedKB?.toDouble()?.let { storageMap.putDouble("usedKb", it) }
                        totalKB?.toDouble()?.let { storageMap.putDouble("totalKb", it) }
                        snapshot?.storage?.raw?.let { storageMap.putString("raw", it) }
                        putMap("storage", storageMap)
                    }

                    // wifiEnabled comes only from the snapshot, and usbEnabled prefers JSON;
                    // either key is omitted when no source has it.
                    snapshot?.wifiEnabled?.let { putBoolean("wifiEnabled", it) }
                    val usbEnabled = deviceInfo?.usbEnabled ?: snapshot?.usbEnabled
                    if (usbEnabled != null) putBoolean("usbEnabled", usbEnabled)
                }
                
                ALog.i("[NativePageBridge] 设备详情: $rawInfoMap")
                
                launch(Dispatchers.Main) {
                    val response = Arguments.createMap().apply {
                        putBoolean("success", true)
                        putMap("detail", rawInfoMap)
                    }
                    promise.resolve(response)
                }
                
            } catch (e: Throwable) {
                ALog.e("[NativePageBridge] 获取设备详情失败", e)
                launch(Dispatchers.Main) {
                    promise.reject("GET_DEVICE_ERROR", "Failed to get device detail: ${e.message}", e)
                }
            }
        }
    }


    /**
     * Ignores deviceSN and uses Ble3Info's current session. It rejects when that session is not
     * connected; otherwise it calls startRecording(0) and resolves success one second later on the
     * main looper, without checking the recording's outcome.
     */
    @ReactMethod
    fun startRecording(deviceSN: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val deviceSession = Ble3Info.deviceSession
            if(Ble3Info.isDeviceConnected && deviceSession != null){
                deviceSession.startRecording(0)
                Handler(Looper.getMainLooper()).postDelayed({
                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("message", "录音开始成功")
                    })
                }, 1000)
            }else{
                promise.reject("START_RECORD_FAILED", "设备未连接")
            }
        }
    }

    /**
     * After the listeners stop, a zero sync status is sent so JS clears its counts; it goes
     * through sendEvent and may be parked if JS is not ready.
     */
    fun onLogout() {
       stopNativeListener(null)
        sendEvent(EVT_SYNC_STATUS, makeFakeSyncStatusResponse())
         DeviceBindManager.sn()
        emitRecordingStatus( RecordStatus( UIRecordState.STOPPED))
    }

    /**
     * Starts the listeners that were skipped before login.
     */
    fun onLogin() {
        startNativeListener(null)
    }

    /**
     * Falls back to the context's activity when the module's own currentActivity is null.
     */
    private fun getActiveActivity(): Activity? = currentActivity ?: reactCtx.currentActivity

    /**
     * Makes this the instance that emit() and getOrNull() return, and flushes parked events right
     * away if the catalyst instance is already active. Otherwise the flush waits for resume,
     * getName, addListener or startNativeListener.
     */
    override fun initialize() {
        super.initialize()
        lastInstanceRef = WeakReference(this)
        jsActive = reactCtx.hasActiveCatalystInstance()
        if (jsActive) flushPendingEventsIfAny(this)
        reactCtx.addLifecycleEventListener(rnLifecycleListener)
    }

    /**
     * Parked events are not cleared here, so a later instance can still flush them.
     */
    override fun invalidate() {
        lastInstanceRef = null
        reactCtx.removeLifecycleEventListener(rnLifecycleListener)
        eventLimiter.reset()
        stopTaskRecordObserver()
        super.invalidate()
    }

    /**
     * React Native's event emitter calls this when JS subscribes. The count is always positive
     * after the increment, so every call flushes.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount += 1
        if (listenerCount > 0) {
            flushPendingEventsIfAny(this)
        }
    }

    /**
     * Clamped at zero: a count of 2 minus 5 gives 0, never a negative value.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        listenerCount = (listenerCount - count).coerceAtLeast(0)
    }

    /**
     * Defaults to true, which means the listener count does not block sending; JS can set it to
     * false so events wait until at least one listener is registered.
     */
    private var observationDisabled: Boolean = true

    @ReactMethod
    fun setObservationDisabled(disabled: Boolean) {
        observationDisabled = disabled
    }

    /**
     * Order of checks: a debug log for unknown names, parking when JS cannot receive, then
     * throttling, then emitting on the UI thread. Parked events are not throttled until they are
     * flushed, and then they can still be dropped by the limiter.
     */
    public fun sendEvent(eventName: String, body: ReadableMap? = null) {
        if (ALog.APP_IS_DEBUG && eventName !in supportedEvents) {
            Timber.tag("NativePageBridge").e(
                "`%s` is not supported by %s. Supported: `%s`".format(
                    eventName,
                    name,
                    supportedEvents.joinToString("`, `")
                )
            )
        }

        if (eventName == EVT_SYNC_STATUS) {
            val bodyContent = body?.toString() ?: "null"
            ALog.e("发送 EVT_SYNC_STATUS event: eventName=$eventName, body=$bodyContent")
        }

        // Queue the event until JS is ready to receive it
        if (!reactCtx.hasActiveCatalystInstance() || !jsActive || (!observationDisabled && listenerCount <= 0)) {
            Timber.tag("NativePageBridge")
                .w(
                    "JS not ready. Queue event `%s` (listenerCount=%d, jsActive=%s, catalyst=%s)",
                    eventName,
                    listenerCount,
                    jsActive,
                    reactCtx.hasActiveCatalystInstance()
                )
            // Parking happens when the catalyst instance is inactive, when jsActive is false, or
            // when listener gating is enabled with no listeners registered; it uses the same
            // eviction rule as emit().
            synchronized(pendingEvents) {
                if (!pendingEvents.containsKey(eventName) && pendingEvents.size >= PENDING_MAX) {
                    pendingEvents.keys.firstOrNull()?.let { pendingEvents.remove(it) }
                }
                pendingEvents[eventName] = body
            }
            return
        }

        // An event the limiter rejects is dropped, not parked.
        if (!eventLimiter.allow(eventName, body)) return

        // Failures while emitting are logged and not rethrown, so callers on other threads are
        // unaffected.
        UiThreadUtil.runOnUiThread {
            try {
                val root = Arguments.createMap()
                root.putString("type", eventName)
                root.putMap("data", body)
                reactCtx
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("DeviceStatusChanged", root)
            } catch (e: Throwable) {
                Timber.tag("NativePageBridge").e(e, "Error sending event `%s`", eventName)
            }
        }
    }

    /**
     * Throttles each event name by a minimum interval measured with SystemClock.uptimeMillis. It
     * is an inner class so that it can read the module's event-name fields.
     */
    private inner class EventLimiter(
        private val defaultIntervalMs: Long = 100L
    ) {
        private val lastEmitAt: MutableMap<String, Long> = mutableMapOf()

        /**
         * -1 means no sync event has passed yet; reset restores it.
         */
        private var lastSyncRemaining: Int = -1

        fun allow(eventName: String, body: ReadableMap?): Boolean {
            val now = SystemClock.uptimeMillis()

            // For a name that has never been sent, the gap is the full uptime, which is far above
            // any interval here, so the first event passes.
            val last = lastEmitAt[eventName] ?: 0L

            // Example: two DeviceBindChanged events 200 ms apart drop the second, while two
            // BatteryStatusChanged events 200 ms apart both pass under the 100 ms default.
            val minInterval = when (eventName) {
                EVT_SYNC_STATUS -> 100L

                EVT_RECORDING_STATUS-> 100L

                EVT_DEVICE_BIND_STATUS -> 300L

                else -> defaultIntervalMs
            }

            // Sync status passes the interval check whenever the remaining file count changes
            if (eventName == EVT_SYNC_STATUS && body != null) {
                try {
                    val total = if (body.hasKey("totalFilesCount")) body.getInt("totalFilesCount") else 0
                    val completed = if (body.hasKey("completedFilesCount")) body.getInt("completedFilesCount") else 0
                    // With the bodies built in this module, total minus completed equals the
                    // pending count.
                    val remaining: Int = total-completed

                    // Only a rise of at least one file, or reaching zero, overrides the interval.
                    val shouldEmitByRemaining = (remaining - lastSyncRemaining) >= 1 || remaining == 0

                    // Example: with lastSyncRemaining 5 and remaining 4, the difference is -1, so inside
                    // the 100 ms window the event is dropped; a rise to 6 or a drop to 0 passes at
                    // once. The first sync event always passes because lastSyncRemaining starts at -1.
                    if ((now - last) < minInterval && !shouldEmitByRemaining) {
                        return false
                    }
                    lastEmitAt[eventName] = now
                    lastSyncRemaining = remaining
                    return true
                } catch (e: Throwable) {
                }
            }

            // Reached by non-sync events, by a sync event with a null body, and by a sync body
            // that threw while being read.
            if ((now - last) >= minInterval) {
                lastEmitAt[eventName] = now
                return true
            }

            return false
        }

        /**
         * Clears every timestamp and the remaining count, so the next event of each name passes at
         * once.
         */
        fun reset() {
            lastEmitAt.clear()
            lastSyncRemaining = -1
        }
    }

}
