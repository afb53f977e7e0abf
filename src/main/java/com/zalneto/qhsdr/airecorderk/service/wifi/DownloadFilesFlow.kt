/*
 * Downloads a list of sync tasks one by one through the manager and reports the outcome as events.
 * A partly downloaded file is moved to the front first, the output directory is checked or
 * created, and then each task goes to manager.downloadSingle in order. Failed tasks emit an Error
 * event, and a fatal failure ends the run with WorkflowFailed. Otherwise, once every task has been
 * tried, a single Completed event lists the successful tasks.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import com.qihoo.smartvox.device.util.logI
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiFileSyncManager.FileSyncEvent
import com.zalneto.qhsdr.device.SyncTask

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun downloadFilesFlow(
        files: List<SyncTask>,
        manager: WifiFileSyncManager,
        outputDir: File,
        stopSignal: AtomicBoolean
    ) {
    // An empty list still emits Completed, so listeners always get an end event for it.
    if (files.isEmpty()) {
        manager.emit(FileSyncEvent.Completed(emptyList()))
        return
    }
    // 已下载部分但未完成的文件移到最前，优先处理
    val ordered = run {
        // Only the first incomplete task with bytes already stored moves. For example, [A done, B
        // partial, C] becomes [B, A, C]. If that task is already first (idx 0) or there is none
        // (-1), the list is kept.
        val idx = files.indexOfFirst { !it.isComplete && it.curLength > 0 }
        if (idx > 0) {
            files.toMutableList().apply { add(0, removeAt(idx)) }
        } else files
    }

        // 兜底：若指定 outputDir 不存在，尝试创建；若仍不存在则回退到 context.filesDir
        val finalOutputDir = if (outputDir.exists()) {
            outputDir
        } else {
            val created = outputDir.mkdirs()
            // If mkdirs fails, files go to the manager context's filesDir instead of the requested
            // path.
            if (!created) {
                manager.context.filesDir
            } else outputDir
        }

        val succeeded = mutableListOf<SyncTask>()
        try {
            val total = ordered.size
            ordered.forEachIndexed { idx, task ->
                if (stopSignal.get()) return
                // idx and total let downloadSingle report the task's position, such as file 2 of
                // 5.
                val result = manager.downloadSingle(task, finalOutputDir, idx, total, stopSignal)
                if (result.success) {
                    succeeded.add(task)
                } else {
                    val err = result.reason ?: "unknown"
                    manager.emit(FileSyncEvent.Error(task, err))
                    if (result.fatal) {
                        manager.emit(FileSyncEvent.WorkflowFailed(err))
                        // This returns from downloadFilesFlow itself, so no Completed event
                        // follows a fatal error. The same holds when stopSignal is set.
                        return
                    }
                }
            }
            manager.emit(FileSyncEvent.Completed(succeeded))
        } catch (e: Throwable) {
            // The exception is only logged and then rethrown, so no FileSyncEvent is emitted for
            // it.
            logI("WifiFileSyncManager: download error ${e.message}")
            throw e
        }
}
