/*
 * Models each status a Wi-Fi sync can report as a sealed class, so a `when` over WifiSyncState can
 * cover every case without an else branch; each state carries an SSID, a task, byte counts or a
 * reason.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import com.zalneto.qhsdr.device.SyncTask

sealed class WifiSyncState {
    data class Preparing(val ssidHint: String?) : WifiSyncState()
    data class HotspotConnecting(val ssid: String) : WifiSyncState()
    data class HotspotConnected(val ssid: String) : WifiSyncState()
    data class HotspotReady(val ssid: String) : WifiSyncState()
    /**
     * Pairs a task with its byte counts; both are Long, so files larger than Int range still fit.
     */
    data class Downloading(
        val task: SyncTask,
        val bytes: Long,
        val total: Long,
    ) : WifiSyncState()

    data class FileCompleted(val task: SyncTask) : WifiSyncState()
    data class FileFailed(val task: SyncTask, val reason: String) : WifiSyncState()
    data class Completed(val files: List<SyncTask>) : WifiSyncState()
    data class Warning(val message: String) : WifiSyncState()
    data class Cancelled(val reason: String) : WifiSyncState()
    data class Failed(val reason: String) : WifiSyncState()
}
