/*
 * Runs the consumer side of the channel that the forwarder fills. It handles one service state at
 * a time, in arrival order, by emitting a local WifiSyncState or calling a handler. If handling
 * one state fails, the error is logged and the loop moves on to the next state.
 * wifiStateConsumerJob is cleared once the loop ends.
 */
package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.util.logD
import com.qihoo.smartvox.device.util.logE
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiSyncState as ServiceWifiSyncState

private suspend fun RecordFileManager.consumeWifiStateChannel() {
    try {
        for (state in wifiStateChannel) {
            try {
                // HotspotReady and HotspotConnecting both map to CONNECTING. Warning is only
                // logged. Failed falls back to emptyErrorHandler when wifiStateErrorHandler is
                // null.
                when (state) {
                    is ServiceWifiSyncState.Preparing -> emitWifiSyncState(WifiSyncState.START)
                    is ServiceWifiSyncState.HotspotReady,
                    is ServiceWifiSyncState.HotspotConnecting -> emitWifiSyncState(WifiSyncState.CONNECTING)

                    is ServiceWifiSyncState.HotspotConnected -> emitWifiSyncState(WifiSyncState.CONNECTED)
                    is ServiceWifiSyncState.Downloading -> handleWifiDownloading(state)
                    is ServiceWifiSyncState.FileCompleted -> handleWifiFileCompleted(state)
                    is ServiceWifiSyncState.FileFailed -> handleWifiFileFailed(state)
                    is ServiceWifiSyncState.Completed -> handleWifiCompleted(state.files)
                    is ServiceWifiSyncState.Warning -> logD("wifi sync warning: ${state.message}")
                    is ServiceWifiSyncState.Failed -> handleWifiFailed(
                        state.reason,
                        wifiStateErrorHandler ?: emptyErrorHandler
                    )

                    is ServiceWifiSyncState.Cancelled -> handleWifiCancelled(state.reason)
                }
            } catch (e: Throwable) {
                logE("wifiStateConsumerJob: deel with wifi translation with Exception: $e")
            }
        }
    } finally {
        wifiStateConsumerJob = null
    }
}
