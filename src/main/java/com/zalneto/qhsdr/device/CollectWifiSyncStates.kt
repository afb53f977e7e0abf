/*
 * Drains a service sync-state flow into the consumer channel through the shared forwarder and
 * sends real failures to handleWifiSyncFailure. wifiSyncJob is cleared when collection ends.
 */
package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.util.logD
import com.qihoo.smartvox.device.util.logE
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiSyncState as ServiceWifiSyncState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.SharedFlow

private suspend fun RecordFileManager.collectWifiSyncStates(
    stateFlow: SharedFlow<ServiceWifiSyncState>,
    onError: (Exception) -> Unit
) {
    try {
        stateFlow.collect(wifiStateChannelForwarder)
    } catch (e: CancellationException) {
        // Cancellation is only logged, so onError is never called for a cancelled job.
        logD("wifi sync job cancelled: ${e.message}")
    } catch (e: Throwable) {
        logE("wifi sync flow error: $e")
        handleWifiSyncFailure(e, onError)
    } finally {
        wifiSyncJob = null
    }
}
