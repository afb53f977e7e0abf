/*
 * Shares one BLE scan among any number of independent scan sessions, each with its own event flow,
 * filters, set of seen devices and optional auto-stop timer. start registers a session and raises
 * a demand count that starts the adapter for the first BLE session. stopInternal removes the
 * session, emits Finished and lowers that count, stopping the adapter once it reaches zero. A
 * collector launched at construction routes every adapter event to the matching sessions: found
 * devices pass through filters and de-duplication, failures fan out as Error, and Stopped restarts
 * the adapter while demand remains. shutdown stops every session and then cancels that collector.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

import android.content.Context
import com.zalneto.qhsdr.airecorderk.service.bluetooth.BleScanAdapter
import com.zalneto.qhsdr.airecorderk.service.device.DeviceDescriptor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * 统一的设备扫描引擎，目前以 BLE 作为唯一实现方式。
 */
class DeviceScanEngine(
    context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) {

    private val bleAdapter = BleScanAdapter(context)
    /**
     * Touched from the collector coroutine, auto-stop coroutines and callers of start and stop,
     * hence the concurrent map.
     */
    private val sessions = ConcurrentHashMap<UUID, SessionContext>()
    /**
     * Number of live sessions that asked for BLE; the adapter should run while it is positive.
     */
    private val bleDemand = AtomicInteger(0)

    /**
     * Runs from construction until shutdown cancels it.
     */
    private val bleCollector: Job = scope.launch {
        bleAdapter.events.collect { handleBleEvent(it) }
    }

    fun start(request: DeviceScanRequest): DeviceScanHandle {
        val id = UUID.randomUUID()
        // With no replay and 64 extra slots dropping the oldest, tryEmit never suspends. A slow
        // collector loses old events, and anything emitted before collection starts is lost.
        val channel = MutableSharedFlow<DeviceScanEvent>(
            replay = 0,
            extraBufferCapacity = 64,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
        val session = SessionContext(request, channel)
        sessions[id] = session

        if (ScanMedium.BLE in request.mediums) {
            ensureBleStarted()
        }

        // A null or non-positive timeout means no timer; for example, 10000 stops the session
        // after ten seconds with reason "autoStop".
        val autoStopJob = request.autoStopAfterMillis?.takeIf { it > 0 }?.let { timeout ->
            scope.launch {
                delay(timeout)
                stopInternal(id, reason = "autoStop")
            }
        }
        session.autoStopJob = autoStopJob

        return object : DeviceScanHandle {
            override val id: UUID = id
            override val events: SharedFlow<DeviceScanEvent> = channel.asSharedFlow()
            override fun stop(reason: String?) {
                stopInternal(id, reason)
            }
        }
    }

    fun stopAll(reason: String? = null) {
        // Takes a snapshot of the ids, so sessions started while this runs are left alone.
        sessions.keys.toList().forEach { stopInternal(it, reason) }
    }

    fun shutdown(reason: String? = null) {
        stopAll(reason)
        bleCollector.cancel()
    }

    private fun stopInternal(id: UUID, reason: String?) {
        // remove returns null for an id already stopped, so a second stop from the handle or the
        // timer does nothing and demand is not released twice.
        sessions.remove(id)?.let { session ->
            session.autoStopJob?.cancel()
            // Since there is no replay, Finished reaches only collectors active at this moment.
            session.events.tryEmit(DeviceScanEvent.Finished(reason))
            session.events.resetReplayCache()
            if (ScanMedium.BLE in session.request.mediums) {
                releaseBleDemand(reason)
            }
        }
    }

    private fun ensureBleStarted() {
        val newDemand = bleDemand.incrementAndGet()
        // Only the step from 0 to 1 launches a start; a second BLE session takes the count to 2
        // without starting again.
        if (newDemand == 1) {
            scope.launch {
                bleAdapter.start()
            }
        }
    }

    private fun releaseBleDemand(reason: String?) {
        val updated = bleDemand.decrementAndGet()
        // Clamps the count back to 0 if releases drove it negative, then launches a stop.
        if (updated <= 0) {
            bleDemand.set(0)
            scope.launch { bleAdapter.stop(reason) }
        }
    }

    private fun handleBleEvent(event: BleScanAdapter.Event) {
        when (event) {
            is BleScanAdapter.Event.DeviceFound -> {
                deliverEvent(
                    medium = ScanMedium.BLE,
                    key = event.descriptor.address,
                    descriptor = event.descriptor,
                    rssi = event.rssi,
                    payload = ScanPayload.BlePayload(event.payload.manufacturerData, event.payload.rawBytes)
                )
            }

            is BleScanAdapter.Event.Failed -> {
                sessions.values.forEach { session ->
                    if (ScanMedium.BLE in session.request.mediums) {
                        session.events.tryEmit(DeviceScanEvent.Error(event.message))
                    }
                }
            }

            is BleScanAdapter.Event.Stopped -> {
                // If the adapter stops on its own while sessions still want BLE, the scan is
                // restarted.
                if (bleDemand.get() > 0 && !bleAdapter.isScanning) {
                    scope.launch { bleAdapter.start() }
                }
            }
        }
    }

    private fun deliverEvent(
        medium: ScanMedium,
        key: String,
        descriptor: DeviceDescriptor,
        rssi: Int?,
        payload: ScanPayload
    ) {
        // For BLE the key is the device address, so one device maps to the same identifier in
        // every session.
        val identifier = DeviceScanIdentifier(medium, key)
        sessions.values.forEach { session ->
            // A session with no collector yet leaves the device unseen, so a later result lists it.
            if (medium in session.request.mediums && session.events.subscriptionCount.value > 0 &&
                session.filtersPass(descriptor, medium, payload)
            ) {
                // Each session keeps its own seen set, so one device can be FOUND in one session
                // and UPDATED in another.
                when (session.classify(identifier)) {
                    SeenResult.FOUND -> session.events.tryEmit(
                        DeviceScanEvent.DeviceFound(
                            id = identifier,
                            descriptor = descriptor,
                            rssi = rssi,
                            payload = payload
                        )
                    )
                    SeenResult.UPDATED -> session.events.tryEmit(
                        DeviceScanEvent.DeviceUpdated(
                            id = identifier,
                            descriptor = descriptor,
                            rssi = rssi,
                            payload = payload
                        )
                    )
                    SeenResult.SKIP -> Unit
                }
            }
        }
    }

    private enum class SeenResult { FOUND, UPDATED, SKIP }

    private data class SessionContext(
        val request: DeviceScanRequest,
        val events: MutableSharedFlow<DeviceScanEvent>
    ) {
        /**
         * Only grows for the life of the session; nothing removes entries.
         */
        private val seen = LinkedHashSet<DeviceScanIdentifier>()
        var autoStopJob: Job? = null

        fun filtersPass(
            descriptor: DeviceDescriptor,
            medium: ScanMedium,
            payload: ScanPayload
        ): Boolean {
            // No filters accepts every device; otherwise every filter must accept it.
            if (request.filters.isEmpty()) return true
            // A filter that throws counts as rejecting the device.
            return request.filters.all { filter ->
                runCatching {
                    filter.accept(descriptor, medium, payload)
                }.getOrDefault(false)
            }
        }

        fun classify(id: DeviceScanIdentifier): SeenResult {
            // add returns false for a repeat, which becomes UPDATED only when the request allows
            // duplicates and is skipped otherwise.
            val firstTime = seen.add(id)
            return when {
                firstTime -> SeenResult.FOUND
                request.allowDuplicates -> SeenResult.UPDATED
                else -> SeenResult.SKIP
            }
        }
    }
}
