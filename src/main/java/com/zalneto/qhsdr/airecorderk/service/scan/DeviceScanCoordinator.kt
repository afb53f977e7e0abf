/*
 * Starts an engine scan and folds its event stream into one observable ScanUiState per session.
 * openSession launches a collector in the caller's scope that keeps one ScanDevice per scan
 * identifier and republishes the whole list after each found, updated or lost event. Finished and
 * Error change only the status and message. The returned RecorderScanSession bundles the engine
 * handle, the collector job and the state flow. shutdown goes straight to the engine, apart from
 * any session.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

import com.zalneto.qhsdr.airecorderk.service.device.DeviceDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

public class DeviceScanCoordinator(
    private val engine: DeviceScanEngine,
    private val onDeviceDiscovered: (DeviceDescriptor) -> Unit = {},
) {

    /**
     * 开启一次扫描会话，并把引擎事件流聚合成 ScanUiState。
     */
    public fun openSession(
        scope: CoroutineScope,
        request: DeviceScanRequest = DeviceScanRequest(),
    ): RecorderScanSession {
        val handle = engine.start(request)
        val state = MutableStateFlow(
            ScanUiState(
                status = ScanStatus.Scanning,
                devices = emptyList(),
                errorMessage = null,
            )
        )
        // Keyed by identifier, so a repeated find or update replaces its entry; LinkedHashMap
        // keeps first-insertion order, so the list stays stable across updates.
        val aggregator = LinkedHashMap<DeviceScanIdentifier, ScanDevice>()
        val job = scope.launch {
            handle.events.collect { event ->
                when (event) {
                    is DeviceScanEvent.DeviceFound -> {
                        val device = event.toScanDevice()
                        aggregator[event.id] = device
                        onDeviceDiscovered(event.descriptor)
                        // Each find resets status to Scanning and clears any error, so a device
                        // arriving after an Error event hides that message.
                        state.value = state.value.copy(
                            status = ScanStatus.Scanning,
                            devices = aggregator.values.toList(),
                            errorMessage = null,
                        )
                    }

                    is DeviceScanEvent.DeviceUpdated -> {
                        val device = event.toScanDevice()
                        aggregator[event.id] = device
                        onDeviceDiscovered(event.descriptor)
                        state.value = state.value.copy(
                            status = ScanStatus.Scanning,
                            devices = aggregator.values.toList(),
                            errorMessage = null,
                        )
                    }

                    is DeviceScanEvent.DeviceLost -> {
                        // Removing an unknown id does nothing, yet the list is still republished;
                        // status and message are left unchanged.
                        aggregator.remove(event.id)
                        state.value = state.value.copy(devices = aggregator.values.toList())
                    }

                    is DeviceScanEvent.Finished -> {
                        // Finished keeps the last device list and only moves the status to
                        // Stopped.
                        state.value = state.value.copy(
                            status = ScanStatus.Stopped,
                            errorMessage = null,
                        )
                    }

                    is DeviceScanEvent.Error -> {
                        // The collected devices stay in the state, so they remain visible next to
                        // the message.
                        state.value = state.value.copy(
                            status = ScanStatus.Error,
                            errorMessage = event.message,
                        )
                    }
                }
            }
        }
        return RecorderScanSession(handle = handle, job = job, mutableState = state)
    }

    public fun shutdown(reason: String? = null) {
        engine.shutdown(reason)
    }

    private fun DeviceScanEvent.DeviceFound.toScanDevice(): ScanDevice {
        return ScanDevice(
            descriptor = descriptor,
            medium = id.medium,
            rssi = rssi,
            lastSeenEpochMillis = System.currentTimeMillis(),
        )
    }

    private fun DeviceScanEvent.DeviceUpdated.toScanDevice(): ScanDevice {
        return ScanDevice(
            descriptor = descriptor,
            medium = id.medium,
            rssi = rssi,
            lastSeenEpochMillis = System.currentTimeMillis(),
        )
    }
}
