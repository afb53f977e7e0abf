/*
 * Runs one BLE GATT connection and a single ordered queue of characteristic and descriptor writes.
 * Connecting triggers service discovery, then CCCD writes that enable notifications, then an MTU
 * request. The write gate opens and onServicesReady(true) fires only when services, CCCDs and MTU
 * are all settled, and only then can queued command and OTA writes run. Queue state changes only
 * on writeWorker, a single thread; GATT callbacks arrive on other threads and hop onto it.
 * Completions, failures, busy-retry timers and a per-write watchdog each clear the current task
 * and call tryStartNextTask to keep the queue moving.
 */
package com.zalneto.qhsdr.airecorderk.sdk

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * BLE GATT transport: characteristic and descriptor writes are serialized on a dedicated
 * write worker, callbacks are dispatched on per-characteristic workers.
 */
class BleTransport(
    context: Context,
    private val listener: Listener
) {

    companion object {
        private const val TAG = "BleTransport"

        /**
         * This is the descriptor that enqueueEnableNotify fills with the enable-notification or
         * enable-indication value.
         */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * This is how long requestMtuWithFallback waits for onMtuChanged before treating the MTU
         * as ready anyway.
         */
        private const val MTU_READY_TIMEOUT_MS = 1_200L

        /**
         * Busy backoff starts at 30 ms and doubles, up to 300 ms. A task fails after 6 busy
         * retries or 3 s after it was created, whichever comes first.
         */
        private const val BUSY_RETRY_BASE_DELAY_MS = 30L
        private const val BUSY_RETRY_MAX_DELAY_MS = 300L
        private const val BUSY_RETRY_MAX_ATTEMPTS = 6
        private const val BUSY_TOTAL_TIMEOUT_MS = 3_000L

        /**
         * A write that expects a response is failed if no onCharacteristicWrite arrives within
         * this time, and the queue then moves on.
         */
        private const val WRITE_WATCHDOG_TIMEOUT_MS = 2_000L
        /**
         * checkSoftRebootNeeded logs and restarts counting once write failures plus watchdog
         * timeouts together reach this count.
         */
        private const val FAILURE_THRESHOLD = 5
        private const val MAX_RECONNECT_TRIES = 0
    }

    /**
     * Most callbacks are posted to defaultWorker or to a per-characteristic worker. The exceptions
     * are onDisconnected, which runs on the GATT callback thread, and the watchdog's onError,
     * which runs on writeWorker. Implementations must not assume a single thread.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected(status: Int, fromUser: Boolean)
        fun onServicesReady(ok: Boolean)
        fun onNotification(charUuid: UUID, data: ByteArray)
        fun onWriteDone(data: ByteArray?, ok: Boolean)
        fun onError(data: ByteArray?, msg: String, t: Throwable?)
        fun onTransportResetRequested(reason: String)
    }

    /**
     * The busy fields belong to each task. handleBusy advances them, and they are reset once a
     * submission is accepted. enqueuedAtMs, set at creation, bounds the total time spent retrying
     * while busy.
     */
    private sealed class GattTask(
        val enqueuedAtMs: Long = SystemClock.elapsedRealtime(),
        var busyRetryCount: Int = 0,
        var busyDelayMs: Long = BUSY_RETRY_BASE_DELAY_MS
    ) {
        /**
         * strictOrdering is set only for writes to the OTA characteristic, and those writes always
         * expect a response.
         */
        class Characteristic(
            val characteristic: BluetoothGattCharacteristic,
            val payload: ByteArray,
            val expectResponse: Boolean,
            val strictOrdering: Boolean
        ) : GattTask()

        /**
         * The descriptor's value is set before it is enqueued, and submitDescriptorTask writes
         * that stored value.
         */
        class Descriptor(
            val descriptor: BluetoothGattDescriptor
        ) : GattTask()
    }

    /**
     * This context is used for connectGatt and to locate the OTA debug file.
     */
    private val ctx = context.applicationContext

    /**
     * This is set when the gate opens, so onServicesReady(true) fires at most once per handshake.
     * It is cleared on rediscovery and by resetHandshakeState.
     */
    @Volatile private var readyDispatched = false

    /**
     * The write gate opens only when servicesResolved, cccdReady and mtuReady are all true and
     * mtuInFlight is false.
     */
    @Volatile private var servicesResolved = false
    @Volatile private var cccdReady = false
    @Volatile private var mtuReady = false
    /**
     * mtuInFlight is true from requestMtu until onMtuChanged, the fallback timer or a failed
     * request. While it is true, characteristic writes are held back.
     */
    @Volatile private var mtuInFlight = false
    @Volatile private var gateOpenForWrites = false
    /**
     * This flag defers the MTU request until every descriptor write has finished. maybeRequestMtu
     * consumes it.
     */
    @Volatile private var pendingMtuRequest = false

    /**
     * This is set when an OTA write gets a busy response. Until an OTA write completes through
     * onCharacteristicWrite or handleImmediateFailure, tryStartNextTask starts only OTA writes, so
     * other traffic cannot slip between chunks.
     */
    @Volatile private var strictRetryInFlight = false

    /**
     * Each of these is scheduled on watchdogWorker and cancelled before it is replaced, so at most
     * one of each kind is pending.
     */
    @Volatile private var writeWatchdogFuture: ScheduledFuture<*>? = null
    @Volatile private var busyRetryFuture: ScheduledFuture<*>? = null
    @Volatile private var mtuFallbackFuture: ScheduledFuture<*>? = null

    /**
     * This is atomic because it is incremented on the GATT callback thread during discovery and
     * decremented on writeWorker.
     */
    private val pendingCccdWrites = AtomicInteger(0)

    /**
     * These are set on connect and on discovery and are cleared by closeInternal. A characteristic
     * field stays null if discovery did not find that characteristic.
     */
    private var gatt: BluetoothGatt? = null
    private var chFeedback: BluetoothGattCharacteristic? = null
    private var chCmd: BluetoothGattCharacteristic? = null
    private var chRecording: BluetoothGattCharacteristic? = null
    private var chOtaFile: BluetoothGattCharacteristic? = null
    private var chAudioUpload: BluetoothGattCharacteristic? = null
    private var chLogUpload: BluetoothGattCharacteristic? = null

    /**
     * The queue is changed only inside writeWorker tasks. A started task stays in the queue until
     * its completion, failure or timeout removes it; GattTask has no equals override, so removal
     * matches by identity.
     */
    private val taskQueue = ArrayDeque<GattTask>()
    /**
     * This is non-null while a submitted write waits for its callback, and tryStartNextTask starts
     * nothing while it is set.
     */
    @Volatile private var currentTask: GattTask? = null

    /**
     * defaultWorker runs connect, disconnect and general listener calls, and writeWorker
     * serialises all queue work. watchdogWorker only runs timers, and every timer posts its real
     * work back to writeWorker.
     */
    private val defaultWorker = newSingle("BleWorker-Default")
    private val writeWorker   = newSingle("BleWorker-Queue")
    private val watchdogWorker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "BleWorker-Watchdog").apply { priority = Thread.NORM_PRIORITY - 2; isDaemon = true }
        }

    /**
     * Each known characteristic gets its own single-thread worker. This keeps that
     * characteristic's notifications and write results in arrival order, and a slow handler on one
     * characteristic does not hold up the others.
     */
    private val charWorkers = mapOf(
        BleConstants.CHAR_DEVICE_FEEDBACK   to newSingle("BleW-Feedback"),
        BleConstants.CHAR_APP_COMMAND       to newSingle("BleW-AppCmd"),
        BleConstants.CHAR_RECORDING_DATA    to newSingle("BleW-Recording"),
        BleConstants.CHAR_OTA_FILE          to newSingle("BleW-OTA"),
        BleConstants.CHAR_AUDIO_FILE_UPLOAD to newSingle("BleW-AudioUpload"),
        BleConstants.CHAR_LOG_UPLOAD        to newSingle("BleW-LogUpload")
    )

    /**
     * This is read on the GATT callback thread but changed only on defaultWorker.
     */
    private var reconnectTriesLeft    = MAX_RECONNECT_TRIES
    private var lastLoggedOtaTask: GattTask.Characteristic? = null
    /**
     * Both counters feed checkSoftRebootNeeded. They are zeroed when the threshold is reached and
     * by closeInternal.
     */
    private var writeFailureCount     = 0
    private var watchdogTimeoutCount  = 0
    private val noResponseOpcodes: Set<Byte> = BleConstants.noResponseOpcodes

    /**
     * The threads are daemon threads, so idle workers do not keep the process alive.
     */
    private fun newSingle(name: String): ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, name).apply { priority = Thread.NORM_PRIORITY - 1; isDaemon = true }
        }

    private fun dispatchToWorker(uuid: UUID, block: () -> Unit) {
        // execute returns Unit, so the elvis branch runs only when the map has no worker for this
        // UUID.
        charWorkers[uuid]?.execute(block) ?: defaultWorker.execute(block)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "onConnectionStateChange -> connected status=$status")
                    resetReconnectionTimes()
                    // This clears flags from any previous session before discovery starts the new
                    // handshake.
                    resetHandshakeState()
                    defaultWorker.execute { listener.onConnected() }
                    g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "onConnectionStateChange -> disconnected status=$status")
                    // The device is captured before close(), so a retry can reconnect to the same
                    // device.
                    val device = g.device
                    // Notify the disconnect right away, reported as not user-initiated
                    Log.d(TAG, "\ud83d\udd14 \u7acb\u5373\u901a\u77e5\u65ad\u8fde\u4e8b\u4ef6: status=$status")
                    // The listener is called directly on this callback thread. If it throws, the
                    // exception is only logged, so the cleanup below still runs.
                    try { listener.onDisconnected(status, false) } catch (e: Exception) { Log.w(TAG, "\u26a0\ufe0f \u901a\u77e5\u65ad\u8fde\u4e8b\u4ef6\u5931\u8d25: ${e.message}") }
                    // close() posts closeInternal to writeWorker, so queue work posted earlier
                    // finishes first. Queued writes are then dropped without an onWriteDone.
                    close()
                    // Only these two statuses can lead to a reconnect attempt. Any other status,
                    // or having no tries left, just resets the counters and handshake flags.
                    if (status == 62 || status == 133) {
                        if (ensureCanRetry()) {
                            Log.d(TAG, "Connection failed with status=$status, will retry. Remaining retries: $reconnectTriesLeft")
                            retryConnectDevice(device)
                        } else {
                            resetReconnectionTimes()
                            resetHandshakeState()
                        }
                    } else {
                        resetReconnectionTimes()
                        resetHandshakeState()
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // This stays false on every failure path, which makes the method report
            // onServicesReady(false) exactly once.
            var handshakeInitiated = false
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val svc = g.getService(BleConstants.SERVICE_UUID)
                if (svc != null) {
                    chFeedback = svc.getCharacteristic(BleConstants.CHAR_DEVICE_FEEDBACK)
                    chCmd = svc.getCharacteristic(BleConstants.CHAR_APP_COMMAND)
                    chRecording = svc.getCharacteristic(BleConstants.CHAR_RECORDING_DATA)
                    chOtaFile = svc.getCharacteristic(BleConstants.CHAR_OTA_FILE)
                    chAudioUpload = svc.getCharacteristic(BleConstants.CHAR_AUDIO_FILE_UPLOAD)
                    chLogUpload = svc.getCharacteristic(BleConstants.CHAR_LOG_UPLOAD)
                    Log.d(TAG, "onServicesDiscovered -> feedbackProps=${chFeedback?.properties} cmdProps=${chCmd?.properties}")

                    // The command and feedback characteristics are required. Recording, OTA, audio
                    // upload and log upload may be absent.
                    servicesResolved = (chCmd != null && chFeedback != null)
                    // A new discovery restarts the handshake, so every gate flag is cleared even
                    // if the gate was already open.
                    gateOpenForWrites = false
                    readyDispatched = false
                    mtuInFlight = false
                    mtuReady = false
                    cccdReady = false
                    pendingMtuRequest = false

                    if (servicesResolved) {
                        // Prefer high connection priority and the LE 2M PHY; failures are ignored
                        runCatching { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            runCatching {
                                g.setPreferredPhy(BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                            }
                        }

                        var needCccdHandshake = false
                        // Each successful enqueue adds one to pendingCccdWrites on this thread.
                        // The writes themselves start only later on writeWorker, so the count is
                        // complete before any write can finish.
                        listOfNotNull(chFeedback, chRecording, chAudioUpload, chLogUpload).forEach { ch ->
                            if (enqueueEnableNotify(g, ch)) needCccdHandshake = true
                        }
                        // If there are no CCCDs to write, they count as ready and the MTU is
                        // requested now. Otherwise the MTU request waits until maybeRequestMtu
                        // sees the last descriptor write finish.
                        if (!needCccdHandshake) {
                            cccdReady = true
                            requestMtuWithFallback(g)
                        } else {
                            pendingMtuRequest = true
                        }
                        handshakeInitiated = true
                    }
                } else {
                    Log.w(TAG, "target service ${BleConstants.SERVICE_UUID} not found")
                }
            } else {
                Log.w(TAG, "onServicesDiscovered error: status=$status")
            }
            if (!handshakeInitiated) {
                defaultWorker.execute { listener.onServicesReady(false) }
            }
            // Because writeWorker is FIFO, this runs after the descriptor tasks queued above. With
            // the gate still closed, only those descriptor writes can start.
            writeWorker.execute { tryStartNextTask() }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            writeWorker.execute {
                // A callback that arrives while no characteristic task is current is ignored.
                val task = currentTask as? GattTask.Characteristic ?: return@execute
                // The task is removed with poll() when it is at the head, and otherwise by
                // identity.
                if (taskQueue.peek() == task) taskQueue.poll() else taskQueue.remove(task)
                currentTask = null
                cancelWriteWatchdog()
                cancelBusyRetry()
                // A failed status still completes the task. The failure counts toward the
                // threshold and is reported as ok=false.
                val success = status == BluetoothGatt.GATT_SUCCESS
                if (!success) {
                    recordWriteCharacteristicFailure()
                }
                // This releases the OTA-only hold that a busy response may have set.
                if (task.strictOrdering) {
                    strictRetryInFlight = false
                    lastLoggedOtaTask = null
                }
                // The result is reported on the characteristic's own worker, and OTA results get
                // their prefix from appendOpCodeIfNeed.
                dispatchToWorker(characteristic.uuid) {
                    val payload = appendOpCodeIfNeed(task.payload, characteristic.uuid)
                    listener.onWriteDone(payload, success)
                }
                // Issuing any deferred MTU request before starting the next task sets mtuInFlight,
                // which holds back further characteristic writes.
                maybeRequestMtu()
                tryStartNextTask()
            }
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            writeWorker.execute {
                // Unlike the characteristic path, a missing task is tolerated here, so the CCCD
                // count and the queue still advance.
                val task = currentTask as? GattTask.Descriptor
                if (taskQueue.peek() == task) taskQueue.poll() else task?.let { taskQueue.remove(it) }
                currentTask = null
                cancelBusyRetry()
                val characteristicUuid = descriptor.characteristic.uuid
                val pendingRemaining = taskQueue.size
                Log.d(
                    TAG,
                    "onDescriptorWrite -> char=$characteristicUuid status=$status pending=$pendingRemaining"
                )
                // A failed write still counts down pendingCccdWrites, but cccdReady is set only
                // when the count reaches zero on a successful write. If later CCCD writes succeed,
                // this onServicesReady(false) can still be followed by onServicesReady(true).
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    defaultWorker.execute {
                        listener.onError(null, "descriptor ${descriptor.uuid} status=$status", null)
                        listener.onServicesReady(false)
                    }
                    markCccdWriteFinished(false)
                } else {
                    markCccdWriteFinished(true)
                }
                // Once no descriptor is pending, this issues the deferred MTU request.
                maybeRequestMtu()
                tryStartNextTask()
            }
        }


        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            Log.d(TAG, "onMtuChanged -> mtu=$mtu status=$status")
            // Every MTU callback cancels the fallback timer, including a late one.
            cancelMtuFallback()
            // Ignore late MTU callbacks once the gate has been opened
            if (!mtuInFlight && readyDispatched) return
            // The status is not checked, so any MTU callback, successful or not, marks the MTU as
            // ready.
            mtuInFlight = false
            mtuReady = true
            writeWorker.execute { maybeOpenGateAndDispatchReady("mtu-changed") }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleCharacteristicChanged(characteristic.uuid, value, System.identityHashCode(g))
        }

        @Deprecated("Deprecated in API 33", ReplaceWith("onCharacteristicChanged(gatt, characteristic, value)"))
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // On API 33 and later this returns without dispatching, leaving delivery to the
            // three-argument overload. Below that it copies characteristic.value, so the worker
            // gets a snapshot rather than the shared buffer.
            val value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            else characteristic.value?.copyOf() ?: return
            handleCharacteristicChanged(characteristic.uuid, value, System.identityHashCode(g))
        }

        // This hops to the characteristic's worker and hands the bytes to onNotification. A
        // handler exception is logged and swallowed, so one bad notification does not affect later
        // ones.
        private fun handleCharacteristicChanged(uuid: UUID, value: ByteArray, gattId: Int) {
            val size = value.size
            dispatchToWorker(uuid) {
                try {
                    if (uuid == BleConstants.CHAR_AUDIO_FILE_UPLOAD) {
                    } else {
                    }
                    listener.onNotification(uuid, value)
                    
                } catch (t: Throwable) { 
                    Log.w(TAG, "notify handler error for $uuid", t) 
                }
            }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            Log.d(TAG, "onReadRemoteRssi -> rssi=${rssi} status=${status}")
        }
    }

    // -------- public API --------
    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        // Connecting runs on defaultWorker, so it is ordered with disconnect calls and retries.
        defaultWorker.execute {
            Log.d(TAG, "connect(): \u5f00\u59cb\u8fde\u63a5\u8bbe\u5907 ${device.address}, name=${device.name}, bondState=${device.bondState}")
            // Skip connecting if the device has been unbound
            try {
                // Reflection reads a static boolean field, isDeviceUnbound, from another class. If
                // the class or field cannot be read, the connection goes ahead.
                val isUnboundClass = Class.forName("com.fenrivia.chinawisdom.ble3.Ble3Info")
                val isUnboundField = isUnboundClass.getDeclaredField("isDeviceUnbound")
                val isDeviceUnbound = isUnboundField.getBoolean(null)
                if (isDeviceUnbound) {
                    Log.w(TAG, "connect(): \u8bbe\u5907\u5df2\u89e3\u7ed1\uff0c\u8df3\u8fc7\u8fde\u63a5")
                    return@execute
                }
            } catch (e: Exception) {
                Log.w(TAG, "connect(): \u65e0\u6cd5\u68c0\u67e5\u8bbe\u5907\u89e3\u7ed1\u72b6\u6001\uff0c\u7ee7\u7eed\u8fde\u63a5", e)
            }
            val current = gatt
            if (current != null) {
                try {
                    Log.w(TAG, "connect(): closing previous GATT before reconnect")
                    // Only one GATT client is kept: the previous one is disconnected and closed
                    // before connectGatt runs again.
                    current.disconnect()
                    current.close()
                } catch (t: Throwable) {
                    Log.w(TAG, "connect(): error closing old GATT", t)
                }
            }
            gatt = null
            // Handshake flags and the OTA debug file are reset, but connect() leaves taskQueue as
            // it is.
            resetHandshakeState()
            resetOtaDebugState()
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()

            Log.d(TAG, "connect -> ${device.address}, \u6b63\u5728\u8c03\u7528 connectGatt...")
            // autoConnect is false and LE transport is forced. A null result leaves gatt null, and
            // tryStartNextTask then does nothing.
            gatt = device.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)
            Log.d(TAG, "connect: connectGatt \u8c03\u7528\u5b8c\u6210, gatt=${if (gatt != null) "\u5df2\u521b\u5efa" else "\u521b\u5efa\u5931\u8d25"}")
        }
    }

    fun disconnect() {
        // This only asks the stack to disconnect. Cleanup happens when STATE_DISCONNECTED arrives,
        // and that event is still reported with fromUser=false.
        defaultWorker.execute {
            Log.d(TAG, "disconnect")
            resetOtaDebugState()
            gatt?.disconnect()
        }
    }

    fun isReady(): Boolean {
        // This is true only after the write gate has opened. Before that, writes are accepted and
        // wait in the queue.
        return gatt != null && chCmd != null && chFeedback != null && gateOpenForWrites
    }

    fun writeCommand(data: ByteArray) {
        enqueueWrite(chCmd, data)
    }

    fun writeOtaChunk(data: ByteArray) {
        // Results that come back through onCharacteristicWrite are prefixed with
        // CMD_OTA_SEND_FILE_DATA.
        enqueueWrite(chOtaFile, data)
    }

    private fun enqueueWrite(characteristic: BluetoothGattCharacteristic?, data: ByteArray) {
        // A missing characteristic, such as before discovery or after close, fails at once on
        // defaultWorker and is never queued.
        if (characteristic == null) {
            Log.w(TAG, "enqueueWrite -> characteristic is null")
            defaultWorker.execute { listener.onWriteDone(data, false) }
            return
        }
        // The payload is copied, so later changes to the caller's array cannot alter the queued
        // write.
        val payload = data.copyOf()
        writeWorker.execute {
            // An empty payload gives -1, which converts to the byte 0xFF. That byte is not in
            // noResponseOpcodes, so the write goes with response.
            val opCode = payload.firstOrNull()?.toInt()?.and(0xFF) ?: -1
            val isOtaCharacteristic = characteristic == chOtaFile
            // For example, a payload starting with CMD_BIND goes without response on the command
            // characteristic, but the same bytes on the OTA characteristic go with response.
            val expectResponse = isOtaCharacteristic || !noResponseOpcodes.contains(opCode.toByte())
            val task = GattTask.Characteristic(
                characteristic = characteristic,
                payload = payload,
                expectResponse = expectResponse,
                strictOrdering = isOtaCharacteristic
            )
            taskQueue.offer(task)
            tryStartNextTask()
        }
    }

    private fun enqueueDescriptorWrite(descriptor: BluetoothGattDescriptor) {
        // Every descriptor enqueue re-arms pendingMtuRequest, so the MTU request follows the last
        // CCCD write.
        writeWorker.execute {
            val task = GattTask.Descriptor(descriptor)
            taskQueue.offer(task)
            pendingMtuRequest = true
            tryStartNextTask()
        }
    }

    /**
     * Notification is preferred when both properties exist. The method returns true only when a
     * CCCD write was actually counted and queued, and that result decides whether the MTU step
     * waits for CCCDs.
     */
    private fun enqueueEnableNotify(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic?): Boolean {
        if (ch == null) return false
        val props = ch.properties
        val value = when {
            props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            props and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> {
                Log.w(TAG, "skip enable: ${ch.uuid}, no NOTIFY/INDICATE property. props=$props")
                return false
            }
        }
        val cccd = ch.getDescriptor(CCCD_UUID)
        if (cccd == null) {
            Log.w(TAG, "skip enable: ${ch.uuid}, CCCD missing")
            return false
        }
        // Local notification routing is enabled before the remote CCCD write. If it fails, nothing
        // is counted or queued.
        val notifyEnabled = gatt.setCharacteristicNotification(ch, true)
        if (!notifyEnabled) {
            return false
        }
        pendingCccdWrites.incrementAndGet()
        // The value is stored on the descriptor because both submitDescriptorTask paths read it
        // back from there.
        cccd.value = value
        enqueueDescriptorWrite(cccd)
        return true
    }

    private fun isDescriptorPending(): Boolean {
        // This covers both queued and in-flight descriptor writes.
        return taskQueue.any { it is GattTask.Descriptor } || currentTask is GattTask.Descriptor
    }

    /**
     * This runs on writeWorker after every enqueue, completion, failure, retry and gate opening.
     * It starts at most one task and leaves that task in the queue until its outcome is known.
     */
    private fun tryStartNextTask() {
        val g = gatt ?: return
        // Only one GATT operation is ever outstanding at a time.
        if (currentTask != null) return

        var next = taskQueue.peek() ?: return
        val nextIsCharacteristic = next is GattTask.Characteristic

        // While the write gate is closed, only descriptor writes may run; move the first one to the front
        if (nextIsCharacteristic && (!gateOpenForWrites || mtuInFlight)) {
            // For example, queue [command A, descriptor D] with the gate closed becomes [D, A] and
            // D is submitted. If no descriptor is queued, nothing starts until the gate opens.
            val descriptor = taskQueue.firstOrNull { it is GattTask.Descriptor } ?: return
            if (descriptor == next) return
            taskQueue.remove(descriptor)
            taskQueue.addFirst(descriptor)
            next = descriptor
        }
        // A strict-ordering task waiting for a busy retry must go before anything else
        if (strictRetryInFlight) {
            val nextIsStrict = next is GattTask.Characteristic && next.strictOrdering
            if (!nextIsStrict) {
                val strictTask = taskQueue.firstOrNull { it is GattTask.Characteristic && it.strictOrdering }
                // If no OTA task is left in the queue, nothing starts.
                if (strictTask == null || strictTask == next) {
                    return
                } else {
                    taskQueue.remove(strictTask)
                    taskQueue.addFirst(strictTask)
                    next = strictTask
                }
            }
        }
        // This is checked again because the strict reorder may have picked a characteristic write
        // while the gate is still closed.
        if (next is GattTask.Characteristic && (!gateOpenForWrites || mtuInFlight)) {
            return
        }
        if (strictRetryInFlight && (next !is GattTask.Characteristic || !next.strictOrdering)) {
            return
        }

        when (next) {
            is GattTask.Characteristic -> submitCharacteristicTask(g, next)
            is GattTask.Descriptor -> submitDescriptorTask(g, next)
        }
    }

    private fun submitCharacteristicTask(gatt: BluetoothGatt, task: GattTask.Characteristic) {
        val characteristic = task.characteristic
        // writeType is set on the shared characteristic object for each task, because writes to
        // the same characteristic can differ in whether they expect a response.
        characteristic.writeType = if (task.expectResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        cancelBusyRetry()
        // From API 33 the call returns a status code that separates busy from other errors. The
        // older boolean API cannot, so any false there is an immediate failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val status = gatt.writeCharacteristic(characteristic, task.payload, characteristic.writeType)
            when (status) {
                BluetoothStatusCodes.SUCCESS -> handleCharacteristicSubmissionSuccess(task)
                BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY -> handleBusy(task)
                else -> handleImmediateFailure(task, "writeCharacteristic status=$status")
            }
        } else {
            characteristic.value = task.payload
            val ok = gatt.writeCharacteristic(characteristic)
            if (ok) handleCharacteristicSubmissionSuccess(task) else handleImmediateFailure(task, "writeCharacteristic failed")
        }
    }

    private fun submitDescriptorTask(gatt: BluetoothGatt, task: GattTask.Descriptor) {
        val descriptor = task.descriptor
        cancelBusyRetry()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A null descriptor value is written as an empty array.
            val status = gatt.writeDescriptor(descriptor, descriptor.value ?: ByteArray(0))
            Log.d(TAG, "writeDescriptor -> ret=$status char=${descriptor.characteristic.uuid}")
            when (status) {
                BluetoothStatusCodes.SUCCESS -> {
                    // Descriptor writes always wait for onDescriptorWrite, and no watchdog is
                    // armed for them.
                    currentTask = task
                    resetBusyState(task)
                }
                BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY -> handleBusy(task)
                else -> handleImmediateFailure(task, "writeDescriptor status=$status")
            }
        } else {
            val ok = gatt.writeDescriptor(descriptor)
            Log.d(TAG, "writeDescriptor(<33) -> ok=$ok char=${descriptor.characteristic.uuid}")
            if (ok) {
                currentTask = task
                resetBusyState(task)
            } else {
                handleImmediateFailure(task, "writeDescriptor failed")
            }
        }
    }

    private fun resetBusyState(task: GattTask) {
        // This runs once a submission is accepted, so the task's next busy episode starts again at
        // 30 ms with a fresh count. enqueuedAtMs is not reset.
        task.busyRetryCount = 0
        task.busyDelayMs = BUSY_RETRY_BASE_DELAY_MS
    }

    private fun cancelBusyRetry() {
        busyRetryFuture?.cancel(false)
        busyRetryFuture = null
    }

    /**
     * Busy handling depends on handshake state. Before the gate is open, while the MTU request is
     * outstanding, or while a descriptor write is queued, a characteristic task stays queued with no timer. It
     * runs again on the next event that calls tryStartNextTask. Otherwise it is retried after a
     * delay.
     */
    private fun handleBusy(task: GattTask) {
        val now = SystemClock.elapsedRealtime()
        // elapsed counts from task creation, so a write that sat in the queue through a long
        // handshake can fail on its first busy response.
        val elapsed = now - task.enqueuedAtMs
        if (task.busyRetryCount >= BUSY_RETRY_MAX_ATTEMPTS || elapsed >= BUSY_TOTAL_TIMEOUT_MS) {
            Log.w(TAG, "GATT busy exceeded retry/timeout char=${describe(task)} retries=${task.busyRetryCount} elapsed=${elapsed}ms")
            handleImmediateFailure(task, "GATT busy timeout")
            return
        }
        // Descriptor writes always take the timed path, whatever the gate state.
        val shouldBackoff = task is GattTask.Descriptor || (gateOpenForWrites && !mtuInFlight && !isDescriptorPending())
        if (!shouldBackoff) {
            // An OTA task still sets the hold here, so other writes cannot overtake it while it
            // waits without a timer.
            if ((task as? GattTask.Characteristic)?.strictOrdering == true) {
                strictRetryInFlight = true
            }
            currentTask = null
            return
        }

        // Exponential backoff, capped at BUSY_RETRY_MAX_DELAY_MS
        val delay = task.busyDelayMs
        task.busyRetryCount += 1
        // The delays run 30, 60, 120, 240, 300 and 300 ms. The next busy response after these six
        // retries, about 1.05 s of waiting in total, fails the task.
        task.busyDelayMs = (task.busyDelayMs * 2).coerceAtMost(BUSY_RETRY_MAX_DELAY_MS)
        cancelBusyRetry()
        Log.d(TAG, "GATT busy, scheduling retry -> delay=${delay}ms attempt=${task.busyRetryCount} char=${describe(task)}")
        if ((task as? GattTask.Characteristic)?.strictOrdering == true) {
            strictRetryInFlight = true
        }
        busyRetryFuture = watchdogWorker.schedule(
            {
                // The timer only re-runs tryStartNextTask on writeWorker. The task was never
                // removed from the queue, so it is picked up again there.
                writeWorker.execute {
                    currentTask = null
                    Log.d(
                        TAG,
                        "Retry GATT task after busy -> delay=${delay}ms attempt=${task.busyRetryCount} char=${describe(task)}"
                    )
                    tryStartNextTask()
                }
            },
            delay,
            TimeUnit.MILLISECONDS
        )
    }

    private fun describe(task: GattTask): String = when (task) {
        is GattTask.Characteristic -> task.characteristic.uuid.toString()
        is GattTask.Descriptor -> task.descriptor.characteristic.uuid.toString()
    }

    /**
     * This is the shared exit for rejected submissions and busy timeouts. It removes the task,
     * reports the failure, then keeps the queue moving so one bad write does not stall the rest.
     */
    private fun handleImmediateFailure(task: GattTask, reason: String) {
        Log.w(TAG, "handleImmediateFailure -> ${describe(task)} reason=$reason")
        if (taskQueue.peek() == task) taskQueue.poll() else taskQueue.remove(task)
        if (currentTask == task) currentTask = null
        cancelWriteWatchdog()
        cancelBusyRetry()
        when (task) {
            is GattTask.Characteristic -> {
                if (task.strictOrdering) {
                    strictRetryInFlight = false
                    lastLoggedOtaTask = null
                }
                recordWriteCharacteristicFailure()
                dispatchToWorker(task.characteristic.uuid) {
                    listener.onWriteDone(task.payload, false)
                }
            }
            is GattTask.Descriptor -> {
                // A descriptor failure here does not decrement pendingCccdWrites, so the count
                // cannot reach zero afterwards and cccdReady stays false for this handshake.
                defaultWorker.execute {
                    listener.onError(null, "descriptor_write: ${task.descriptor.uuid} failed: $reason", null)
                    listener.onServicesReady(false)
                }
            }
        }
        maybeRequestMtu()
        tryStartNextTask()
    }

    private fun handleCharacteristicSubmissionSuccess(task: GattTask.Characteristic) {
        // Writes without response complete immediately; others wait for onCharacteristicWrite or the watchdog
        if (!task.expectResponse && !task.strictOrdering) {
            if (taskQueue.peek() == task) taskQueue.poll() else taskQueue.remove(task)
            currentTask = null
            cancelWriteWatchdog()
            cancelBusyRetry()
            dispatchToWorker(task.characteristic.uuid) {
                listener.onWriteDone(task.payload, true)
            }
            maybeRequestMtu()
            tryStartNextTask()
        } else {
            // The task stays in the queue as the current task. Resetting its busy state means a
            // later busy response on it starts from scratch.
            currentTask = task
            resetBusyState(task)
            // The watchdog is armed for every write that waits for a callback, including OTA
            // writes.
            scheduleWriteWatchdog(task.characteristic, task.payload)
        }
    }

    private fun logOtaChunkIfNeeded(task: GattTask.Characteristic) {
        if (task.characteristic != chOtaFile) return
        if (lastLoggedOtaTask == task) return
        runCatching {
            val file = otaDebugFile()
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
            file.appendBytes(task.payload)
            val digest = MessageDigest.getInstance("MD5")
            val md5 = digest.digest(file.readBytes()).joinToString(separator = "") { "%02x".format(it) }
            Log.d(TAG, "OTA chunk appended size=${task.payload.size} total=${file.length()} md5=$md5")
            lastLoggedOtaTask = task
        }.onFailure { error ->
            Log.w(TAG, "Failed to record OTA chunk: ${error.message}")
        }
    }

    /**
     * This is a fixed file in app-private storage, and resetOtaDebugState deletes it.
     */
    private fun otaDebugFile(): File = File(ctx.filesDir, "ota_debug_payload.bin")

    private fun maybeRequestMtu() {
        // The MTU request is deferred until every CCCD write is done and is then sent once.
        // Clearing pendingMtuRequest first stops later completions from repeating it.
        val g = gatt ?: return
        if (!pendingMtuRequest) return
        if (mtuInFlight) return
        if (isDescriptorPending()) return
        pendingMtuRequest = false
        requestMtuWithFallback(g)
    }

    private fun cancelMtuFallback() {
        mtuFallbackFuture?.cancel(false)
        mtuFallbackFuture = null
    }

    private fun resetHandshakeState() {
        // This returns every gate flag to its pre-discovery state and cancels the MTU fallback. It
        // does not touch the queue, the current task or the write watchdog.
        cancelMtuFallback()
        pendingCccdWrites.set(0)
        servicesResolved = false
        cccdReady = false
        mtuReady = false
        mtuInFlight = false
        gateOpenForWrites = false
        readyDispatched = false
        pendingMtuRequest = false
        resetOtaDebugState()
    }

    @Synchronized
    private fun maybeOpenGateAndDispatchReady(source: String) {
        // This can be reached from the GATT callback thread, through a failed MTU request during
        // discovery, as well as from writeWorker. The lock and readyDispatched together let
        // onServicesReady(true) fire at most once per handshake.
        if (readyDispatched) return
        if (servicesResolved && cccdReady && mtuReady && !mtuInFlight) {
            gateOpenForWrites = true
            readyDispatched = true
            Log.d(TAG, "OPEN write gate by $source (servicesResolved=$servicesResolved, cccdReady=$cccdReady, mtuReady=$mtuReady)")
            defaultWorker.execute { listener.onServicesReady(true) }
            // tryStartNextTask is posted rather than called, so queued writes start in writeWorker
            // order.
            writeWorker.execute {
                tryStartNextTask()
            }
        }
    }

    private fun requestMtuWithFallback(gatt: BluetoothGatt) {
        // There are three ways out: onMtuChanged, the fallback timer, or an immediate false or
        // exception from requestMtu. Each one leaves mtuReady true and mtuInFlight false.
        cancelMtuFallback()
        mtuReady = false
        mtuInFlight = true
        // If onMtuChanged never arrives, treat the MTU as ready after the timeout
        mtuFallbackFuture = watchdogWorker.schedule({
            Log.w(TAG, "MTU fallback fired (${MTU_READY_TIMEOUT_MS}ms)")
            writeWorker.execute {
                mtuInFlight = false
                mtuReady = true
                maybeOpenGateAndDispatchReady("mtu-fallback")
            }
        }, MTU_READY_TIMEOUT_MS, TimeUnit.MILLISECONDS)

        // The fallback is armed before the request, so even a very fast onMtuChanged finds it and
        // cancels it.
        val ok = runCatching { gatt.requestMtu(517) }
            .onFailure { Log.w(TAG, "requestMtu failed: ${it.message}") }
            .getOrElse { false }

        if (!ok) {
            cancelMtuFallback()
            mtuInFlight = false
            mtuReady = true
            maybeOpenGateAndDispatchReady("mtu-request-failed")
        }
    }

    private fun resetOtaDebugState() {
        // This also drops the OTA-only hold, so a connect, disconnect or handshake reset never
        // leaves other writes blocked behind an OTA retry from the previous session.
        strictRetryInFlight = false
        lastLoggedOtaTask = null
        runCatching {
            val file = otaDebugFile()
            if (file.exists()) {
                file.delete()
            }
        }
    }

    private fun markCccdWriteFinished(success: Boolean) {
        // For example, with four notify characteristics the count goes 4, 3, 2, 1, 0, and
        // cccdReady is set on the last successful write. The floor at zero absorbs extra
        // callbacks.
        val remaining = pendingCccdWrites.updateAndGet { current ->
            if (current <= 0) 0 else current - 1
        }
        if (!success) {
            Log.w(TAG, "CCCD write failed, remaining=$remaining")
            return
        }
        if (remaining == 0) {
            cccdReady = true
            // In a normal handshake pendingMtuRequest is still set at this point, so the gate
            // waits for the MTU step that maybeRequestMtu starts right afterwards.
            if (!pendingMtuRequest && !mtuInFlight) {
                maybeOpenGateAndDispatchReady("cccd-complete")
            }
        }
    }

    // -------- housekeeping --------
    private fun ensureCanRetry(): Boolean {
        return reconnectTriesLeft > 0
    }

    private fun retryConnectDevice(device: BluetoothDevice) {
        // This makes the same unbound check as connect, then blocks defaultWorker for 500 ms,
        // which also delays anything else queued there. It then spends one try and calls connect,
        // which queues a further task.
        defaultWorker.execute {
            // Skip reconnecting if the device has been unbound
            try {
                val isUnboundClass = Class.forName("com.fenrivia.chinawisdom.ble3.Ble3Info")
                val isUnboundField = isUnboundClass.getDeclaredField("isDeviceUnbound")
                val isDeviceUnbound = isUnboundField.getBoolean(null)
                if (isDeviceUnbound) {
                    Log.w(TAG, "retryConnectDevice: \u8bbe\u5907\u5df2\u89e3\u7ed1\uff0c\u8df3\u8fc7\u91cd\u8fde")
                    return@execute
                }
            } catch (e: Exception) {
                Log.w(TAG, "retryConnectDevice: \u65e0\u6cd5\u68c0\u67e5\u8bbe\u5907\u89e3\u7ed1\u72b6\u6001\uff0c\u7ee7\u7eed\u91cd\u8fde", e)
            }
            
            Thread.sleep(500)
            Log.e(TAG, "retryConnectDevice: reconnectTriesLeft:$reconnectTriesLeft")
            reconnectTriesLeft--
            connect(device)
        }
    }

    private fun resetReconnectionTimes() {
        // This is posted to defaultWorker so it is ordered with the decrement in
        // retryConnectDevice.
        defaultWorker.execute {
            reconnectTriesLeft = MAX_RECONNECT_TRIES
            Log.d(TAG, "retryConnectDevice: resetReconnectionTimes:$reconnectTriesLeft")
        }
    }

    // OTA write results are reported with a 0xFF opcode prefix
    private fun appendOpCodeIfNeed(data: ByteArray, uuid: UUID): ByteArray {
        // For example, an OTA payload [0x12, 0x34] is reported as [0xFF, 0x12, 0x34], while
        // command payloads pass through unchanged.
        return if (uuid == BleConstants.CHAR_OTA_FILE) byteArrayOf(BleConstants.CMD_OTA_SEND_FILE_DATA) + data else data
    }

    private fun close() {
        Log.d(TAG, "close")
        writeWorker.execute { closeInternal() }
    }

    /**
     * This ends the session on writeWorker. It releases the GATT client, forgets all
     * characteristics, cancels timers, and drops queued and in-flight writes without reporting
     * them, so tryStartNextTask stays idle until the next connect.
     */
    private fun closeInternal() {
        Log.d(TAG, "closeInternal")
        resetHandshakeState()
        try { gatt?.close() } catch (t: Throwable) { Log.w(TAG, "gatt.close() error", t) }
        gatt = null
        chFeedback = null
        chCmd = null
        chRecording = null
        chOtaFile = null
        chAudioUpload = null
        chLogUpload = null
        cancelWriteWatchdog()
        cancelBusyRetry()
        taskQueue.clear()
        currentTask = null
        resetFailureCounters()
    }

    /**
     * The watchdog fires 2 s after a response-expecting write is accepted, unless a callback or a
     * failure cancels it first. The timeout is then handled on writeWorker like a failed write.
     */
    private fun scheduleWriteWatchdog(characteristic: BluetoothGattCharacteristic, payload: ByteArray) {
        writeWatchdogFuture?.cancel(false)
        writeWatchdogFuture = watchdogWorker.schedule({
            val uuid = characteristic.uuid
            val queued = taskQueue.size
            val payloadHex = payload.toHexString()
            Log.w(TAG, "write watchdog timeout char=$uuid queued=$queued payload=$payloadHex")
            writeWorker.execute {
                writeWatchdogFuture = null
                cancelBusyRetry()
                // It removes whichever characteristic task is current at that moment and reports
                // the payload captured when the watchdog was armed.
                val task = currentTask as? GattTask.Characteristic
                if (taskQueue.peek() == task) taskQueue.poll() else task?.let { taskQueue.remove(it) }
                currentTask = null
                listener.onError(payload, "Write watchdog timeout", null)
                dispatchToWorker(characteristic.uuid) {
                    listener.onWriteDone(payload, false)
                }
                recordWatchdogTimeout()
                maybeRequestMtu()
                tryStartNextTask()
            }
        }, WRITE_WATCHDOG_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    private fun cancelWriteWatchdog() {
        writeWatchdogFuture?.cancel(false)
        writeWatchdogFuture = null
    }

    private fun recordWriteCharacteristicFailure() {
        writeFailureCount += 1
        checkSoftRebootNeeded()
    }

    private fun recordWatchdogTimeout() {
        watchdogTimeoutCount += 1
        checkSoftRebootNeeded()
    }

    private fun checkSoftRebootNeeded() {
        // For example, three write failures plus two watchdog timeouts reach FAILURE_THRESHOLD, so
        // the counts are logged and both counters restart from zero.
        if (writeFailureCount + watchdogTimeoutCount >= FAILURE_THRESHOLD) {
            val reason = "write failures=$writeFailureCount, watchdog timeouts=$watchdogTimeoutCount"
            Log.w(TAG, "Transport unhealthy: $reason")
            resetFailureCounters()
        }
    }

    private fun resetFailureCounters() {
        writeFailureCount = 0
        watchdogTimeoutCount = 0
    }

}

/**
 * Each byte becomes two lowercase hex digits, with negative bytes shown as unsigned, so [0x0B,
 * 0xFF] becomes "0bff".
 */
fun ByteArray.toHexString(): String = joinToString(separator = "") { "%02x".format(it) }
