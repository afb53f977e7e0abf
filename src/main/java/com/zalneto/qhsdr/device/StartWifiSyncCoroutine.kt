/*
 * Starts a wifi file sync for device sn after stopping any bluetooth sync. It waits once for the
 * session's wifi info, then adds the cached tasks to RecordFileManager's shared list, emits START
 * and asks the service for an event flow. That flow is collected on RecordFileManager.scope and
 * relayed as sync state, replacing any earlier collector job.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.airecorderk.service.record.RecorderService
import com.zalneto.qhsdr.device.exception.SVException
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun startWifiSyncCoroutine(
    recorderService: RecorderService,
    sn: String,
    onError: (e: Exception) -> Unit,
    syncingFileListCache: List<SyncTask>,
    wifiSyncSaveDir: File,
    onComplete: () -> Unit
) {
    // 发起wifi同步前先取消蓝牙同步
    RecordFileManager.cancelBluetoothSync()

    // Null covers both a missing session and missing wifi info.
    var wifiInfo = recorderService.getSession(sn)?.wifiInfo
    if (wifiInfo.isNullOrBlank()) {
        // ssid还没缓存到设备对象信息，等待1秒后重试
        delay(1000)
        wifiInfo = recorderService.getSession(sn)?.wifiInfo
    }
    // Only one retry is made; if still blank, the else branch reports failure.
    if (!wifiInfo.isNullOrBlank()) {
        RecordFileManager.syncingFileList.addAll(syncingFileListCache)
        RecordFileManager.emitWifiSyncState(WifiSyncState.START)
        RecordFileManager.lastWifiStartTime=System.currentTimeMillis()
        (recorderService
            .startWifiSync(sn, RecordFileManager.syncingFileList, wifiInfo, wifiSyncSaveDir)
            ?: throw SVException(-1, "wifi sync flow unavailable"))
            .apply {
                RecordFileManager.wifiStateErrorHandler = onError
                RecordFileManager.startWifiStateConsumerIfNeeded()
                // Cancelling the old job keeps a single collector, so an earlier flow stops
                // relaying events.
                RecordFileManager.wifiSyncJob?.cancel()
                RecordFileManager.wifiSyncJob = RecordFileManager.scope.launch {
                    try {
                        collect { event ->
                            RecordFileManager.emitWifiSyncState(event)
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so cancelling wifiSyncJob ends quietly instead of reaching
                        // onError.
                        throw e
                    } catch (e: Exception) {
                        reportWifiSyncError(onError, e)
                    }
                }
                // Runs once collection is launched, not when the flow finishes.
                RecordFileManager.uiScope.launch {
                    onComplete()
                }
            }
    } else {
        // Called directly in the caller's coroutine, not through uiScope.
        onError(Exception("open wifi hotspot failed!"))
    }
}
